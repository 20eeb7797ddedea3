package it.jalrofen.roma.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.CategoryEntity;
import it.jalrofen.roma.model.DownloadedDataWrapper;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.EntityLink;
import it.jalrofen.roma.model.Gallery;
import it.jalrofen.roma.model.Schedule;
import it.jalrofen.roma.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a downloaded data set into the local database off the main thread and reports percent
 * progress; DatabaseAccess calls back onProgress as it works, so progress values come from the
 * database layer, not from the counters in doInBackground.
 */
public class DatabaseAsyncTask extends AsyncTask<DownloadedDataWrapper, Integer, Void>  implements DatabaseAccess.DatabaseBatchProgressInterface{
    /**
     * Denominator for the percentage; it only ever grows and is never reset, so one instance must
     * run only once (AsyncTask enforces that anyway).
     */
    private int totalItems;

    private DatabaseAsyncTaskCallbacks mDatabaseAsyncTaskCallbacks;

    private DatabaseAccess mDatabaseAccess;

    private Context mContext;

    public interface DatabaseAsyncTaskCallbacks {
        void publishProgress(int percent);
        void onDatabaseAsyncTaskSuccess();
    }


    /**
     * @param context usato per l'accesso al database e per determinare la posizione della cartella files
     */
    public DatabaseAsyncTask(Context context, DatabaseAsyncTaskCallbacks databaseAsyncTaskCallbacks) {
        // With a null context mDatabaseAccess stays null and doInBackground will fail on the first
        // database call.
        if(context != null) {
            mContext = context;
            mDatabaseAccess = DatabaseAccess.getInstance(context, this);
        }

        // A null callbacks object leaves the field null, and onProgressUpdate and onPostExecute
        // then throw on the main thread.
        if(databaseAsyncTaskCallbacks != null) {
            mDatabaseAsyncTaskCallbacks = databaseAsyncTaskCallbacks;
        }
    }

