package it.jalrofen.roma.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.SettingsActivity;
import it.jalrofen.roma.activity.SplashScreenActivity;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Log;

/**
 * {@link IntentService} che gestisce la ricezione di push (GCM)
 */
public class GcmIntentService extends IntentService {
	
	/**
	 * Both the taxi and the generic push post under this id, so each new push replaces the
	 * notification already in the tray instead of adding a second one.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private IlJalrofenSession mSession;
	
	public static final String TAG = "jalrofen"; 

	/**
	 * The session singleton is read once, when the service is built, and reused for every intent
	 * it handles.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
		mSession = IlJalrofenSession.getInstance();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		
		Gson gson = new Gson();
		
		Log.log("PUSH: " + intent.getExtras());
		
		// Calling isEmpty() forces the Bundle to unparcel. A push with no extras skips all
		// handling but still reaches the wake lock release below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
             * Filter messages based on message type.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// ignorato
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// ignorato
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
				android.util.Log.i(TAG, "Push received");

				// Post notification of received message.
				android.util.Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				
				// Only MESSAGE_TYPE_MESSAGE pushes reach here. Send errors, deleted messages and
				// unknown types are dropped without any notification.
				sendNotification(extras);
				android.util.Log.i(TAG, "Received: " + extras.toString());
			}
		}
		
		 // Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	
	// Put the message into a notification and post it.
	private void sendNotification(Bundle extras) {
		
		// A push carrying "key1" takes the taxi path only. Its "message" and "scheda" extras are
		// ignored and no pending Notification is saved in the session.
		if(extras.containsKey("key1")){
			
			String AbbreviazioneOrdine = extras.getString("key1");
			sendTaxiNotification(AbbreviazioneOrdine);
		}else{
		
			//Recupero il messaggio dal bundle
			String message = "";
			String idScheda = "";
			
			if(extras.containsKey("message")){
				message = extras.getString("message");
			}
			
			if(extras.containsKey("scheda")){
				idScheda = extras.getString("scheda");				
			}
			
			Intent intent = new Intent(this, SplashScreenActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
			Intent.FLAG_ACTIVITY_SINGLE_TOP | 
			Intent.FLAG_ACTIVITY_NEW_TASK);
			//Passo il messaggio e l'id scheda all'activity
			intent.putExtra("message", message);
			intent.putExtra("scheda", idScheda);
			
			mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			// Request code 0 with FLAG_UPDATE_CURRENT means every push reuses one PendingIntent
			// and overwrites its extras, so tapping an older notification opens the latest
			// message.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = getNotificationBuilder(message);

			mBuilder.setContentIntent(contentIntent);//Assegno l'intent
			mBuilder.setAutoCancel(true); //Impostare a true per far scomparire la notifica al tap
			// The tray notification is suppressed while a RoboActionBarActivity is running or an
			// update is in progress. The session record below is still written in both cases.
			if(!RoboActionBarActivity.isRunning() && !SettingsActivity.isUpdateInCorso())
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

			//Salvo in sessione la notifica come non ancora mostrata
			Notification notification = new Notification();
			notification.setMessage(message);
			notification.setIdScheda(idScheda);
			notification.setPending(true);
			
			// Only one pending notification is kept, so a later push overwrites one not yet shown.
			mSession.setNotification(notification);
		}
				
	}

	/**
	 * This notification carries no extras. The received value reaches the app only through
	 * mSession.setAbs.
	 */
	private void sendTaxiNotification(String abs) {
		
		Intent intent = new Intent(this, SplashScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// This shares request code 0 and NOTIFICATION_ID with the generic path, so a taxi push
		// replaces a generic one and drops its extras from the shared PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String message = this.getString(R.string.taxi_notifica);
		
		NotificationCompat.Builder mBuilder = getNotificationBuilder(message);

		mBuilder.setContentIntent(contentIntent);//Assegno l'intent
		mBuilder.setAutoCancel(true); //Impostare a true per far scomparire la notifica al tap
		// Unlike the generic path, this one is not suppressed while an activity is running. The
		// value is stored in the session even when nothing is shown.
		if(!SettingsActivity.isUpdateInCorso())
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		mSession.setAbs(abs);
	}
	
	/**
	 * The full message is shown in BigTextStyle, and the collapsed content text holds the same
	 * string.
	 */
	private NotificationCompat.Builder getNotificationBuilder(String message){
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_notification_jalrofen)
				.setContentTitle(getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(message))
				.setContentText(message) /* Keep it short, please ;) */
				.setDefaults(NotificationCompat.DEFAULT_ALL);
		return notificationBuilder;
	}
}
