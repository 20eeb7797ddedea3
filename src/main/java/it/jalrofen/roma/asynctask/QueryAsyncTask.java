/*
 * Runs one caller-supplied Runnable off the main thread and then notifies an optional callback on
 * the main thread once it returns.
 */
package it.jalrofen.roma.asynctask;

import android.os.AsyncTask;

import it.jalrofen.roma.utility.Log;

/**
 * Asynctask to run general query in background
 */
public class QueryAsyncTask extends AsyncTask<Runnable,Void,Void> {

    private QueryAsyncTaskCallbacks mQueryAsyncTaskCallbacks;

    public interface QueryAsyncTaskCallbacks {
        void onQueryAsyncTaskSuccess();
    }

    public QueryAsyncTask(QueryAsyncTaskCallbacks queryAsyncTaskCallbacks) {
        if (queryAsyncTaskCallbacks != null) {
            this.mQueryAsyncTaskCallbacks = queryAsyncTaskCallbacks;
        }
    }

    @Override
    protected Void doInBackground(Runnable... runnables) {
        // At least one Runnable must be passed to execute; only the first is run, and any others
        // are ignored.
        Runnable runnable = runnables[0];
        runnable.run();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.log("Finish");

        // The callback is optional; with a null callback the task just logs and ends.
        if(mQueryAsyncTaskCallbacks != null) {
            mQueryAsyncTaskCallbacks.onQueryAsyncTaskSuccess();
        }
    }
}
