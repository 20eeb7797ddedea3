/*
 * Runs the PIN confirmation step of a registration. It reads the name, surname, phone number and a
 * stored JSON text from shared preferences, shows the PIN fragment, and posts either a PIN check
 * or a resend request through JsonPost. Each request shows a spinner the user cannot cancel; the
 * callback dismisses it before Gson parses the reply and the result is shown in an OK dialog. A
 * valid PIN moves on to PrenotaTaxiActivity, and editing the data goes back to
 * RegistrazioneActivity; both carry the tab position from the starting intent. The position comes
 * from the parent's location client, or default coordinates, and is passed to a map that exists
 * only in landscape with a connection.
 */
package it.jalrofen.roma.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.http.HttpStatus;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.JsonPost;
import it.jalrofen.roma.fragment.InserimentoPinFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.Taxi;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import roboguice.inject.InjectView;

/**
 * The two map callbacks are implemented empty; the drawer and PIN fragment callbacks drive the
 * screen.
 */
public class InserimentoPinActivity extends LocationAwareFragmentActivity implements
                                                                        NavigationDrawerFragment.NavigationDrawerCallbacks,
                                                                        OnlineMapFragment.MapCallbacks,
                                                                        InserimentoPinFragment.InserimentoPinCallback
{

    private DrawerLayout mDrawerLayout;

    /**
     * Registration data filled by loadData; each field is the empty string when its preference key
     * is missing.
     */
    private String mTelefono;
    private String mNome;
    private String mCognome;
    /**
     * Stored text posted, with the request info added, each time a PIN resend is asked for.
     */
    private String mJson;
    /**
     * Tab index from the starting intent, 0 when absent; it is reselected on every resume and
     * passed to the next activity.
     */
    private int mTabPosition;
    /**
     * Fragments pushed by changeFragment and not yet popped; while above zero, Back and the home
     * button pop one instead of leaving.
     */
    private int mNumFragment;
    /**
     * Last known position, or the default coordinates when the client has none.
     */
    private LatLng mCurrentLocation;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Built once and reused for every request; since the user cannot cancel it, only a request
     * callback or onDestroy dismisses it.
     */
    private ProgressDialog mSpinnerProgressDialog;
    /**
     * Stays null unless the device is in landscape and the session reports a connection.
     */
    private OnlineMapFragment mMapFragment;
    private ActionBar mActionBar;

    /**
     * Header title, switched between the registration title and the title of whichever fragment is
     * on top.
     */
    @InjectView(R.id.activity_inserimento_pin_headerttext)
    private TextView mHeaderTextView;

    private IlJalrofenSession session = IlJalrofenSession.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inserimento_pin);

        Intent intent = getIntent();

        if(intent != null)
        {
            // Without the extra, mTabPosition keeps its default of 0.
            if(intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION"))
                mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION",
                                                  0);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);
        // The drawer exists only in layouts that include it; when present it is set up but locked
        // closed, so the user cannot swipe it open here.
        if(mDrawerLayout != null)
        {
            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById
                                                                                                     (R.id.navigation_drawer_fragment);
            // Set up the drawer.
            mNavigationDrawerFragment.setUp
                                             (R.id.navigation_drawer_fragment, mDrawerLayout);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it is later installed as the action bar's custom view, filling
        // its width and height.
        View view = inflater.inflate(R.layout.actionbar,
                                     null);

        ImageView actionBarImageView = (ImageView) view.findViewById(R.id.action_bar_image);
        if(actionBarImageView != null)
        {
            actionBarImageView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // CLEAR_TOP finishes the activities above an existing HomeActivity in the
                    // task, this one included, so the logo returns home rather than stacking a new
                    // copy.
                    Intent intent = new Intent(InserimentoPinActivity.this,
                                               HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    InserimentoPinActivity.this.startActivity(intent);
                }
            });
        }

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                                                                         ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(view,
                                 layoutParams);
        mActionBar.setIcon(R.drawable.arrow_back);

        Utility.centerAppIcon(view,
                              this);

        mHeaderTextView.setText(R.string.registrazione);

        // The message is set on each show, because the same dialog object serves both requests.
        mSpinnerProgressDialog = new ProgressDialog(this);
        mSpinnerProgressDialog.setIndeterminate(false);
        mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
        mSpinnerProgressDialog.setCancelable(false);

        // Must run before the fragment below is created, since the fragment receives mTelefono.
        loadData();

        // On recreation the fragment manager restores the PIN fragment itself, so adding it again
        // would stack a second copy.
        if(savedInstanceState == null)
        {
            InserimentoPinFragment inserimentoPinFragment = InserimentoPinFragment.newInstance(mTelefono);
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                                                               inserimentoPinFragment).commit();

        }


        //Support mappa solo in landscape
        if(getResources().getBoolean(R.bool.landscape) &&
           session.getConnection())
        {
            // The map is added only in landscape with a connection; everywhere else mMapFragment
            // stays null, which the location callbacks check. A recreation keeps the restored one.
            mMapFragment = (OnlineMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if(mMapFragment == null)
            {
                mMapFragment = OnlineMapFragment.newInstance(null, true);
                getSupportFragmentManager().beginTransaction().add(R.id.map, mMapFragment).commit();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // a request still running leaves no spinner behind
        stopProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        NavigationTabFragment navigationTabFragment = (NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab);
        // Needs the layout to hold the tab fragment at R.id.navigation_tab; the tab is reselected
        // on every resume, so it survives returning from other screens.
        navigationTabFragment.setCurrentTab(mTabPosition);
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // The parent starts periodic updates here if they were requested; the position read next
        // is the client's last known one.
        super.onConnected(bundle);
        mCurrentLocation = getLocation();

        // Only a real fix is saved in the session; the default coordinates stay local to this
        // activity.
        if(mCurrentLocation != null)
        {
            //Salvataggio in session
            IlJalrofenSession session = IlJalrofenSession.getInstance();
            session.setCurrentLocation(mCurrentLocation);
        }
        else
        {
            mCurrentLocation = Utility.getDefaultCoordinates();
        }

        // La mappa esiste solo in landscape e con connessione
        if(getResources().getBoolean(R.bool.landscape) && mMapFragment != null)
        {
            mMapFragment.setCurrentLocation(mCurrentLocation);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        super.onConnectionFailed(connectionResult);

        // With no connected client there is no last location, so the defaults are used and the
        // session is left as it was.
        mCurrentLocation = Utility.getDefaultCoordinates();

        if(getResources().getBoolean(R.bool.landscape) && mMapFragment != null)
        {
            mMapFragment.setCurrentLocation(mCurrentLocation);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.registrazione,
                                  menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();
        switch(id)
        {
            case android.R.id.home:
                // With mNumFragment at 0, onBackPressed falls through to the default Back, which
                // leaves the activity.
                if(mNumFragment != 0)
                    back();
                else
                    onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // While fragments are pushed, Back pops one and restores the title; otherwise the default
        // behaviour leaves the activity.
        if(mNumFragment != 0)
            back();
        else
            super.onBackPressed();
    }

    /**
     * Pops the top transaction through the default Back and puts the registration title back; the
     * counter must fall in step with that pop. Example: after two changeFragment calls the count
     * is 2, two Backs bring it to 0, and a third Back leaves the screen.
     */
    private void back()
    {
        mHeaderTextView.setText(R.string.registrazione);
        mNumFragment--;
        super.onBackPressed();
    }

    /**
     * This screen does not react to map updates or info window clicks.
     */
    @Override
    public void onMapUpdate(LatLng point)
    {
    }

    @Override
    public void onInfoWindowClick(Entity object)
    {
    }

    /**
     * Replaces the container's content with fragment, titles the header with idString and records
     * the transaction under tagName, so back() can undo it. Posted to the UI thread so a network
     * callback can call it; the counter is raised in the same runnable as the commit, keeping the
     * two in step.
     */
    private void changeFragment(final Fragment fragment,
                                final String tagName,
                                final int idString)
    {

        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {

                mNumFragment++;
                mHeaderTextView.setText(idString);
                getSupportFragmentManager().beginTransaction().replace(R.id.container,
                                                                       fragment).addToBackStack(tagName).commit();
            }
        });

    }

    private void closeKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the view that currently has focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                    0);
    }

    private void loadData()
    {
        // The same preferences file the parent uses for its location updates flag.
        SharedPreferences prefs = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES",
                                                       MODE_PRIVATE);

        mTelefono = prefs.getString("NUM_TEL",
                                    "");
        mNome = prefs.getString("NOME",
                                "");
        mCognome = prefs.getString("COGNOME",
                                   "");
        mJson = prefs.getString("JSON",
                                "");
    }

    /**
     * Removes the phone number, name and surname but keeps the stored JSON; commit writes
     * synchronously.
     */
    private void resetData()
    {
        SharedPreferences prefs = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES",
                                                       MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("NUM_TEL");
        editor.remove("NOME");
        editor.remove("COGNOME");
        editor.commit();
    }

    private void startProgressDialog()
    {
        mSpinnerProgressDialog.setMessage(getResources().getString(R.string.attendere_prego));
        mSpinnerProgressDialog.show();
    }

    private void stopProgressDialog()
    {
        // Dismissing a dialog that is not showing has no effect, so onDestroy can call this
        // whether or not a request is running.
        mSpinnerProgressDialog.dismiss();
    }

    @Override
    public void onConfermaPin(String pin)
    {
        // The spinner stays up until the post's callback runs, whatever the outcome.
        startProgressDialog();
        closeKeyboard();

        // Form-style parameters starting with "&", the names encoded; getUrlWithInfo adds the
        // shared request info, then spaces are turned into %20.
        String url = "&nome=" +
                     Uri.encode(mNome) +
                     "&cognome=" +
                     Uri.encode(mCognome) +
                     "&telefono=" +
                     mTelefono +
                     "&pin=" +
                     pin +
                     "&device_id=" +
                     Utility.getDeviceId(this);

        // Only the names pass through Uri.encode; the phone number and PIN go in as typed.
        // Example: a nome of "Anna Maria" is already Anna%20Maria here, so the replace below only
        // affects spaces in the other parts.
        url = Utility.getUrlWithInfo(this,
                                     url);

        //Sostituisce gli spazi con %20
        url = url.replace(" ",
                          "%20");

        // The callback stops the spinner first, then handles either a null response or the status
        // and body received.
        JsonPost jsonPost = new JsonPost(new JsonPost.JsonPostCallback()
        {

            @Override
            public void run(JsonPost.HttpResponse httpResponse)
            {
                stopProgressDialog();
                onConfermaPinFinish(httpResponse);
            }
        },
                                         "https://www.citta-taxi.example/?sez=JSON&p=checkPin");
        jsonPost.execute(url);
    }

    /**
     * No response, a non-200 status or any exception while parsing gives the generic error. A 200
     * reply with valid true completes registration; any other 200 reply reports the PIN as
     * invalid.
     */
    private void onConfermaPinFinish(JsonPost.HttpResponse httpResponse)
    {
        if(httpResponse == null)
        {
            showDownloadError();
        }
        else
        {
            try
            {
                if(httpResponse.getResponseCode() == HttpStatus.SC_OK)
                {
                    String json = httpResponse.getResponse();
                    Gson gson = new GsonBuilder().create();
                    // Gson fills valid from a JSON field of that name, and a reply without it
                    // leaves false. A null or empty body makes fromJson return null, so isValid
                    // throws and the catch shows the generic error.
                    Valid response = gson.fromJson(json,
                                                   Valid.class);

                    if(response.isValid())
                    {
                        showDialog(getString(R.string.registrazione_completata),
                                   new Runnable()
                                   {

                                       @Override
                                       public void run()
                                       {
                                           // Opens booking with the tab position; finish removes
                                           // this screen, so Back does not return to the PIN.
                                           Intent intent = new Intent(InserimentoPinActivity.this,
                                                                      PrenotaTaxiActivity.class);
                                           intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                           intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION",
                                                           mTabPosition);
                                           startActivity(intent);
                                           finish();
                                       }
                                   });

                    }
                    else
                    {
                        // No action is attached, so the user stays on the PIN screen and can try
                        // again.
                        showDialog(getString(R.string.inserimento_pin_non_valido),
                                   null);

                    }
                }
                else
                    showDownloadError();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                showDownloadError();
            }


        }
    }

    /**
     * Confirming reopens RegistrazioneActivity with the same tab position and finishes this
     * screen; cancelling only closes the dialog.
     */
    @Override
    public void onModificaDatiUtente()
    {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if(prev != null)
        {
            fragmentTransaction.remove(prev);
        }

        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(YesNoDialogFragment.MessageType.GENERICO);
        yesNoDialogFragment.setCallback(new YesNoDialogFragment.Callback()
        {

            @Override
            public void onPositiveButtonClick()
            {
                Intent intent = new Intent(InserimentoPinActivity.this,
                                           RegistrazioneActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION",
                                mTabPosition);
                startActivity(intent);
                finish();
            }

            @Override
            public void onNegativeButtonClick() {}
        });
        yesNoDialogFragment.setText(getString(R.string.registrazione_modifica));
        yesNoDialogFragment.setPositiveButton(getString(R.string.registrazione_modifica_continua));
        yesNoDialogFragment.setNegativeButton(getString(R.string.registrazione_modifica_annulla));
        yesNoDialogFragment.show(fragmentTransaction,
                                 "dialog");

    }

    /**
     * Repeats the registration post with the stored text, so the server sends a new PIN.
     */
    @Override
    public void onReinviaPin()
    {
        startProgressDialog();

        // The info is added to a copy, so each resend sends the stored text with it once.
        String json = Utility.getUrlWithInfo(this,
                                             mJson);

        //Sostituisce gli spazi con %20
        json = json.replace(" ",
                            "%20");

        JsonPost jsonPost = new JsonPost(new JsonPost.JsonPostCallback()
        {

            @Override
            public void run(JsonPost.HttpResponse httpResponse)
            {
                stopProgressDialog();
                onReinviaPinFinish(httpResponse);
            }
        },
                                         "https://www.citta-taxi.example/?sez=JSON&p=register&body=");
        // The text is sent as the parameter to the fixed register address given above.
        jsonPost.execute(json);

    }

    /**
     * Only a 200 reply whose result is true confirms the resend; a false result gets the same
     * generic error as a network failure.
     */
    private void onReinviaPinFinish(JsonPost.HttpResponse httpResponse)
    {
        if(httpResponse == null)
        {
            showDownloadError();
        }
        else
        {
            try
            {
                if(httpResponse.getResponseCode() == HttpStatus.SC_OK)
                {
                    String json = httpResponse.getResponse();
                    Gson gson = new GsonBuilder().create();
                    Taxi.RegistrazioneResponse response = gson.fromJson(json,
                                                                        Taxi.RegistrazioneResponse.class);
                    if(response.isResult())
                    {
                        showDialog(getString(R.string.inserimento_pin_inviato),
                                   null);
                    }
                    else
                    {
                        showDownloadError();
                    }
                }
                else
                    showDownloadError();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                showDownloadError();
            }
        }
    }

    /**
     * One message covers every failure: no response, a bad status, an unparsable body or a
     * rejected resend.
     */
    private void showDownloadError()
    {
        showDialog(getString(R.string.errore_generico),
                   null);
    }

    /**
     * Shows a single OK dialog under the tag "dialog". On OK the runnable, if any, runs before
     * dismiss, so a runnable that starts another activity and finishes this one still has its
     * dialog dismissed. No earlier dialog with that tag is removed first.
     */
    private void showDialog(String msg,
                            final Runnable runnable)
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
                    runnable.run();
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClick() {}
        });

        dialog.show(getSupportFragmentManager(),
                    "dialog");
    }

    /**
     * Gson target for the checkPin reply: only its boolean valid is read, and it defaults to
     * false. The no-argument constructor lets Gson create it.
     */
    private static class Valid
    {
        private boolean valid;

        public Valid() {}

        public boolean isValid()
        {
            return valid;
        }

        /**
         * Gson writes the field directly by reflection, not through this setter.
         */
        @SuppressWarnings("unused")
        public void setValid(boolean valid)
        {
            this.valid = valid;
        }
    }

}
