/*
 * When the update broadcast arrives, stores the current time as the last update unless the ERRORE
 * extra is true, clears the session's in-progress flag and brings HomeActivity to the front.
 */
package it.jalrofen.roma.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Log;

import java.util.Calendar;

public class UpdateDBReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.log("Broadcast Receiver");
        Calendar calendar = Calendar.getInstance();
        //aggiorna data ultimo aggiornamento, se i dati sono arrivati
        if (!intent.getBooleanExtra("it.jalrofen.roma.IlJalrofen.ERRORE", false))
            IlJalrofenSession.getInstance().setDataLastUpdate(calendar);
        // Cleared whether or not the update failed.
        IlJalrofenSession.getInstance().setAggiornamentoInCorso(false);
        
        Intent i = new Intent(context, HomeActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP closes
        // any activities stacked above an existing HomeActivity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        		   Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	context.startActivity(i);
	}

}