    @Override
    protected Void doInBackground(DownloadedDataWrapper... params) {
        int progress = 0;

        // Only the first wrapper is processed; any further arguments are ignored, and calling
        // execute with none throws here.
        DownloadedDataWrapper mDownloadedDataWrapper = params[0];

        if (mDownloadedDataWrapper != null) {

            List<Category> categoryList = mDownloadedDataWrapper.getCategoryList();
            List<Entity> entityList = mDownloadedDataWrapper.getEntityList();
            List<CategoryEntity> categoryEntityList = mDownloadedDataWrapper.getCategoryEntityList();
            List<EntityLink> entityLinkList = mDownloadedDataWrapper.getEntityLinkList();
            List<Schedule> scheduleList = mDownloadedDataWrapper.getScheduleList();
            List<Gallery> galleryList = mDownloadedDataWrapper.getGalleryList();
            List<Integer> daCancellareList = mDownloadedDataWrapper.getDaCancellareList();

            /* totale elementi da elaborare */
            if (categoryList != null)  totalItems += categoryList.size();

            // Entities weigh five units each, matching the save plus four related-table deletes
            // per entity; e.g. 10 entities add 50 to totalItems.
            if (entityList != null) totalItems += entityList.size()*5;

            if (categoryEntityList != null) totalItems += categoryEntityList.size();
            if (entityLinkList != null) totalItems += entityLinkList.size();
            if (scheduleList != null) totalItems += scheduleList.size();
            if (galleryList != null) totalItems += galleryList.size();

            // Each deleted id weighs six, one for the entity row and five for its related tables;
            // e.g. 4 ids add 24.
            if (daCancellareList != null) totalItems += daCancellareList.size()*6;

            /* INIZIO operazioni su db (insert) */

            /* insert categorie */
            Log.log("Inserimento categoryList ...");
            // Existing categories are wiped only when a non-empty list arrives, so an empty or
            // missing list keeps the old ones.
            if (categoryList != null && categoryList.size() > 0) {
                // il conteggio dei progress è fatto sull'oggetto restituito dal database (numero di inserimenti DB OK)
                // utilizzo il listener DatabaseBatchProgressInterface usato nel DatabaseAccess
                
                mDatabaseAccess.deleteAllCategories();
                // The local progress counter is never published; it only mirrors what the database
                // listener reports.
                mDatabaseAccess.saveCategoryList(categoryList);
                progress += categoryList.size();
            }
            Log.log("Inserimento categoryList terminato.");

            /* insert entity */
            Log.log("Inserimento entityList ...");
            if (entityList != null) {
                // il conteggio dei progress è fatto sull'oggetto restituito dal database (numero di update/insert DB OK)
                // utilizzo il listener DatabaseBatchProgressInterface usato nel DatabaseAccess

                mDatabaseAccess.saveEntityList(entityList);

                // Relations of every saved entity are cleared so the lists saved below replace
                // them instead of adding duplicates; this must run before those saves.
                List<Integer> entityIdList = new ArrayList<Integer>();
                for(Entity entity : entityList) {
                    entityIdList.add(entity.getId());
                }
                mDatabaseAccess.deleteCategoryEntityList( entityIdList );

                mDatabaseAccess.deleteEntityLinkList(entityIdList);

                mDatabaseAccess.deleteGalleryList(entityIdList);

                mDatabaseAccess.deleteScheduleList(entityIdList);

                progress += entityList.size();
            }
            Log.log("Inserimento entityList terminato.");

            Log.log("Eliminazione schede ...");
            /* operazione di delete delle entity per quelle che non ci sono più */
            if (daCancellareList != null) {
                // Removals run after the entity saves and before the relation inserts, so an id
                // present in both the save and the delete lists ends up deleted, and relation rows
                // for it saved below would survive.
                mDatabaseAccess.deleteEntityList(daCancellareList);

                /* cancellare i seguenti dati associati a ciscuna entità cancellata:
                    category_entity con id_entity in $id
                    entity_link con id_entity in $id
                    gallery con id_entity in $id
                    schedule con id_entity in $id
                    favourite con entity_id in $id
                 */
                mDatabaseAccess.deleteCategoryEntityList ( daCancellareList );
                mDatabaseAccess.deleteEntityLinkList ( daCancellareList );
                mDatabaseAccess.deleteGalleryList( daCancellareList );
                mDatabaseAccess.deleteScheduleList( daCancellareList );
                mDatabaseAccess.deleteFavouriteList( daCancellareList );
                progress += daCancellareList.size();
            }
            Log.log("Eliminazione schede terminata.");

            /* INSERT category_entity */
            Log.log("Inserimento categoryEntityList ...");
            // Inserts come after the deletes above; doing them earlier would have the fresh rows
            // removed again.
            if (categoryEntityList != null) {
                mDatabaseAccess.saveCategoryEntityList(categoryEntityList);
                // il conteggio dei progress è fatto sull'oggetto restituito dal database (numero di update/insert DB OK)
                // utilizzo il listener DatabaseBatchProgressInterface usato nel DatabaseAccess
                progress += categoryEntityList.size();
            }
            Log.log("Inserimento categoryEntityList terminato.");

            /* INSERT entity_link */
            Log.log("Inserimento entityLinkList ...");
            if (entityLinkList != null) {                
                mDatabaseAccess.saveEntityLinkList(entityLinkList);
                // il conteggio dei progress è fatto sull'oggetto restituito dal database (numero di update/insert DB OK)
                // utilizzo il listener DatabaseBatchProgressInterface usato nel DatabaseAccess
                progress += entityLinkList.size();
            }
            Log.log("Inserimento entityLinkList terminato.");


            /* INSERT schedule */
            Log.log("Inserimento scheduleList ...");
            if (scheduleList != null) {

                mDatabaseAccess.saveScheduleList(scheduleList);
                // il conteggio dei progress è fatto sull'oggetto restituito dal database (numero di update/insert DB OK)
                // utilizzo il listener DatabaseBatchProgressInterface usato nel DatabaseAccess
                progress += scheduleList.size();
            }
            Log.log("Inserimento scheduleList terminato.");


            /* INSERT gallery */
            Log.log("Inserimento galleryList ...");
            if (galleryList != null) {
                mDatabaseAccess.saveGalleryList(galleryList);
                // il conteggio dei progress è fatto sull'oggetto restituito dal database (numero di update/insert DB OK)
                // utilizzo il listener DatabaseBatchProgressInterface usato nel DatabaseAccess
                progress += galleryList.size();
            }
            Log.log("Inserimento galleryList terminato.");
        }

        return null;
    }

