/*
 * Wraps the app's ORMLite-backed SQLite database behind one shared instance and turns each request
 * into a DAO query, a raw SQL string or a batched write. Most methods catch SQLException, print
 * it, and return null, an empty result, -1 or false instead. Reads cover the entity table (places
 * and dated events), the category tree and its category_entity links, galleries, schedules,
 * favourites and saved routes. The category lookups recurse from a parent id down to leaf
 * categories and gather their entities. The list save and delete methods run inside callBatchTasks
 * and share one progressCount, which getInstance with a listener resets and reports every
 * PROGRESS_INTERVAL items.
 */
package it.jalrofen.roma.db;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import it.jalrofen.roma.activity.SplashScreenActivity;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.CategoryEntity;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.EntityLink;
import it.jalrofen.roma.model.FavouriteEntity;
import it.jalrofen.roma.model.FavouriteRoute;
import it.jalrofen.roma.model.Gallery;
import it.jalrofen.roma.model.Schedule;
import it.jalrofen.roma.utility.Utility;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.time.DateUtils;

public class DatabaseAccess {

    /**
     * Number of processed items between progress callbacks: with a listener set, onProgress fires
     * when the shared count reaches 100, 200 and so on, so a run of 250 batch items reports 100
     * and 200 and never 250.
     */
    private static final int PROGRESS_INTERVAL = 100;

    /**
     * The one instance handed out by both getInstance overloads; it is replaced whenever it is
     * missing or its helper is null.
     */
    private static DatabaseAccess databaseAccess;
    /**
     * Source of every DAO used here; it stays null when the constructor could not build it.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Batch progress listener, set only by the two-argument getInstance. Later one-argument calls
     * keep it, so it stays attached to the shared instance until another listener, or null,
     * replaces it.
     */
    private DatabaseBatchProgressInterface mProgressInterface;

    /**
     * Running count of items handled by the batch save and delete methods. It is not reset between
     * those methods, only by getInstance with a listener, so saving 150 categories and then 80
     * entities reports progress at 100 and 200.
     */
    private int progressCount = 0;

    /**
     * If the helper cannot be built, the error is printed, the splash screen is started with
     * CLEAR_TOP, and this instance is still returned with a null helper; the next getInstance
     * tries again.
     */
    private DatabaseAccess(Context context) {
        if (databaseHelper == null) {
            try {
                databaseHelper = new DatabaseHelper(context);
            } catch (Exception e) {
                e.printStackTrace();

                // FLAG_ACTIVITY_CLEAR_TOP makes an existing splash screen in the task come to the
                // top, finishing the activities above it instead of stacking a new copy.
                Intent intent = new Intent(context, SplashScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);

            }
        }
    }

    /**
     * Returns the shared instance, building it on first use and again whenever the previous
     * attempt left databaseHelper null. The progress listener and the counter are left as they
     * were.
     */
    public static DatabaseAccess getInstance(Context context) {
        if (databaseAccess == null || databaseAccess.databaseHelper == null) {
            databaseAccess = new DatabaseAccess(context);
        }
        return databaseAccess;
    }

    /**
     * Same lookup as the one-argument getInstance, then attaches the given listener and zeroes
     * progressCount, so batch calls made after this one report counts starting from the first
     * item.
     */
    public static DatabaseAccess getInstance(Context context, DatabaseBatchProgressInterface databaseBatchProgressInterface) {
        if (databaseAccess == null || databaseAccess.databaseHelper == null) {
            databaseAccess = new DatabaseAccess(context);
        }
        databaseAccess.mProgressInterface = databaseBatchProgressInterface;
        databaseAccess.progressCount = 0;
        return databaseAccess;
    }

