package it.jalrofen.roma.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Log;

/**
 * Base activity that connects a Play Services LocationClient from start to stop, and keeps the
 * request for periodic updates across pauses through shared preferences.
 */
public abstract class LocationAwareFragmentActivity extends RoboActionBarActivity implements
        LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener
{

    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    private int mRefreshCounter;
    SharedPreferences mPrefs;
    SharedPreferences.Editor mEditor;
    boolean mUpdatesRequested = false;

    IlJalrofenSession session = IlJalrofenSession.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Creazione dell'oggetto LocationRequest
        mLocationRequest = LocationRequest.create();
        // Per ora 1 minuto come intervallo
        mLocationRequest.setInterval(60000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setFastestInterval(60000L);
        // Impostiamo l'area del cassetto delle preferenze
        mUpdatesRequested = false;
        mPrefs = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES",
                                      Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
        // Creazione dell'oggetto LocationClient
        mLocationClient = new LocationClient(this,
                                             this,
                                             this);

        //Controllo gps
        if(session.getShowEnableGPSAlert())
            enableGPSIfPossible();

        if(savedInstanceState != null && savedInstanceState.containsKey("mRefreshCounter"))
        {
            mRefreshCounter = savedInstanceState.getInt("mRefreshCounter");
        }
    }

    /**
     * Updates are removed only while connected, because removeLocationUpdates needs a connected
     * client; the disconnect then always runs.
     */
    @Override
    public void onStop()
    {
        // Se il client è connesso
        if(mLocationClient.isConnected())
        {
            stopPeriodicUpdates();
        }
        // Disconnette il client
        mLocationClient.disconnect();
        super.onStop();
    }

    @Override
    public void onPause()
    {
        // Saved here and read back in onResume, so a request for updates made before a pause is
        // kept.
        mEditor.putBoolean("it.jalrofen.roma.IlJalrofen.KEY_UPDATES_REQUESTED",
                           mUpdatesRequested);
        mEditor.commit();
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Connessione del client
        mLocationClient.connect();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Se l'opzione KEY_UPDATES_REQUESTED è presente nel cassetto delle preferenze
        if(mPrefs.contains("it.jalrofen.roma.IlJalrofen.KEY_UPDATES_REQUESTED"))
        {
            mUpdatesRequested = mPrefs.getBoolean("it.jalrofen.roma.IlJalrofen.KEY_UPDATES_REQUESTED",
                                                  false);
        }
        else
        {
            mEditor.putBoolean("it.jalrofen.roma.IlJalrofen.KEY_UPDATES_REQUESTED",
                               false);
            mEditor.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("mRefreshCounter",
                        mRefreshCounter);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode,
                               resultCode,
                               data);
        // Decide cosa fare in base al codice di richiesta
        switch(requestCode)
        {
            // Request code 1 is the one given to startResolutionForResult and to the error dialog
            // in showErrorDialog.
            case 1:
        /*
        * Se l'app ha ricevuto RESULT_OK come codice di risultato
        * dall'attività di Google Play Services
        */
                switch(resultCode)
                {
                    case Activity.RESULT_OK:
                        Log.log("PLAY SERVICE PROBLEM RESOLVED");
                        Log.log("PLAY SERVICE CONNECTED");
                        break;
                    default:
                        Log.log("PLAY SERVICE PROBLEM NOT RESOLVED");
                        Log.log("PLAY SERVICE DISCONNECTED");
                        break;
                }
                break;
            default:
                break;
        }
        // This is logged for every request code, including 1.
        Log.log("ACTIVITY SEND UNKNOWN REQUEST CODE");
    }

    private boolean servicesConnected()
    {
        // Controlla se Google Play Services sono disponibili
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Se Google Play Services sono disponibili
        if(resultCode == ConnectionResult.SUCCESS)
        {
            Log.log("PLAY SERVICE AVAILABLE");
            // Viene ritornato vero
            return true;
        }
        else
        {
            // Ritorna falso e mostra l'errore da fornire al frammento di dialogo
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                                                                  this,
                                                                  0);
            // Se è stato possibile collegare il frammento di dialogo di error
            if(dialog != null)
            {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                // Imposta il frammento di dialogo
                errorFragment.setDialog(dialog);
                errorFragment.show(getSupportFragmentManager(),
                                   "ERROR_DIALOG_TAG");
            }
            return false;
        }
    }

    public LatLng getLocation()
    {
        // If Play Services are unavailable, every call can show an error dialog, not only the
        // first. Before the client connects, or after it disconnects, there is no location.
        if(servicesConnected() && mLocationClient.isConnected())
        {
            Location location = mLocationClient.getLastLocation();
            if(location != null)
                return new LatLng(location.getLatitude(),
                                  location.getLongitude());
        }
        return null;
    }

    public float getLocationAccuracy()
    {
        if(servicesConnected() && mLocationClient.isConnected())
        {
            Location location = mLocationClient.getLastLocation();
            if(location != null)
                return location.getAccuracy();
        }
        // Float.MAX_VALUE means no fix, so any real accuracy compares as better.
        return Float.MAX_VALUE;
    }

    public void startUserLocationUpdates()
    {
        // The flag is set even when services are unavailable or the client is not connected
        // yet, so onConnected can start updates later.
        mUpdatesRequested = true;
        if(servicesConnected() && mLocationClient.isConnected())
        {
            startPeriodicUpdates();
        }
    }

    public void stopUserLocationUpdates()
    {
        mUpdatesRequested = false;
        // an unconnected client has no updates to remove
        if(servicesConnected() && mLocationClient.isConnected())
        {
            stopPeriodicUpdates();
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        Log.log("LOCATION SERVICE CONNECTED");
        if(mUpdatesRequested)
        {
            startPeriodicUpdates();
        }
    }

    @Override
    public void onDisconnected()
    {
        Log.log("LOCATION SERVICE DISCONNECTED");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.log("CONNECTION FAILED");
        /*
         * Controlla se è possibile risolvere un problema di connessione.
         * Google Play services può fornire un intent la cui azione verrà risolta
         * dall'utente, per esempio la richiesta di autorizzazioni o l'attivazione della localizzazione
         */
        if(connectionResult.hasResolution())
        {
            try
            {
                // Tentativo di risolvere l'errore
                connectionResult.startResolutionForResult(this,
                                                          1);
            }
            catch(IntentSender.SendIntentException e)
            {
                // Errore imprevisto
                e.printStackTrace();
            }
        }
        else
        {
            // Se c'è un errore stampa a video il frammento di dialogo (le richieste prese da Google Play)
            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        Log.log("LOCATION CHANGED");
    }

    private void startPeriodicUpdates()
    {
        mLocationClient.requestLocationUpdates(mLocationRequest,
                                               this);
        Log.log("START PERIODIC LOCATION UPDATE");
    }

    private void stopPeriodicUpdates()
    {
        mLocationClient.removeLocationUpdates(this);
        Log.log("STOP PERIODIC LOCATION UPDATE");
    }

    private void enableGPSIfPossible()
    {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            buildAlertMessageNoGps();
        }
    }

    protected void buildAlertMessageNoGps()
    {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Removing the existing dialog and adding the transaction to the back stack lets back
        // close this dialog.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if(prev != null)
        {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);

        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(YesNoDialogFragment.MessageType.GPS);
        yesNoDialogFragment.setCallback(new YesNoDialogFragment.Callback()
        {

            @Override
            public void onPositiveButtonClick()
            {
                session.setShowEnableGPSAlert(false);
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

            @Override
            public void onNegativeButtonClick()
            {
                session.setShowEnableGPSAlert(false);
            }
        });
        yesNoDialogFragment.setText(getResources().getString(R.string.gps_spento));
        yesNoDialogFragment.setPositiveButton(getResources().getString(R.string.ok));
        yesNoDialogFragment.setNegativeButton(getResources().getString(R.string.non_addesso));
        yesNoDialogFragment.show(fragmentTransaction,
                                 "dialog");
    }

    /**
     * Frammento di dialogo per l'errore di Google Play services.
     */
    public static class ErrorDialogFragment extends DialogFragment
    {
        /**
         * Not kept across re-creation; after a configuration change onCreateDialog returns null.
         */
        private Dialog mDialog = null;

        /**
         * Costruisce un'istanza di un oggetto dialogFragment
         */
        public ErrorDialogFragment() {}

        /**
         * Imposta il frammento di dialogo da visualizzare
         *
         * @param dialog: Il frammento di dialogo da mostrare
         */
        public void setDialog(Dialog dialog)
        {
            mDialog = dialog;
        }

        /*
         * Restituisce il dialogo impostato con setDialog
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return mDialog;
        }
    }

    private void showErrorDialog(int errorCode)
    {
        if(session.getShowGooglePlayServicesAlert())
        {
            // Prendi l'errore dialog da google play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                                                                       this,
                                                                       1);
            // Se Google Play services è in grado di mostrare l'error dialog
            if(errorDialog != null)
            {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getSupportFragmentManager(),
                                   "ERROR_DIALOG_TAG");
                // The flag is cleared only when a dialog was actually shown, so the error appears
                // at most once per session.
                session.setShowGooglePlayServicesAlert(false);
            }
        }
    }
}