    /**
     * values[0] comes from the database layer; with totalItems at 0 the division yields NaN or
     * infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // values è l'avanzamento (progressivo) delle iterazioni all'interno del metodo doInBackground(.)
        // totale iterazioni (totalItems) sarà il totale delle istruzioni di update dell'intero processo di registrazione dati
        // calcolo in percentuale del progresso del task
        float progress = (float)values[0] / (float)totalItems;
        // E.g. 37 of 120 units gives 0.308, truncated to 30 percent.
        int progressUpdate = (int)(progress * 100f);

        this.mDatabaseAsyncTaskCallbacks.publishProgress(progressUpdate);
    }

    /**
     * Runs on the main thread after doInBackground and always signals success, even when the
     * wrapper was null or nothing was written.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.mDatabaseAsyncTaskCallbacks.onDatabaseAsyncTaskSuccess();
    }


    private void deleteEntity (int  $id) {
        mDatabaseAccess.deleteEntityById($id);
    }

    private void insertEntity (Entity entity) {
        mDatabaseAccess.saveEntity(entity);
    }

    private void  removeCategoryEntity ( int $id) {
        mDatabaseAccess.deleteCategoryEntityByEntityId($id);
    }

    private void removeEntityLink( int $id ) {
        mDatabaseAccess.deleteEntityLinkByEntityId( $id );
    }

    /**
     * Deletes each image file listed for the given entities from files/images before dropping
     * their gallery rows; the files must go first because the names are read from those rows.
     */
    private void removeGallery(List<Integer> entityIdList) {
        for(int entityId : entityIdList) {
            List<Gallery> galleryList = mDatabaseAccess.getGalleryByEntityId(entityId);
            if(galleryList != null) {
                for (Gallery gallery : galleryList) {
                    if(gallery != null) {
                        File dir = new File( mContext.getFilesDir(), "images");
                        if(dir.exists()) {
                            // The stored image value is resolved as a path relative to the images
                            // folder.
                            File file = new File(dir, gallery.getImage());
                            if (file.exists()) {
                                // cancella il file
                                file.delete();
                            }
                        }
                    }
                }
            }
        }
        mDatabaseAccess.deleteGalleryList(entityIdList);
    }

    private void removeGallery(int $id) {
        List<Gallery> galleryList = mDatabaseAccess.getGalleryByEntityId($id);
        if(galleryList != null) {
            for (Gallery gallery : galleryList) {
                if(gallery != null) {
                    File dir = new File( mContext.getFilesDir(), "images" );
                    if(dir.exists()) {
                        File file = new File(dir, gallery.getImage());
                        if (file.exists()) {
                            // cancella il file
                            file.delete();
                        }
                    }
                }
            }
        }

        mDatabaseAccess.deleteGalleryByEntityId( $id );
    }

    private void removeSchedule( int $id ) {
        mDatabaseAccess.deleteScheduleByEntityId( $id );
    }


    private void removeFavourite( int $id ) {

        mDatabaseAccess.deleteFavouriteEntityByEntityId($id);
    }

    /**
     * Called by DatabaseAccess during its batches, possibly from the background thread;
     * publishProgress routes the value to onProgressUpdate on the main thread.
     */
    @Override
    public void onProgress(int status) {
        publishProgress(status);
    }
}