    /**
     * Returns up to limit entity rows, events included, with no ordering set, so which rows come
     * back is up to the database; null if the query fails.
     */
    public List<Entity> getEntityList(int limit) {
        List<Entity> result = null;
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();
            // QueryBuilder.limit takes a Long, so the int is boxed first.
            queryBuilder.limit(Long.valueOf(limit));
            result = queryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Delegates to the helper's deleteAndRecreateCategoryTable; a SQLException is printed and
     * swallowed, so the caller cannot tell whether the reset happened.
     */
    public void deleteAllCategories() {
        try {
            databaseHelper.deleteAndRecreateCategoryTable();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as deleteAllCategories, but through the helper's entity-table reset.
     */
    public void deleteAllEntities() {
        try {
            databaseHelper.deleteAndRecreateEntityTable();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns every entity that is not an event, meaning both evento_dal and evento_al are NULL;
     * an entity with only one of the two dates set is left out. Null if the query fails.
     */
    public List<Entity> getEntityList() {
        List<Entity> result = null;
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();

            Where<Entity, Integer> where = queryBuilder.where();
            where.and(where.isNull("evento_dal"),where.isNull("evento_al"));
            result = where.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With filterRecommended, returns non-event entities whose flag_consigliato is 1. Without it,
     * delegates to getEntityList, so the result is every non-event entity. Null if the query
     * fails.
     */
    public List<Entity> getAllEntity(boolean filterRecommended) {
        List<Entity> entityList = null;
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            if(filterRecommended)
            {
                QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();
                Where<Entity, Integer> where = queryBuilder.where();
                where.and(where.eq("flag_consigliato", 1),where.isNull("evento_dal"),where.isNull("evento_al"));
                entityList = where.query();
            }else{
                entityList = getEntityList();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return entityList;
    }

    /**
     * Collects the entities of one category inside a box of 0.015 degrees each way around coords,
     * running one query per category_entity link instead of a join. For coords 41.90, 12.50 the
     * box is latitude 41.885 to 41.915 and longitude 12.485 to 12.515, bounds included by BETWEEN.
     * Only direct links of category_id are read, so subcategories are not searched. Matches from
     * earlier links stay in the list if a later query fails.
     */
    public List<Entity> getEntityListInCoordsRangeByCategoryId(int category_id, LatLng coords) {
        final double LATITUDE_RANGE = 0.015;
        final double LONGITUDE_RANGE = 0.015;
        List<Entity> result = new ArrayList<Entity>();
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();
            List<CategoryEntity> categoryEntityList = getCategoryEntityListByCategoryId(category_id);

            for (CategoryEntity categoryEntity : categoryEntityList) {
                // Calling where() on the shared builder starts a new clause each time, so one
                // link's id condition does not carry into the next query.
                Where<Entity, Integer> where = queryBuilder.where();
                where.and(where.eq("id", categoryEntity.getEntityId()),
                        where.between("lat", coords.latitude - LATITUDE_RANGE, coords.latitude + LATITUDE_RANGE),
                        where.between("lng", coords.longitude - LONGITUDE_RANGE, coords.longitude + LONGITUDE_RANGE));
                result.addAll(where.query());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up one entity by primary key; null when no row has that id or the query fails, which
     * is why callers such as getFavouriteEntityList check the result.
     */
    public Entity getEntity(int entity_id) {
        Entity result = null;
        try {
            result = databaseHelper.getEntityDao().queryForId(entity_id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the direct children of parent_id sorted by ordinamento ascending. An empty list
     * marks a leaf. Null, from a failed query, makes both recursive walkers add nothing for that
     * branch.
     */
    public List<Category> getCategoryListByParentId(int parent_id) {
        List<Category> result = null;
        try {
            QueryBuilder<Category, Integer> queryBuilder = databaseHelper.getCategoryDao().queryBuilder();
            queryBuilder.where().eq("parent", parent_id);
            queryBuilder.orderBy("ordinamento", true);
            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts the direct children of parent_id with a SELECT COUNT; -1 means the query failed,
     * distinct from 0 for a leaf.
     */
    public long getCategoryListSizeByParentId(int parent_id) {
        long result = -1;
        try {
            Dao<Category, Integer> categoryDao = databaseHelper.getCategoryDao();
            result = categoryDao.countOf(categoryDao.queryBuilder().setCountOf(true).where().eq("parent", parent_id).prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the category with this id, or null when none matches or the query fails.
     */
    public Category getCategoryById(int categoryId) {
        Category result = null;
        try {
            Dao<Category, Integer> categoryDao = databaseHelper.getCategoryDao();
            QueryBuilder<Category, Integer> queryBuilder = categoryDao.queryBuilder();
            Where<Category, Integer> where = queryBuilder.where();
            where.eq("id",categoryId);
            result = where.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the link rows tying category_id to its entities; null on a failed query.
     */
    public List<CategoryEntity> getCategoryEntityListByCategoryId(int category_id) {
        List<CategoryEntity> result = null;
        try {
            Dao<CategoryEntity, Integer> categoryEntityDao = databaseHelper.getCategoryEntityDao();
            result = categoryEntityDao.queryBuilder().where().eq("id_categoria", category_id).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Ritorna la categoria con importanza massima della scheda passata
    public Category getCategoryByEntityId(int id_scheda) {
        Category result = null;
        try {
            // Joins category to category_entity for this entity and sorts by importanza
            // descending, so the first row carries the highest importanza; ties come in whatever
            // order SQLite returns. SQLite accepts == as equality.
            String query = "select category.* from category, category_entity where category_entity.id_scheda == " + id_scheda + " and category_entity.id_categoria == category.id ORDER BY category.importanza desc";
            Dao<Category, Integer> categoryDao = databaseHelper.getCategoryDao();
            // The raw row mapper fills Category fields from the result's column names; selecting
            // only category.* keeps category_entity columns out of the mapping.
            GenericRawResults<Category> rawResults = categoryDao.queryRaw(query, categoryDao.getRawRowMapper());
            List<Category> categoryList = rawResults.getResults();
            rawResults.close();
            // An entity with no category links yields null.
            if (categoryList != null && categoryList.size() > 0) {
                result = categoryList.get(0);  // prendo solo la prima categoria
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns entities whose flag_home is 1; the date columns are not checked, so events can be
     * included. Null on failure.
     */
    public List<Entity> getHomeEntity() {
        List<Entity> result = null;
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();
            Where<Entity, Integer> where = queryBuilder.where();
            where.eq("flag_home", 1);
            result = where.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the links where this entity is id_scheda; links that reach it through link_scheda
     * are not included.
     */
    private List<EntityLink> getEntityLinkByEntityId(int entity_id) {
        List<EntityLink> result = null;
        try {
            result = databaseHelper.getEntityLinkDao().queryBuilder().where().eq("id_scheda", entity_id).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gathers entities under category_id through the recursive getEntityListByCategoryId, keeping
     * only those with flag_consigliato 1. Each linked entity is loaded by id, one query per link.
     */
    public List<Entity> getRecommendedEntityListByCategoryId(int category_id) {

        List<Entity> result = new ArrayList<Entity>();

        getEntityListByCategoryId(category_id, result, true);

        return result;
    }

    /**
     * The public Bis overloads fill in defaults and reach the eight-argument walker. This one sets
     * no recommendation filter, no location box and no words.
     */
    public List<Entity> getEntityListByCategoryIdBis(int category_id) {
        List<Entity> result = new LinkedList<Entity>();

        getEntityListByCategoryIdBis(category_id, result, false, null, null);

        return result;
    }

    /**
     * Adds only the recommendation filter.
     */
    public List<Entity> getEntityListByCategoryIdBis(int category_id, boolean filter_recommended) {
        List<Entity> result = new LinkedList<Entity>();

        getEntityListByCategoryIdBis(category_id, result, filter_recommended, null, null);

        return result;
    }

    /**
     * Adds the location box with the default 0.015-degree range.
     */
    public List<Entity> getEntityListByCategoryIdBis(int category_id, LatLng coords) {
        List<Entity> result = new LinkedList<Entity>();

        getEntityListByCategoryIdBis(category_id, result, false, coords, null);

        return result;
    }

    /**
     * Lets the caller choose the box size. The given ranges apply to the leaf query for
     * category_id itself. When category_id has subcategories, the recursion goes through the
     * five-argument overload, which falls back to 0.015 degrees.
     */
    public List<Entity> getEntityListByCategoryIdBis(int category_id, LatLng coords, double LATITUDE_RANGE, double LONGITUDE_RANGE) {
        List<Entity> result = new LinkedList<Entity>();

        getEntityListByCategoryIdBis(category_id, result, false, coords, null, null, LATITUDE_RANGE, LONGITUDE_RANGE);

        return result;
    }

    /**
     * Adds the word filter, optionally with the recommendation filter; each non-null word must
     * match, as built in the walker.
     */
    public List<Entity> getEntityListByCategoryIdBis(int category_id, boolean filter_recommended, List<String> wordList) {
        List<Entity> result = new LinkedList<Entity>();

        getEntityListByCategoryIdBis(category_id, result, filter_recommended, null, wordList);

        return result;
    }

    /**
     * Forwards with categoryList set to null.
     */
    private void getEntityListByCategoryIdBis(int category_id, List<Entity> result, boolean filter_recommended, LatLng coords, List<String> wordList) {

        getEntityListByCategoryIdBis(category_id, result, filter_recommended, coords, wordList, null);

    }

    /**
     * Supplies the default box of 0.015 degrees of latitude and longitude, the same half-width
     * getEntityListInCoordsRangeByCategoryId uses.
     */
    private void getEntityListByCategoryIdBis(int category_id, List<Entity> result, boolean filter_recommended, LatLng coords, List<String> wordList, List<Integer> categoryList) {
        final double LATITUDE_RANGE = 0.015;
        final double LONGITUDE_RANGE = 0.015;

        getEntityListByCategoryIdBis(category_id, result, filter_recommended, coords, wordList, categoryList, LATITUDE_RANGE, LONGITUDE_RANGE);

    }

    /**
     * Depth-first walk that appends to result. Category 0 queries the whole entity table, a
     * category with no children queries the entities linked to it, and any other category recurses
     * into each child. Filters are joined into one raw SQL string. Because result is a plain list,
     * an entity linked to two leaf categories under one parent is added once per leaf. Parent
     * links must form no cycle, or the recursion does not end.
     */
    private void getEntityListByCategoryIdBis(int category_id, List<Entity> result, boolean filter_recommended, LatLng coords, List<String> wordList, List<Integer> categoryList, double LATITUDE_RANGE, double LONGITUDE_RANGE) {

        try {
            List<Category> subcategoryList = getCategoryListByParentId(category_id);

            // A null child list means the lookup failed, and that branch is skipped. Category 0
            // still proceeds, because its query does not depend on children and the short-circuit
            // avoids touching the null list.
            if (subcategoryList != null || category_id == 0) {

                // leaf category (or root): query the entities directly, otherwise recurse into subcategories
                if (category_id == 0 || subcategoryList.size() == 0) {

                    String select = "";

                    // Both branches end in a WHERE condition, so each optional filter below can be
                    // appended starting with and. A leaf is matched through an IN subquery on
                    // category_entity, so an entity linked to it twice still appears once for that
                    // leaf.
                    if (category_id == 0)
                        select = "select distinct * from entity where id >= 0";
                    else
                        select = "select distinct * from entity where id in (select id_scheda from category_entity where id_categoria = " + category_id + ")";

                    // Keeps rows whose flag_consigliato is 1.
                    if (filter_recommended)
                        select += " and (flag_consigliato = 1)";

                    // Appends an inclusive box around coords. For latitude 41.90 and the default
                    // range, the clause reads roughly lat between 41.885 and 41.915; the printed
                    // bounds are Java's double-to-string output.
                    if (coords != null) {
                        select += " and (lat between " + (coords.latitude - LATITUDE_RANGE) + " and " + (coords.latitude + LATITUDE_RANGE) + ")";
                        select += " and (lng between " + (coords.longitude - LONGITUDE_RANGE) + " and " + (coords.longitude + LONGITUDE_RANGE) + ")";
                    }

                    // Each non-null word must occur in at least one of eight columns, and all such
                    // words must match. For words a and b the clause becomes and ((nome_ita like
                    // '%a%' or ...) and (nome_ita like '%b%' or ...)). Null entries are skipped,
                    // and needAnd puts and only between groups already written. A % or _ inside a
                    // word acts as a LIKE wildcard.
                    if (wordList != null) {
                        select += " and (";
                        boolean needAnd = false;
                        for (String str : wordList) {
                            if (str != null) {
                                if (needAnd) {
                                    select += " and ";
                                }
                                // escape quotes so the word stays inside the SQL string literal
                                String escaped = str.replace("'", "''");
                                select += "(";
                                select += "nome_ita like '%" + escaped + "%'"
                                        + " or nome_eng like '%" + escaped + "%'"
                                        + " or descrizione_ita like '%" + escaped + "%'"
                                        + " or descrizione_eng like '%" + escaped + "%'"
                                        + " or indirizzo like '%" + escaped + "%'"
                                        + " or citta like '%" + escaped + "%'"
                                        + " or provincia like '%" + escaped + "%'"
                                        + " or varianti_fulltext like '%" + escaped + "%'"
                                +")";

                                needAnd = true;

                            }
                        }
                        select += ")";
                    }

                    Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();

                    // Runs the assembled string as raw SQL and maps each row to an Entity by
                    // column name with the DAO's raw row mapper, which fits select *.
                    GenericRawResults<Entity> rawResults = entityDao.queryRaw(select, entityDao.getRawRowMapper());

                    List<Entity> entityList = rawResults.getResults();

                    // Releases the raw results once the rows have been read into entityList.
                    rawResults.close();

                    if (entityList != null) {
                        result.addAll(entityList);
                    }

                } else {
                    // Non-leaf case: recurse into each child through the five-argument overload,
                    // which resets the box to 0.015 degrees; null children are skipped.
                    for (Category category : subcategoryList) {
                        if (category != null) {
                            getEntityListByCategoryIdBis(category.getId(), result, filter_recommended, coords, wordList);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursive walk that resolves leaves link by link, calling getEntity once per category_entity
     * row, and checks the recommendation flag in Java through getFlagConsigliato. A null child
     * list, null link list or missing entity adds nothing. Category 0 gets no special case here;
     * its children are the categories whose parent is 0.
     */
    private void getEntityListByCategoryId(int category_id, List<Entity> result, boolean filter_recommended) {
        List<Category> categoryList = getCategoryListByParentId(category_id);

        if (categoryList != null) {
            if (categoryList.size() == 0) {
                List<CategoryEntity> categoryEntityList = getCategoryEntityListByCategoryId(category_id);

                if (categoryEntityList != null) {
                    for (CategoryEntity categoryEntity : categoryEntityList) {
                        Entity entity = getEntity(categoryEntity.getEntityId());

                        if (entity != null) {
                            // Without the filter, every entity found is added and the flag check
                            // is skipped by continue.
                            if (!filter_recommended) {
                                result.add(entity);
                                continue;
                            }
                            if (entity.getFlagConsigliato() == 1) {
                                result.add(entity);
                            }
                        }
                    }
                }
            } else {
                for (Category category : categoryList) {
                    getEntityListByCategoryId(category.getId(), result, filter_recommended);
                }
            }
        }
    }

    /**
     * Matches entities where searchString occurs in any of seven columns through ORed LIKE
     * conditions; varianti_fulltext, which the Bis word filter searches, is not one of them. A
     * null searchString becomes %null% through string concatenation, and % or _ inside it act as
     * wildcards. On failure the empty list created first is returned.
     */
    public List<Entity> getEntityListByTextSearch(String searchString) {
        List<Entity> result = new ArrayList<Entity>();

        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();
            Where<Entity, Integer> where = queryBuilder.where();
            String like = "%" + searchString + "%";
            where.or(where.like("nome_ita", like),
                    where.like("nome_eng", like),
                    where.like("descrizione_ita", like),
                    where.like("descrizione_eng", like),
                    where.like("indirizzo", like),
                    where.like("citta", like),
                    where.like("provincia", like));

            result = where.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves each outgoing link to the entity named by getRelatedId, one getEntity call per
     * link, so a missing related row adds a null element. Returns null when the link lookup failed
     * and an empty list when there are no links.
     */
    public List<Entity> getRelatedEntityByEntityId(int entity_id) {
        List<EntityLink> entityLinkList = getEntityLinkByEntityId(entity_id);

        List<Entity> result = null;
        if (entityLinkList != null) {
            result = new ArrayList<Entity>();
            for (EntityLink el : entityLinkList) {
                result.add(getEntity(el.getRelatedId()));
            }

        }
        return result;
    }

    /**
     * Returns every gallery row, unfiltered and unordered; null on failure.
     */
    public List<Gallery> getGallery() {
        List<Gallery> result = null;
        try {
            Dao<Gallery, Integer> galleryDao = databaseHelper.getGalleryDao();
            result = galleryDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns one entity's gallery rows sorted by ordinamento ascending. The orderBy set on the
     * builder after where() still applies, because the statement is built when query runs.
     */
    public List<Gallery> getGalleryByEntityId(int entity_id) {
        List<Gallery> galleryList = null;
        try {
            Dao<Gallery, Integer> galleryDao = databaseHelper.getGalleryDao();

            QueryBuilder<Gallery, Integer> queryBuilder = galleryDao.queryBuilder();
            Where<Gallery, Integer> where = queryBuilder.where();
            where.eq("id_scheda", entity_id);
            queryBuilder.orderBy("ordinamento", true);
            galleryList = where.query();


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return galleryList;
    }

    /**
     * Returns one gallery row of the entity. No order is set, so it is the first row the database
     * yields, which need not be the lowest ordinamento that getGalleryByEntityId would list first.
     */
    public Gallery getFirstGalleryByEntityId(int entity_id) {
        Gallery gallery = null;
        try {
            Dao<Gallery, Integer> galleryDao = databaseHelper.getGalleryDao();

            QueryBuilder<Gallery, Integer> queryBuilder = galleryDao.queryBuilder();
            Where<Gallery, Integer> where = queryBuilder.where();
            where.eq("id_scheda", entity_id);
            gallery = where.queryForFirst();


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return gallery;
    }


    /************************************* SEZIONE CALENDARIO ***********************************/

    public List<Entity> getEventsInTimeRange(Date date1, Date date2) {
        // Matches events whose start or end date falls between date1 and date2, bounds included by
        // BETWEEN. An event from day 1 to day 31, checked against days 10 to 20, has neither date
        // inside and is not returned. Entities with NULL dates never satisfy BETWEEN. On failure
        // the empty list is returned.
        List<Entity> result = new ArrayList<>();
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();

            Where<Entity, Integer> where = queryBuilder.where();
            where.or(where.between("evento_dal", date1, date2),
                    where.between("evento_al", date1, date2));
            result = where.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns events running at the given moment: evento_dal on or before it and evento_al on or
     * after it. NULL dates fail both comparisons, so non-events are excluded. Null on failure.
     */
    public List<Entity> getEventsInDate(Date date) {
        List<Entity> result = null;
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();

            Where<Entity, Integer> where = queryBuilder.where();

            // The comparison below uses the value returned by Utility.setMidnight, not the
            // caller's date.
            date = Utility.setMidnight(date);


            where.and(where.le("evento_dal", date),
                    where.ge("evento_al", date));

            result = where.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts events covering this instant with the same bounds as getEventsInDate, but uses the
     * date as given, without setMidnight; nextDateWithEvent and previousDateWithEvent normalize it
     * before calling. The result starts true and becomes false when the count is 0 or the query
     * fails, so an error reads as no event.
     */
    public boolean isEventInDate(Date date) {
        boolean result = true;
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder().setCountOf(true);

            Where<Entity, Integer> where = queryBuilder.where();

            where.and(where.le("evento_dal", date),
                    where.ge("evento_al", date));


            if (entityDao.countOf(where.prepare()) <= 0) {
                result = false;
            }


        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns the normalized date itself when an event covers it. Otherwise returns the stored
     * evento_dal of the earliest event starting on or after it, as saved rather than normalized.
     * Null when no later event exists or the query fails.
     */
    public Date nextDateWithEvent(Date date) {
        date = Utility.setMidnight(date);
        if (!isEventInDate(date)) {
            try {
                Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
                QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();

                Where<Entity, Integer> where = queryBuilder.where();

                // Ascending order on evento_dal makes queryForFirst pick the nearest start at or
                // after the date.
                queryBuilder.orderBy("evento_dal", true);

                where.ge("evento_dal", date);

                Entity evento = where.queryForFirst();

                date = evento != null ? evento.getEventoDal() : null;
            } catch (SQLException e) {
                e.printStackTrace();

                date = null;
            }
        }
        return date;
    }


    /**
     * Backward counterpart of nextDateWithEvent. When no event covers the date, it returns the
     * stored evento_al of the event ending latest on or before it, found by descending order on
     * evento_al. Null when none exists or on failure.
     */
    public Date previousDateWithEvent(Date date) {
        date = Utility.setMidnight(date);
        if (!isEventInDate(date)) {
            try {
                Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
                QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();

                Where<Entity, Integer> where = queryBuilder.where();

                queryBuilder.orderBy("evento_al", false);

                where.le("evento_al", date);

                Entity evento = where.queryForFirst();

                date = evento != null ? evento.getEventoAl() : null;
            } catch (SQLException e) {
                e.printStackTrace();

                date = null;
            }
        }
        return date;
    }

    /**
     * Builds a day-by-day count of running events from dateStart to dateEnd, one COUNT query per
     * day. Each count covers events whose range contains that exact instant, and each key keeps
     * dateStart's time of day, so lookups must use that same time. Returns null on failure and an
     * empty map when dateEnd falls on an earlier day than dateStart.
     */
    public  HashMap<Date,Long> getAllDatesWithEvents(Date dateStart, Date dateEnd) {
        HashMap<Date,Long> listEvent = null;
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();
            Where<Entity, Integer> where = queryBuilder.where();


            Calendar dateStartScheda = Calendar.getInstance();

            dateStartScheda.setTime(dateStart);


            listEvent=new HashMap<>();
            long countOf;

            // Days are compared truncated to Calendar.DATE, so time of day does not end the loop
            // early. With dateStart March 1 10:00 and dateEnd March 3 08:00, March 3 10:00 equals
            // March 3 at day level, giving keys for the 1st, 2nd and 3rd at 10:00.
            while (DateUtils.truncatedCompareTo(dateStartScheda.getTime(), dateEnd, Calendar.DATE) <= 0) {

                where.and(where.isNotNull("evento_dal"),where.isNotNull("evento_al"),where.le("evento_dal", dateStartScheda.getTime()),
                        where.ge("evento_al", dateStartScheda.getTime()));

                // Runs a COUNT with the clause just built for the current day.
                countOf = where.countOf();

                listEvent.put(dateStartScheda.getTime(),countOf);

                // The day advances before reset clears this day's clauses, so the next pass builds
                // a fresh condition on the same Where.
                dateStartScheda.add(Calendar.DATE, 1);

                where.reset();


            }
        } catch (SQLException e) {
            e.printStackTrace();
            listEvent = null;
        }
        return listEvent;
    }

    /**
     * Expands every event that has both dates into the individual days it covers and returns them
     * once each. The order is arbitrary, since the days pass through a HashSet. Returns null on
     * failure.
     */
    public List<Date> getAllDatesWithEvents() {

        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            QueryBuilder<Entity, Integer> queryBuilder = entityDao.queryBuilder();
            Where<Entity, Integer> where = queryBuilder.where();
            where.and(where.isNotNull("evento_dal"),where.isNotNull("evento_al"));

            List<Entity> eventi = where.query();


            if(eventi!=null){


                HashSet<Date> listEvent = new HashSet<>();

                Calendar dateStartDb;
                Calendar dateEndDb;

                for (Entity e : eventi) {
                    if (e != null) {
                        dateStartDb = Calendar.getInstance();

                        dateStartDb.setTime(e.getEventoDal());

                        dateEndDb = Calendar.getInstance();

                        dateEndDb.setTime(e.getEventoAl());

                        // Stepping starts at evento_dal's time of day and stops once it passes
                        // evento_al. An event from the 5th at 10:00 to the 7th at 09:00 yields
                        // only the 5th and 6th at 10:00. Two events share an entry only when their
                        // dates are equal to the millisecond.
                        while (dateStartDb.compareTo(dateEndDb) <= 0) {
                            listEvent.add(dateStartDb.getTime());
                            dateStartDb.add(Calendar.DATE, 1);
                        }
                    }
                }

                return new LinkedList<>(listEvent);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    /***************************** SEZIONE PREFERITI *********************************************/

    public FavouriteEntity getFavouriteEntity(int entity_id) {
        // Returns the favourite row for this entity, or null. If several rows share the same
        // id_scheda, queryForFirst returns one of them.
        FavouriteEntity result = null;
        try {
            Dao<FavouriteEntity, Integer> favouriteEntityDao = databaseHelper.getFavouriteEntityDao();

            result = favouriteEntityDao.queryBuilder().where().eq("id_scheda", entity_id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves each favourite row to its entity and skips favourites whose entity no longer
     * exists. On failure the list is empty, not null.
     */
    public List<Entity> getFavouriteEntityList() {
        List<Entity> result = new ArrayList<>();
        try {
            Dao<FavouriteEntity, Integer> favouriteEntityDao = databaseHelper.getFavouriteEntityDao();

            List<FavouriteEntity> favouriteEntityList = favouriteEntityDao.queryForAll();

            if (favouriteEntityList != null) {
                for (FavouriteEntity favouriteEntity : favouriteEntityList) {
                    Entity entity = getEntity(favouriteEntity.getEntityId());

                    if (entity != null) {
                        result.add(entity);
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /***************************** SEZIONE SCHEDULE ********************************************/

    public List<Schedule> getScheduleListByEntityId(int entity_id) {
        // Returns one entity's schedule rows sorted by dal, then by dalle within equal dal values;
        // null on failure.
        List<Schedule> result = null;
        try {
            Dao<Schedule, Integer> scheduleDao = databaseHelper.getScheduleDao();
            QueryBuilder<Schedule, Integer> queryBuilder = scheduleDao.queryBuilder();
            queryBuilder.orderBy("dal", true);
            queryBuilder.orderBy("dalle", true);
            Where<Schedule, Integer> where = queryBuilder.where();
            where.eq("id_scheda", entity_id);
            result = where.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts the entity or updates the row with the same id through createOrUpdate. Any
     * exception, not only SQLException, is printed and dropped.
     */
    public void saveEntity(Entity entity) {
        try {
            databaseHelper.getEntityDao().createOrUpdate(entity);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same createOrUpdate pattern as saveEntity, also catching any exception.
     */
    public void saveCategory(Category cat) {
        try {
            databaseHelper.getCategoryDao().createOrUpdate(cat);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-row savers like this one do not touch progressCount; only the list methods report
     * progress.
     */
    public void saveCategoryEntity(CategoryEntity catEntity) {
        try {
            databaseHelper.getCategoryEntityDao().createOrUpdate(catEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveEntityLink(EntityLink entityLink) {
        try {
            databaseHelper.getEntityLinkDao().createOrUpdate(entityLink);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveGallery(Gallery gallery) {
        try {
            databaseHelper.getGalleryDao().createOrUpdate(gallery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveSchedule(Schedule schedule) {
        try {
            databaseHelper.getScheduleDao().createOrUpdate(schedule);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveFavouriteEntity(FavouriteEntity favouriteEntity) {
        try {
            databaseHelper.getFavouriteEntityDao().createOrUpdate(favouriteEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the row whose id matches this object's id field, as ORMLite's delete(T) does.
     */
    public void deleteFavouriteEntity(FavouriteEntity favouriteEntity) {
        try {
            databaseHelper.getFavouriteEntityDao().delete(favouriteEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to deleteEntityById, so entity must not be null. Rows in other tables that refer
     * to it stay until their own delete methods run.
     */
    public void deleteEntity(Entity entity) {
        deleteEntityById(entity.getId());
    }

    /**
     * Removes the entity row with this id. Category links, entity links, galleries, schedules and
     * favourites for it are removed only by their own methods.
     */
    public void deleteEntityById(int entityId) {
        try {
            Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();
            DeleteBuilder<Entity, Integer> deleteBuilder = entityDao.deleteBuilder();
            deleteBuilder.where().eq("id", entityId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes links in both directions: those where the entity is id_scheda and those where it is
     * link_scheda.
     */
    public void deleteEntityLinkByEntityId(int entityId) {
        try {
            DeleteBuilder<EntityLink, Integer> deleteBuilder = databaseHelper.getEntityLinkDao().deleteBuilder();

            Where<EntityLink, Integer> where = deleteBuilder.where();

            where.or(where.eq("id_scheda", entityId), where.eq("link_scheda", entityId));

            deleteBuilder.delete();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every category_entity row of this entity.
     */
    public void deleteCategoryEntityByEntityId(int entityId) {
        try {

            Dao<CategoryEntity, Integer> categoryEntityDao = databaseHelper.getCategoryEntityDao();
            DeleteBuilder<CategoryEntity, Integer> deleteBuilder = categoryEntityDao.deleteBuilder();
            Where<CategoryEntity, Integer> where = deleteBuilder.where();
            where.eq("id_scheda", entityId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every favourite row of this entity.
     */
    public void deleteFavouriteEntityByEntityId(int entityId) {
        try {
            Dao<FavouriteEntity, Integer> favouriteEntityDao = databaseHelper.getFavouriteEntityDao();
            DeleteBuilder<FavouriteEntity, Integer> deleteBuilder = favouriteEntityDao.deleteBuilder();
            deleteBuilder.where().eq("id_scheda", entityId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every gallery row of this entity.
     */
    public void deleteGalleryByEntityId(int entityId) {
        try {
            Dao<Gallery, Integer> galleryDao = databaseHelper.getGalleryDao();
            DeleteBuilder<Gallery, Integer> deleteBuilder = galleryDao.deleteBuilder();
            Where<Gallery, Integer> where = deleteBuilder.where();
            where.eq("id_scheda", entityId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every schedule row of this entity.
     */
    public void deleteScheduleByEntityId(int entityId) {
        try {
            Dao<Schedule, Integer> scheduleDao = databaseHelper.getScheduleDao();
            DeleteBuilder<Schedule, Integer> deleteBuilder = scheduleDao.deleteBuilder();
            Where<Schedule, Integer> where = deleteBuilder.where();
            where.eq("id_scheda", entityId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates or updates each category inside one callBatchTasks call. It adds one to the shared
     * progressCount per row and calls onProgress at each multiple of PROGRESS_INTERVAL. Exceptions
     * from the batch are printed and swallowed, and rows handled before the failure have already
     * been counted.
     */
    public void saveCategoryList(List<Category> categoryList) {
        if (categoryList != null) {
            try {
                final Dao<Category, Integer> categoryDao = databaseHelper.getCategoryDao();

                categoryDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Category category : categoryList) {
                            categoryDao.createOrUpdate(category);

                            progressCount++;

                            // With a null listener the call is skipped, but the count still grows,
                            // so a listener attached later sees totals that include these rows
                            // only if no reset happens in between.
                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same batched createOrUpdate loop as saveCategoryList, applied to entities.
     */
    public void saveEntityList(List<Entity> entityList) {
        if (entityList != null) {
            try {
                final Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();

                entityDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Entity entity : entityList) {
                            entityDao.createOrUpdate(entity);

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the category links of each given entity id in one batch. The single DeleteBuilder is
     * reused, with where() starting a new clause for every id. Each id counts once toward
     * progressCount, however many rows it removes.
     */
    public void deleteCategoryEntityList(List<Integer> entityList) {
        if (entityList != null) {
            try {
                final Dao<CategoryEntity, Integer> categoryEntityDao = databaseHelper.getCategoryEntityDao();

                final DeleteBuilder<CategoryEntity, Integer> deleteBuilder = categoryEntityDao.deleteBuilder();

                categoryEntityDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Integer id : entityList) {
                            deleteBuilder.where().eq("id_scheda", id);
                            deleteBuilder.delete();

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes only links whose id_scheda is one of the ids. Links that reach those entities
     * through link_scheda stay, unlike in deleteEntityLinkByEntityId.
     */
    public void deleteEntityLinkList(List<Integer> entityList) {
        if (entityList != null) {
            try {
                final Dao<EntityLink, Integer> entityLinkDao = databaseHelper.getEntityLinkDao();

                final DeleteBuilder<EntityLink, Integer> entityLinkIntegerDeleteBuilder = entityLinkDao.deleteBuilder();

                entityLinkDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Integer id : entityList) {
                            entityLinkIntegerDeleteBuilder.where().eq("id_scheda", id);
                            entityLinkIntegerDeleteBuilder.delete();

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Batched gallery removal per entity id, with the same builder reuse and per-id counting as
     * deleteCategoryEntityList.
     */
    public void deleteGalleryList(List<Integer> entityList) {
        if (entityList != null) {
            try {
                final Dao<Gallery, Integer> galleryDao = databaseHelper.getGalleryDao();

                final DeleteBuilder<Gallery, Integer> deleteBuilder = galleryDao.deleteBuilder();

                galleryDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Integer id : entityList) {
                            deleteBuilder.where().eq("id_scheda", id);
                            deleteBuilder.delete();

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Batched schedule removal per entity id, counted the same way.
     */
    public void deleteScheduleList(List<Integer> entityList) {
        if (entityList != null) {
            try {
                final Dao<Schedule, Integer> scheduleDao = databaseHelper.getScheduleDao();

                final DeleteBuilder<Schedule, Integer> deleteBuilder = scheduleDao.deleteBuilder();

                scheduleDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Integer id : entityList) {
                            deleteBuilder.where().eq("id_scheda", id);
                            deleteBuilder.delete();

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes entity rows by primary key with deleteById, one per id. An id with no matching row
     * still counts toward progressCount.
     */
    public void deleteEntityList(List<Integer> entityList) {
        if (entityList != null) {
            try {
                final Dao<Entity, Integer> entityDao = databaseHelper.getEntityDao();

                entityDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Integer id : entityList) {
                            entityDao.deleteById(id);
                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Batched favourite removal per entity id, counted per id.
     */
    public void deleteFavouriteList(List<Integer> entityList) {
        if (entityList != null) {
            try {
                final Dao<FavouriteEntity, Integer> favouriteEntityDao = databaseHelper.getFavouriteEntityDao();

                final DeleteBuilder<FavouriteEntity, Integer> deleteBuilder = favouriteEntityDao.deleteBuilder();

                favouriteEntityDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Integer id : entityList) {
                            deleteBuilder.where().eq("id_scheda", id);
                            deleteBuilder.delete();

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Batched createOrUpdate of category links, one progress step per row.
     */
    public void saveCategoryEntityList(List<CategoryEntity> categoryEntityList) {
        if (categoryEntityList != null) {
            try {
                final Dao<CategoryEntity, Integer> categoryEntityDao = databaseHelper.getCategoryEntityDao();

                categoryEntityDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (CategoryEntity categoryEntity : categoryEntityList) {
                            categoryEntityDao.createOrUpdate(categoryEntity);

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Batched createOrUpdate of entity links, one progress step per row.
     */
    public void saveEntityLinkList(List<EntityLink> entityLinkList) {
        if (entityLinkList != null) {
            try {
                final Dao<EntityLink, Integer> entityLinkDao = databaseHelper.getEntityLinkDao();

                entityLinkDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (EntityLink entityLink : entityLinkList) {
                            entityLinkDao.createOrUpdate(entityLink);

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Batched createOrUpdate of schedules, one progress step per row.
     */
    public void saveScheduleList(List<Schedule> scheduleList) {
        if (scheduleList != null) {
            try {
                final Dao<Schedule, Integer> scheduleDao = databaseHelper.getScheduleDao();

                scheduleDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Schedule schedule : scheduleList) {
                            scheduleDao.createOrUpdate(schedule);

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Batched createOrUpdate of gallery rows, one progress step per row.
     */
    public void saveGalleryList(List<Gallery> galleryList) {
        if (galleryList != null) {
            try {
                final Dao<Gallery, Integer> galleryDao = databaseHelper.getGalleryDao();

                galleryDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Gallery gallery : galleryList) {
                            galleryDao.createOrUpdate(gallery);

                            progressCount++;

                            if (progressCount % PROGRESS_INTERVAL == 0 && mProgressInterface != null) {
                                mProgressInterface.onProgress(progressCount);
                            }
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /****************************** FAVOURITE ROUTE SECTION **********************************************************/

    public List<FavouriteRoute> getFavouriteRouteList() {
        // Returns every saved route; null on failure.
        List<FavouriteRoute> result = null;
        try {
            Dao<FavouriteRoute, Integer> favouriteRouteDao = databaseHelper.getFavouriteRouteDao();
            result = favouriteRouteDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up one route by id; null when it is absent or the query fails.
     */
    public FavouriteRoute getFavouriteRoute(int id) {
        FavouriteRoute result = null;
        try {
            Dao<FavouriteRoute, Integer> favouriteRouteDao = databaseHelper.getFavouriteRouteDao();
            result = favouriteRouteDao.queryBuilder().where().eq("id", id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns routes whose partenza and destinazione equal from and to exactly; null on failure.
     */
    public List<FavouriteRoute> getFavouriteRoute(String from, String to) {
        List<FavouriteRoute> result = null;
        try {
            Dao<FavouriteRoute, Integer> favouriteRouteDao = databaseHelper.getFavouriteRouteDao();
            QueryBuilder<FavouriteRoute, Integer> queryBuilder = favouriteRouteDao.queryBuilder();
            Where<FavouriteRoute, Integer> where = queryBuilder.where();
            where.and(where.eq("partenza", from), where.eq("destinazione", to));
            result = where.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when at least one saved route matches from and to exactly. A failed count returns
     * false, the same as a route that was never saved.
     */
    public boolean isFavouriteRouteAdded(String from, String to) {
        boolean result = true;

        try {
            Dao<FavouriteRoute, Integer> dao = databaseHelper.getFavouriteRouteDao();
            QueryBuilder<FavouriteRoute, Integer> queryBuilder = dao.queryBuilder().setCountOf(true);

            Where<FavouriteRoute, Integer> where = queryBuilder.where();
            where.and(where.eq("partenza", from), where.eq("destinazione", to));


            if (dao.countOf(where.prepare()) <= 0) {
                result = false;
            }


        } catch (SQLException e) {

            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Inserts the route, or updates the row with the same id.
     */
    public void saveFavouriteRoute(FavouriteRoute favRoute) {
        try {
            databaseHelper.getFavouriteRouteDao().createOrUpdate(favRoute);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteFavouriteRoute(FavouriteRoute favRoute) {
        try {
            databaseHelper.getFavouriteRouteDao().delete(favRoute);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the route with this id through a DELETE with a where clause, so it needs no loaded
     * object.
     */
    public void deleteFavouriteRouteByFavRouteId(int favRouteId) {
        try {
            Dao<FavouriteRoute, Integer> dao = databaseHelper.getFavouriteRouteDao();
            DeleteBuilder<FavouriteRoute, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("id", favRouteId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for the batch save and delete methods. It runs on the thread that called them, from
     * inside the batch, since callBatchTasks executes the Callable before returning.
     */
    public interface DatabaseBatchProgressInterface {

        /**
         * Receives the running progressCount, a multiple of PROGRESS_INTERVAL such as 100 or 200,
         * counted across all batch calls since the listener was set.
         */
        void onProgress(int progress);
    }


}
