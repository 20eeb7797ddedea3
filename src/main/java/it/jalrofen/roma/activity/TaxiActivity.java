/*
 * Hosts the taxi booking screen: it shows a TaxiFragment in the container, and in landscape, when
 * the session has a connection, it also shows a map that gets the device location once the
 * location client connects or fails. The two taxi callbacks first check the session connection and
 * the network. They then route by stored SharedPreferences keys to registration, to a server check
 * of the user, or to the trip list. The server check runs an asynchronous JSON post whose callback
 * reads a confirmed flag and opens either the booking screen or the PIN entry screen. mNumFragment
 * counts screens pushed by changeFragment, and back() unwinds that count so the header returns to
 * the booking title at zero.
 */
package it.jalrofen.roma.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.HttpURLConnection;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.JsonPost;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.TaxiFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.gcm.GcmSettingsActivity;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import roboguice.inject.InjectView;

/**
 * Location callbacks come from LocationAwareFragmentActivity and are overridden below; both map
 * callbacks at the end do nothing here.
 */
public class TaxiActivity extends LocationAwareFragmentActivity 
implements NavigationDrawerFragment.NavigationDrawerCallbacks, TaxiFragment.TaxiCallback, OnlineMapFragment.MapCallbacks
{
    public static final String BASE_URL = "https://www.taxi-service.example/mobileapplication.php/json/execute?r=";
    public static final String OAUTH = "YOUR_OAUTH_TOKEN";
    
    /**
     * Header title, set to the booking title in onCreate, replaced by each pushed screen's title,
     * and restored when back() brings the count of pushed screens to zero.
     */
    @InjectView(R.id.activity_taxi_headerttext)
    private TextView mHeaderTextView;
    
    private IlJalrofenSession session = IlJalrofenSession.getInstance();
    private ActionBar mActionBar;
    private LatLng mCurrentLocation;
    private String mTelefono;
    private String mNome;
    private String mCognome;
    private String mJson;
    private OnlineMapFragment mMapFragment;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    /**
     * Tab index taken from the starting intent, default 0; it is reapplied to the navigation tab
     * on every resume and forwarded to each activity started from here.
     */
    private int mTabPosition;
    /**
     * Screens pushed by changeFragment and not yet popped; while above zero, both the home button
     * and the back key pop one screen through back() instead of leaving the activity.
     */
    private int mNumFragment;
    /**
     * Set to true in onCreate and not reassigned in this class, so the back arrow is shown and
     * back() does not unlock the drawer.
     */
    private boolean mEnableBack;
    private ProgressDialog mSpinnerProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_taxi);
        
        Intent intent = getIntent();
        // Without the extra, mTabPosition keeps its default of 0.
        if(intent != null && intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION")) 
        {
            mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
        }
        
        mEnableBack = true;
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_menu_rootlayout);
        if(mDrawerLayout != null) 
        {
            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);
            // The drawer stays locked closed, so the action bar icon acts as a back arrow rather
            // than opening a menu.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        
        LayoutInflater inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View customNav = inflator.inflate(R.layout.actionbar, null);
        // back to home
        ImageView backToHome = (ImageView) customNav.findViewById(R.id.action_bar_image);
        if(backToHome != null) 
        {
            backToHome.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(TaxiActivity.this, HomeActivity.class);
                    // With CLEAR_TOP, if HomeActivity is already in the task, the activities above
                    // it, this one included, are finished instead of a new copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        // MATCH_PARENT on both axes makes the custom view fill the whole action bar.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(customNav, params);
        if(mEnableBack) 
        {
            mActionBar.setIcon(R.drawable.arrow_back);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        Utility.centerAppIcon(customNav, this);
        
        mHeaderTextView.setText(R.string.prenota_taxi_prenota);
        
        // One spinner dialog is built here and reused by startProgressDialog and
        // stopProgressDialog; it cannot be cancelled by touch or back, so it stays up until the
        // user check returns.
        mSpinnerProgressDialog = new ProgressDialog(this);
        mSpinnerProgressDialog.setIndeterminate(false);
        mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
        mSpinnerProgressDialog.setCancelable(false);
        
        // Reads phone, name and surname from preferences; checkUser reads them again so that it
        // sends current values.
        loadData();
        
        // On recreation the fragment manager restores the TaxiFragment itself, so adding it again
        // would put two in the container.
        if (savedInstanceState == null) 
        {
            TaxiFragment taxiFragment = TaxiFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, taxiFragment).commit();
        }
        
        // Landscape; a recreation keeps the restored map
        if(getResources().getBoolean(R.bool.landscape) && session.getConnection())
        {
            // A restored map fragment is reused; a new one is created only when none is found.
            mMapFragment = (OnlineMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if(mMapFragment == null)
            {
                mMapFragment = OnlineMapFragment.newInstance(null, true);
                getSupportFragmentManager().beginTransaction().add(R.id.map, mMapFragment).commit();
            }
        }
        String page = getResources().getString(R.string.tracking_taxi);
        // tracking google analytics
        Utility.trackForGoogleAnalytics(this, page);
        // tracking shiny stat
        Utility.trackForShinyStat(this, page, page, page);
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        ((NavigationTabFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_tab)).setCurrentTab(mTabPosition);
    }

    @Override
    public void onStart() 
    {
        super.onStart();        
        // Checked on each start; a missing session connection or an offline network shows the
        // message with no action attached to OK.
        if(!session.getConnection() || !Utility.isNetworkOnline(this)) 
        {
            showDialog(getString(R.string.no_rete_taxi), null);
        }
    }
    
    @Override
    public void onConnected(Bundle connectionHint) 
    {
        super.onConnected(connectionHint);
        // getLocation can return null; then default coordinates are used locally and the session
        // keeps whatever location it already held.
        mCurrentLocation = getLocation();
        if(mCurrentLocation != null) 
        {
            IlJalrofenSession session = IlJalrofenSession.getInstance();
            session.setCurrentLocation(mCurrentLocation);
        } 
        else 
        {
            mCurrentLocation = Utility.getDefaultCoordinates();
        }
        // Landscape (the map exists only when a connection was available)
        if(getResources().getBoolean(R.bool.landscape) && mMapFragment != null) 
        {
            mMapFragment.setCurrentLocation(mCurrentLocation);
        }
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) 
    {
        super.onConnectionFailed(result);
        // A failed connection also falls back to the default coordinates, so the map always
        // receives some position.
        mCurrentLocation = Utility.getDefaultCoordinates();
        // Landscape
        if(getResources().getBoolean(R.bool.landscape) && mMapFragment != null)
        {
            mMapFragment.setCurrentLocation(mCurrentLocation);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.taxi, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean selected = true;
        int id = item.getItemId();
        switch(id) 
        {
            // Home pops a pushed screen first; with none pushed it acts as back while mEnableBack
            // is set, otherwise it falls through to the default handling.
            case android.R.id.home:
                if(mNumFragment != 0)
                {
                    back();
                    break;
                } 
                if(mEnableBack) 
                {                    
                    onBackPressed();
                    break;
                }
                // falls through to the default handling
            default:
                selected = super.onOptionsItemSelected(item);
                break;
        }
        return selected;
    }

    @Override
    public void onBackPressed() 
    {
        if(mNumFragment != 0) 
        {
            back();
        } 
        else 
        {
            super.onBackPressed();
        }
    }
    
    /*
     * Back to previous page
     */
    private void back() 
    {
        // The counter is lowered before the test, e.g. after two changeFragment calls the first
        // back leaves 1 and the header unchanged, and the second reaches 0 and restores the
        // booking title.
        mNumFragment--;
        if(mNumFragment == 0) 
        {
            if(!mEnableBack) 
            {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mActionBar.setIcon(R.drawable.menu_icon);
            }
            mHeaderTextView.setText(R.string.prenota_taxi_prenota);
        }
        // The superclass back pops the back-stack entry that changeFragment added, undoing the
        // fragment replacement.
        super.onBackPressed();
    }
    
    /*
     * Change current fragment (jump to another fragment)
     */
    private void changeFragment(final Fragment fragment, final String tagName, final int idString) 
    {
        // Posted to the UI thread so it can be called from a background callback; the count,
        // header, icon and transaction change together.
        runOnUiThread
        (
            new Runnable() 
            {
                public void run() 
                {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);                    
                    mNumFragment++;
                    mHeaderTextView.setText(idString);
                    mActionBar.setIcon(R.drawable.arrow_back);
                    // Adding to the back stack is what lets back() reverse this replacement
                    // through onBackPressed.
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(tagName).commit();
                }
            }
        );
    }
    
    /*
     * Load data
     */
    private void loadData() 
    {
        // Missing keys read as empty strings.
        SharedPreferences pref = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", MODE_PRIVATE);
        mTelefono = pref.getString("NUM_TEL", "");
        mNome = pref.getString("NOME", "");
        mCognome = pref.getString("COGNOME", "");
    }
    
    /*
     * Reset data (number, name, surname)
     */
    private void resetData() 
    {
        SharedPreferences pref = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("NUM_TEL");
        editor.remove("NOME");
        editor.remove("COGNOME");
        // After removal, loadData yields empty strings and onElencoViaggi's contains check fails
        // until the values are saved again.
        editor.commit();
    }
    
    /*
     * Start progress dialog
     */
    private void startProgressDialog() 
    {
        mSpinnerProgressDialog.setMessage(getResources().getString(R.string.attendere_prego));
        mSpinnerProgressDialog.show();
    }
    
    /*
     * Stop progress dialog
     */
    private void stopProgressDialog() 
    {
        mSpinnerProgressDialog.dismiss();
    }
    
    /*
     * Get registration id
     */
    private String getRegistrationId(Context context) 
    {
        // The registration is kept in a preferences file named after GcmSettingsActivity's simple
        // class name.
        SharedPreferences prefs = context.getSharedPreferences(GcmSettingsActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");
        if(registrationId != null && registrationId.length() == 0) 
        {
            return "";
        }
        // The default Integer.MIN_VALUE never equals a real version code or the fallback of -1, so
        // a missing stored version yields an empty id.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = -1;
        try 
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {}
        // An id saved under another app version is treated as absent, e.g. stored version 5 with
        // current version 6 returns an empty string.
        if(registeredVersion != currentVersion) 
        {
            return "";
        }
        return registrationId;
    }

    @Override
    public void onViaApp() 
    {
        if(session.getConnection() && Utility.isNetworkOnline(this)) 
        {
            SharedPreferences pref = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", MODE_PRIVATE);
            // Only the presence of the key matters, not its value; without it the user is sent to
            // registration.
            if(pref.contains("REGISTRAZIONE_TAXI")) 
            {
                checkUser();
            } 
            else 
            {
                Intent intent = new Intent(this, RegistrazioneActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                startActivity(intent);
            }
        } 
        else 
        {
            showDialog(getString(R.string.no_rete_taxi), null);
        }
    }

    @Override
    public void onElencoViaggi() 
    {
        if(session.getConnection() && Utility.isNetworkOnline(this)) 
        {
            SharedPreferences pref = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", MODE_PRIVATE);
            // All three keys are required; if any is missing, nothing happens and no message is
            // shown.
            if(pref.contains("NUM_TEL") && pref.contains("NOME") && pref.contains("COGNOME")) 
            {
                Intent intent = new Intent(this, ElencoViaggiActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                startActivity(intent);
            }
        } 
        else 
        {
            showDialog(getString(R.string.no_rete_taxi), null);
        }
    }

    private void checkUser() 
    {
        // The spinner is stopped inside the callback before the result is handled, so it closes on
        // success and on every error path alike.
        startProgressDialog();
        loadData();
        final String url = "https://www.city-guide.example/?sez=JSON&p=checkUser";
        // Name and surname are Uri-encoded; the replace then turns any spaces left in the phone
        // number or device id into %20.
        String param = "&nome=" + Uri.encode(mNome) + "&cognome=" + Uri.encode(mCognome) + "&telefono=" + mTelefono + "&device_id=" + Utility.getDeviceId(this);
        param = param.replace(" ", "%20");
        
        JsonPost jsonPost = new JsonPost(new JsonPost.JsonPostCallback() 
        {

            @Override
            public void run(JsonPost.HttpResponse response) 
            {
                stopProgressDialog();
                onCheckUserFinish(response);
            }
        }, url);
        // The parameter string is handed to JsonPost, which posts it to the URL given in its
        // constructor and reports the result through the callback above.
        jsonPost.execute(param);
    }

    private void onCheckUserFinish(JsonPost.HttpResponse response) 
    {
        // A null response is shown as the generic taxi error.
        if(response == null) 
        {
            showDownloadError();
        } 
        else 
        {
            try 
            {
                // Only HTTP 200 is parsed; any other status shows the generic error.
                if(response.getResponseCode() == HttpURLConnection.HTTP_OK) 
                {
                    String json = response.getResponse();
                    Gson gson = new GsonBuilder().create();
                    // If the JSON lacks a confirmed key the field stays false and the PIN screen
                    // opens; an empty body makes Gson return null, and the resulting exception
                    // reaches the catch below.
                    Confirmed confirmed = gson.fromJson(json, Confirmed.class);
                    if(confirmed.isConfirmed()) 
                    {
                        Intent intent = new Intent(this, PrenotaTaxiActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                        startActivity(intent);
                    } 
                    else 
                    {
                        Intent intent = new Intent(this, InserimentoPinActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                        startActivity(intent);
                    }
                } 
                else 
                {
                    showDownloadError();
                }
            }
            catch(Exception e) 
            {
                e.printStackTrace();
                showDownloadError();
            }
        }
    }
        
    private void showDownloadError() 
    {
        showDialog(getString(R.string.errore_taxi_generico), null);
    }
    
    /**
     * Builds a single-button dialog; the optional runnable runs before the dialog is dismissed,
     * and the negative button does nothing.
     */
    private void showDialog(final String msg, final Runnable runnable) 
    {
        final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
        dialog.setText(msg);
        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.setCallback(new YesNoDialogFragment.Callback() 
        {
            
            @Override
            public void onPositiveButtonClick() 
            {
                if(runnable != null) 
                {
                    runnable.run();
                }
                dialog.dismiss();
            }
            
            @Override
            public void onNegativeButtonClick() {}
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }
    
    /**
     * Gson target for the check response; the field name must match the JSON key confirmed for the
     * value to be read.
     */
    private static class Confirmed 
    {
        private boolean confirmed;

        public boolean isConfirmed() 
        {
            return confirmed;
        }

        public void setConfirmed(boolean confirmed) 
        {
            this.confirmed = confirmed;
        }
    }

    @Override
    public void onMapUpdate(LatLng newLocation)
    {
    }

    @Override
    public void onInfoWindowClick(Entity entity)
    {
    }
}
