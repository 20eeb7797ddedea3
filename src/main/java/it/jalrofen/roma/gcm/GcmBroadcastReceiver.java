package it.jalrofen.roma.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Riceve le push (GCM) e le passa a {@link GcmIntentService}, tenendo il device sveglio finche'
 * il servizio non chiama completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The same intent, with the push extras, is redirected to the service, and a wake lock is
		// held until the service releases it.
		startWakefulService(context, intent.setClass(context, GcmIntentService.class));
	}
}
