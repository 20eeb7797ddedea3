package it.jalrofen.roma.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.jalrofen.roma.utility.Log;

import java.io.IOException;

/**
 * Registrazione alle push (GCM). Le preferenze che portano il nome di questa classe tengono il
 * registration id ("registration_id") e la versione dell'app che lo ha ottenuto ("appVersion"),
 * letti dalle richieste taxi.
 */
public class GcmSettingsActivity extends Activity {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Chiede un registration id in background, solo se manca o se la versione dell'app e' cambiata.
	 */
	public static void register(Context context) {
		final Context appContext = context.getApplicationContext();
		final SharedPreferences prefs = appContext.getSharedPreferences(GcmSettingsActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// If the package info cannot be read, -1 is stored as the version and then matches on
		// later launches.
		int version = -1;
		try {
			version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		final int appVersion = version;
		// The Integer.MIN_VALUE default means a missing stored version never equals the current
		// one, -1 included.
		if (prefs.getString("registration_id", "").length() > 0 && prefs.getInt("appVersion", Integer.MIN_VALUE) == appVersion) {
			return;
		}
		// register blocks on the network, so it runs on its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String registrationId = GoogleCloudMessaging.getInstance(appContext).register(SENDER_ID);
					// The id and the version are written together in one commit.
					prefs.edit().putString("registration_id", registrationId).putInt("appVersion", appVersion).commit();
				} catch (IOException e) {
					// On failure the preferences are left unchanged, so the next launch tries
					// again.
					Log.log("GCM: registrazione non riuscita " + e.getMessage());
				}
			}
		}).start();
	}
}
