/*
 * Opens the app's SQLite database through ORMLite, creates all model tables on first creation, and
 * hands out one DAO per model. Each DAO getter creates its DAO on the first call and returns the
 * same instance afterwards. The Category and Entity tables can also be dropped and rebuilt on
 * demand. Closing the helper clears the cached Entity DAO, so the next getEntityDao call fetches a
 * fresh one, while the other cached DAOs are kept.
 */
package it.jalrofen.roma.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.CategoryEntity;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.EntityLink;
import it.jalrofen.roma.model.FavouriteEntity;
import it.jalrofen.roma.model.FavouriteRoute;
import it.jalrofen.roma.model.Gallery;
import it.jalrofen.roma.model.Schedule;

import java.sql.SQLException;

/**
 * ORMLite helper for "jalrofen.db" at schema version 1, creating every model table and caching
 * one DAO per model.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    
    private Context mContext;
    private final static String DB_NAME = "jalrofen.db";
    private Dao<Entity, Integer> entityDao = null;
    private Dao<Category, Integer> categoryDao = null;
    private Dao<CategoryEntity, Integer> categoryEntityDao = null;
    private Dao<EntityLink, Integer> entityLinkDao = null;
    private Dao<Gallery, Integer> galleryDao = null;
    private Dao<Schedule, Integer> scheduleDao = null;
    private Dao<FavouriteEntity, Integer> favouriteEntityDao = null;
    private Dao<FavouriteRoute, Integer> favouriteRouteDao = null;
    /**
     * onUpgrade has an empty body, so raising this value runs no schema change.
     */
    private static final int DATABASE_VERSION = 1;
    
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // The if-not-exists form leaves any existing table alone, so a second call does not
            // fail on tables that are already there.
            TableUtils.createTableIfNotExists(connectionSource, Category.class);
            TableUtils.createTableIfNotExists(connectionSource, Entity.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryEntity.class);
            TableUtils.createTableIfNotExists(connectionSource, EntityLink.class);
            TableUtils.createTableIfNotExists(connectionSource, Gallery.class);
            TableUtils.createTableIfNotExists(connectionSource, Schedule.class);
            TableUtils.createTableIfNotExists(connectionSource, FavouriteEntity.class);
            TableUtils.createTableIfNotExists(connectionSource, FavouriteRoute.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {}
    
    /**
     * Lazily fetches the DAO once and caches it; all the getters below follow the same pattern and
     * throw SQLException if ORMLite cannot build the DAO.
     */
    public Dao<Entity, Integer> getEntityDao() throws SQLException {
        if (entityDao == null) {
            entityDao = getDao(Entity.class);
        }
        return entityDao;
    }
    
    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }
        return categoryDao;
    }
    
    public Dao<CategoryEntity, Integer> getCategoryEntityDao() throws SQLException {
        if (categoryEntityDao == null) {
            categoryEntityDao = getDao(CategoryEntity.class);
        }
        return categoryEntityDao;
    }
    
    public Dao<EntityLink, Integer> getEntityLinkDao() throws SQLException {
        if (entityLinkDao == null) {
            entityLinkDao = getDao(EntityLink.class);
        }
        return entityLinkDao;
    }
    
    public Dao<Gallery, Integer> getGalleryDao() throws SQLException {
        if (galleryDao == null) {
            galleryDao = getDao(Gallery.class);
        }
        return galleryDao;
    }
    
    public Dao<Schedule, Integer> getScheduleDao() throws SQLException {
        if (scheduleDao == null) {
            scheduleDao = getDao(Schedule.class);
        }
        return scheduleDao;
    }
    
    public Dao<FavouriteEntity, Integer> getFavouriteEntityDao() throws SQLException {
        if(favouriteEntityDao == null) {
            favouriteEntityDao = getDao(FavouriteEntity.class);
        }
        return favouriteEntityDao;
    }
    
    public Dao<FavouriteRoute, Integer> getFavouriteRouteDao() throws SQLException {
        if(favouriteRouteDao == null) {
            favouriteRouteDao = getDao(FavouriteRoute.class);
        }
        return favouriteRouteDao;
    }
    
    public void deleteAndRecreateCategoryTable() throws SQLException {
        // With ignoreErrors set to true, a table that does not exist is not an error, so the table
        // is recreated empty either way and all its rows are lost.
        TableUtils.dropTable(connectionSource, Category.class, true);
        TableUtils.createTableIfNotExists(connectionSource, Category.class);
    }
    
    public void deleteAndRecreateEntityTable() throws SQLException {
        TableUtils.dropTable(connectionSource, Entity.class, true);
        TableUtils.createTableIfNotExists(connectionSource, Entity.class);
    }
    
    @Override
    public void close() {
        // Only the Entity DAO is reset after the parent closes the connection.
        super.close();
        entityDao = null;
    }
}
