/*
 * Sets up process-wide services when the application starts. It configures the shared image loader
 * with memory and disk caching, initializes the session singleton and applies the language
 * setting, and records a database version in shared preferences. It then extracts bundled images
 * into private storage, copies a bundled map archive to external storage and creates the default
 * analytics tracker, running these steps one after another in that order. Trackers are cached per
 * TrackerName in a map that only the synchronized getTracker reads or writes.
 */
package it.jalrofen.roma.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.splunk.mint.Mint;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.SettingsActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Log;
import it.jalrofen.roma.utility.UnzipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class IlJalrofenApplication extends Application {
    private static final String API_KEY_BUGSENSE = "YOUR_MINT_API_KEY";

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Holds at most one tracker per enum value, created lazily by getTracker under the instance
     * lock.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {

        super.onCreate();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(config);

        IlJalrofenSession session = IlJalrofenSession.getInstance();
        session.init(this);
        SettingsActivity.applyLanguage(this);
        // Both alert flags are switched on again at every process start, whatever a previous run
        // left in the session.
        session.setShowEnableGPSAlert(true);
        session.setShowGooglePlayServicesAlert(true);

        // imposto la versione DB
        initDBVersion();

        // preparo la cartella delle immagini
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                prepareImagesFolder();
            }
        };

        UnzipAsyncTask asyncTask = new UnzipAsyncTask();
        // Calling doInBackground directly runs prepareImagesFolder on the current thread, so the
        // extraction finishes before prepareOfflineMaps starts. The null second argument is never
        // read.
        asyncTask.doInBackground(runnable, null);

        prepareOfflineMaps();

        initGoogleAnalytics();
    }

    /**
     * Writes DB_VERSION = 4 only when the key is absent, so an existing stored version is never
     * overwritten here. Changing newVersion therefore affects only installs without stored data.
     * commit writes synchronously before returning.
     */
    private void initDBVersion() {

        int newVersion = 4;

        SharedPreferences sharedPreferences = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", Context.MODE_PRIVATE);

        if (!sharedPreferences.contains("DB_VERSION")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("DB_VERSION", newVersion);
            editor.commit();
        }
    }

    private void initBugSense() {

        Mint.initAndStartSession(this, API_KEY_BUGSENSE);
    }

    /**
     * Only the app tracker is created eagerly; other ids get their tracker on their first
     * getTracker call.
     */
    private void initGoogleAnalytics() {

        getTracker(TrackerName.APP_TRACKER);
    }

    /**
     * Creates a tracker from the app_tracker configuration the first time an id is requested and
     * returns that same instance afterwards. Every enum value is built from that one
     * configuration. The synchronized keyword keeps two threads from each creating a tracker for
     * the same id.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);

            mTrackers.put(trackerId, tracker);
        }

        return mTrackers.get(trackerId);
    }

    /**
     * Extracts images/images.zip from assets into files/images. The folder's existence marks that
     * extraction is already done; a failed extraction removes it.
     */
    private void prepareImagesFolder() {

        File folder = getFilesDir();

        File path = new File(folder, "images");
        boolean pathExists = path.exists();

        if (pathExists) {
            // se path esiste, le immagini sono già state estratte
            Log.log("Images folder exists.");
            return;
        }

        AssetManager amgr = getAssets();

        // cerco il file
        try {
            // Extraction runs only when images.zip is listed in the images asset folder and mkdir
            // succeeds. Without the zip no folder is created, so the existence check repeats on
            // every launch.
            String[] list = amgr.list("images");

            boolean exists = false;
            for (String file : list) {
                if (file != null && file.equals("images.zip")) {
                    exists = true;
                    break;
                }
            }

            if (exists) {

                boolean pathCreated = path.mkdir();

                if (pathCreated) {

                    UnzipUtil unzip = new UnzipUtil(getAssets().open("images/images.zip"), path.getAbsolutePath());
                    unzip.unzip();
                }
            }

        } catch (IOException e1) {

            e1.printStackTrace();
            // un'estrazione interrotta viene rimossa, cosi' il prossimo avvio la ripete
            File[] extracted = path.listFiles();
            for (int i = 0; extracted != null && i < extracted.length; i++) {
                extracted[i].delete();
            }
            path.delete();
        }
    }

    /**
     * Copies maps/Map.zip from assets into an osmdroid folder on external storage. The copy
     * happens only when this call created the folder. If the folder already exists, the method
     * returns early when Map.zip is present and otherwise does nothing more.
     */
    private void prepareOfflineMaps() {
        File externalStorage = Environment.getExternalStorageDirectory();

        Log.log(externalStorage.getAbsolutePath());

        File maps = new File(externalStorage, "osmdroid");
        // controllo se la cartella osmdroid esiste

        boolean mapsCreated = false;

        if (!maps.exists()) {

            Log.log("osmdroid non esiste.");

            // se non esiste, la creo
            mapsCreated = maps.mkdir();

            Log.log("osmdroid creata.");

        } else {

            File zip = new File(maps, "Map.zip");
            if (zip.exists()) {
                Log.log("zip esiste.");
                return;
            }
        }

        if (mapsCreated) {

            Log.log("Inizio ricerca in assets.");

            String[] list;
            try {
                list = getAssets().list("maps");

                // Asset names are compared exactly, and the loop stops after the first match has
                // been copied.
                for (String file : list) {

                    Log.log(file);

                    if (file.equals("Map.zip")) {

                        Log.log("Trovato Map.zip");

                        InputStream is = getAssets().open("maps/Map.zip");
                        File f = new File(maps, file);
                        OutputStream out = new FileOutputStream(f);
                        copyFile(is, out);
                        is.close();
                        out.flush();
                        out.close();

                        break;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs only the first Runnable passed in; any further arguments are ignored.
     */
    private class UnzipAsyncTask extends AsyncTask<Runnable, Void, Void> {

        @Override
        protected Void doInBackground(Runnable... runnable) {

            runnable[0].run();
            return null;
        }
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream. It
     * neither flushes nor closes either stream and leaves both to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
