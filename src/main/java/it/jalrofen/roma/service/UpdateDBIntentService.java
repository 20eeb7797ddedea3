/*
 * Downloads updated data, photos or both, then reports the outcome. onHandleIntent reads its
 * options from the intent, posts an indeterminate notification and starts one AsyncTask per
 * requested download, counting each one in mContatore. It then blocks its worker thread until the
 * count reaches zero. The data path runs from the JSON task to onDownloadAsyncTaskSuccess, then
 * DatabaseAsyncTask, then onDatabaseAsyncTaskSuccess. The photo path ends in
 * onDownloadZipAsyncTaskSuccess. Each path, and the data failure branch, calls notifyEndDownload.
 * The last of these calls posts the final notification, sends a local broadcast carrying mErrore
 * and wakes the waiting thread.
 */
package it.jalrofen.roma.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.DatabaseAsyncTask;
import it.jalrofen.roma.asynctask.DownloadJsonAsyncTask;
import it.jalrofen.roma.asynctask.DownloadZipAsyncTask;
import it.jalrofen.roma.model.DownloadedDataWrapper;
import it.jalrofen.roma.model.UpdateResponse;
import it.jalrofen.roma.utility.Log;
import it.jalrofen.roma.utility.Utility;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateDBIntentService extends IntentService implements  DownloadJsonAsyncTask.DownloadAsyncTaskCallbacks, DownloadZipAsyncTask.DownloadZipAsyncTaskCallbacks, DatabaseAsyncTask.DatabaseAsyncTaskCallbacks {
	
	private static final String TAG = "UpdateDBIntentService";
	
	private Calendar mCalendar;
	/**
	 * Number of downloads still running. It is raised just before each task is started and lowered
	 * once in notifyEndDownload.
	 */
	private AtomicInteger mContatore;
	private UpdateResponse mUpdateResponse;
	/**
	 * Set only when the JSON result has the wrong type, then shown in the final notification and
	 * sent in the broadcast.
	 */
	private boolean mErrore;
	
	public UpdateDBIntentService() {
		super("UpdateDBIntentService");
	}
	
	public UpdateDBIntentService(String name) { 
		super(name); 
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
    
		boolean database = intent.getBooleanExtra("it.jalrofen.roma.IlJalrofen.DATABASE", false);
		boolean foto = intent.getBooleanExtra("it.jalrofen.roma.IlJalrofen.FOTO", false);
		mUpdateResponse =  (UpdateResponse) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.UPDATE_RESPONSE");
		
		mCalendar = (Calendar) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.CALENDAR"); 
		
		// Reset on every intent, because an IntentService instance handles queued intents one
		// after another with the same fields.
		mContatore = new AtomicInteger(0);
		mErrore = false;
    	//Prepare the notification    	
    	NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Every notification in this service uses id 1, so each later notify replaces this one.
    	int notifyID = 1;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.update_download))
		    .setContentText(getString(R.string.update_download_in_corso))
		    .setSmallIcon(R.drawable.ic_notification_jalrofen);
		// Max 0 with indeterminate true shows a spinning bar until DatabaseAsyncTask reports real
		// progress.
		mBuilder.setProgress(0, 0, true);
		mNotifyManager.notify(notifyID , mBuilder.build());
		//fine --> card notifica
		
		if(database){
			Log.log(TAG, "Inizio download dati");
			mContatore.incrementAndGet();
			downloadData();
		}
		if(foto){
			Log.log(TAG, "Inizio download foto");
			mContatore.incrementAndGet();
			downloadGallery();
		}
		// the downloads end on the main thread: the service waits for them before it stops
		synchronized (this) {
			// The loop re-checks the counter after each wake-up in case wait returns early. If
			// neither flag was set, the count is already 0 and the method returns at once, letting
			// IntentService stop.
			while (mContatore.get() > 0) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	 }

	private void downloadGallery() {
    	String data = Utility.formatDate(mCalendar.getTime(), "yyyy-MM-dd");
    	// The hour still comes from mCalendar; only the date part is replaced.
    	if(mUpdateResponse != null && mUpdateResponse.isEmptyDb()) data = "2013-10-10";
    	String hour = Utility.formatHour(mCalendar.getTime(), "HH:mm:ss");
    	// The after parameter joins date and time with '+' (an encoded space), as
    	// yyyy-MM-dd+HH:mm:ss.
    	String url = String.format("https://www.citynightguide.example/?sez=JSON&p=getFoto&after=%1$s+%2$s", data, hour);
    	url = Utility.getUrlWithInfo(getApplicationContext(), url);
    	Log.log(TAG, "downloadGallery "+url);
    	
    	File imagesDir = Utility.getInternalImagesDirectory(this);
    	File zipLocation = new File(getFilesDir(), "imagesZip");
    	DownloadZipAsyncTask downloadZipAsyncTask = new  DownloadZipAsyncTask(zipLocation, imagesDir, this);
    	// From Honeycomb on, plain execute runs AsyncTasks one at a time on a serial executor. The
    	// thread pool lets the zip and JSON downloads run side by side.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		downloadZipAsyncTask.execute(url);
    	}
    	else {
    		downloadZipAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    	}
	}

    @Override
	public void onDownloadZipAsyncTaskSuccess() {
		Log.log(TAG, "Download foto terminato");
		notifyEndDownload();
	}
	
    private void downloadData() {
    	String data = Utility.formatDate(mCalendar.getTime(), "yyyy-MM-dd");
    	if(mUpdateResponse != null && mUpdateResponse.isEmptyDb()) data = "2013-10-10";
    	String hour = Utility.formatHour(mCalendar.getTime(), "HH:mm:ss");
    	String url = String.format("https://www.citynightguide.example/?sez=JSON&p=getUpdate&after=%1$s+%2$s", data, hour);
    	url = Utility.getUrlWithInfo(getApplicationContext(), url);
    	Log.log(TAG, "downloadData "+url);

    	DownloadJsonAsyncTask<DownloadedDataWrapper> downloadAsyncTask;
		// The anonymous TypeToken subclass keeps the generic type at runtime so Gson can build a
		// DownloadedDataWrapper.
		downloadAsyncTask = new DownloadJsonAsyncTask<DownloadedDataWrapper>(this, new TypeToken<DownloadedDataWrapper>(){}.getType());
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    	downloadAsyncTask.execute(url);
    	}
    	else {
    		downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    	}
	}
    
    @Override
	 public void onDownloadAsyncTaskSuccess(Object object) {
		// Any other result, including null, is a failure: it shows a toast, sets mErrore and still
		// lowers the counter so the waiting thread is released.
		if(object instanceof DownloadedDataWrapper) {
			Log.log(TAG, "Download dati terminato");
			// The data download is counted once, and its decrement comes only after this database
			// task finishes, not when the JSON arrives.
			DatabaseAsyncTask mAsyncTask = new DatabaseAsyncTask(this, this);
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        		mAsyncTask.execute((DownloadedDataWrapper) object);
        	}
        	else {
        		mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (DownloadedDataWrapper) object);
        	}
		} else {
			Toast.makeText(this, getString(R.string.errore_generico), Toast.LENGTH_SHORT).show();
			mErrore = true;
			notifyEndDownload();
		}
	 }
    
    @Override
	public void onDatabaseAsyncTaskSuccess() {
		notifyEndDownload();
	}
    
	@Override
	public void publishProgress(int progress) {
		Log.log(TAG, "DatabaseAsyncTask progress "+progress);
		
    	NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	int notifyID = 1;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.update_download))
		    .setContentText(getString(R.string.update_download_in_corso))
		    .setSmallIcon(R.drawable.ic_notification_jalrofen);
		// Switches the bar to determinate, with progress on a 0–100 scale.
		mBuilder.setProgress(100, progress, false);
		mNotifyManager.notify(notifyID , mBuilder.build());
		
		// At 99 or more the bar is removed and the text says the download is complete.
		// notifyEndDownload later replaces this notification under the same id.
		if (progress>=99) {
			mBuilder.setContentText(getString(R.string.update_download_completato));
			mBuilder.setProgress(0,0,false);
			// Auto-cancel removes the notification when it is tapped.
			mBuilder.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK));
			mNotifyManager.notify(notifyID , mBuilder.build());
			
		}
	}
	
	private void notifyEndDownload() {
		// runs the completion steps only once every started download has finished
		if(mContatore.decrementAndGet() == 0) {
			Log.log(TAG, "Database aggiornato");
			
			NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int notifyID = 1;
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setContentTitle(getString(R.string.update_download))
				    .setContentText(mErrore ? getString(R.string.errore_generico) : "Download completato")
				    .setSmallIcon(R.drawable.ic_notification_jalrofen);
			mBuilder.setProgress(0,0,false);
			mBuilder.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK));
			mNotifyManager.notify(notifyID , mBuilder.build());
		
			// Receivers read the ERRORE extra to tell failure from success.
			Intent localIntent = new Intent("it.jalrofen.roma.IlJalrofen.BROADCAST_ACTION");
			localIntent.putExtra("it.jalrofen.roma.IlJalrofen.ERRORE", mErrore);
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
			// notifyAll needs the monitor held. It wakes onHandleIntent, which sees the count at 0
			// and returns.
			synchronized (this) {
				notifyAll();
			}
		}		
	}
}
