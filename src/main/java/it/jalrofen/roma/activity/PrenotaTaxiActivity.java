/*
 * Books a taxi in two steps. onCreate reads the tab and an optional starting position, builds the
 * custom action bar and spinner, and puts the booking form in the container, with a map picker
 * beside it in landscape. The form reaches the activity through its callbacks. Departures come
 * from onConnected, from the in-layout picker or from LocationPickerActivity through
 * onActivityResult, and times come from the date-time dialog. onPrenotaClick stacks the summary,
 * and onConfermaPrenotaClick posts the order JSON. onConfermaPrenotaFinish then opens the trips
 * list on a positive answer or shows an error.
 */
package it.jalrofen.roma.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.HttpURLConnection;
import java.util.Calendar;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.JsonPost;
import it.jalrofen.roma.fragment.ConfermaPrenotaTaxiFragment;
import it.jalrofen.roma.fragment.DateTimePickerFragment;
import it.jalrofen.roma.fragment.LocationPickerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.PrenotaTaxiFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.model.Taxi;
import it.jalrofen.roma.utility.Utility;

import roboguice.inject.InjectView;

/**
 * Taxi booking: the departure (typed, picked on the map or the current position) and the time in
 * PrenotaTaxiFragment, a summary in ConfermaPrenotaTaxiFragment, then the order goes to the taxi
 * service; once it is accepted the trips list shows it.
 */
public class PrenotaTaxiActivity extends LocationAwareFragmentActivity implements PrenotaTaxiFragment.PrenotaTaxiCallback,
        ConfermaPrenotaTaxiFragment.ConfermaPrenotaTaxiCallback, LocationPickerFragment.LocationPickerCallback,
        DateTimePickerFragment.DateTimePickerCallback
{
    /**
     * Ties the launch in onScegliPosizione to its result in onActivityResult.
     */
    private static final int REQUEST_LOCATION_PICKER = 2;

    @InjectView(R.id.activity_prenota_taxi_headerttext)
    private TextView mHeaderTextView;

    /**
     * Every form callback goes through this reference, so after a recreation it is looked up again
     * by the "prenota" tag.
     */
    private PrenotaTaxiFragment mPrenotaTaxiFragment;
    /**
     * Added only in landscape; null otherwise, which enableLocationPicker checks.
     */
    private LocationPickerFragment mLocationPickerFragment;
    private ProgressDialog mSpinnerProgressDialog;
    /**
     * Tab from the TAB_POSITION extra, default 0; selected on each resume and passed on to every
     * screen opened here.
     */
    private int mTabPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prenota_taxi);

        // Null unless the caller passed a place; handed as is to PrenotaTaxiFragment.newInstance.
        Position position = null;
        Intent intent = getIntent();
        if(intent != null)
        {
            mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
            position = (Position) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.POSIZIONE");
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.actionbar, null);
        ImageView actionBarImageView = (ImageView) view.findViewById(R.id.action_bar_image);
        if(actionBarImageView != null)
        {
            // Tapping the logo returns to an existing HomeActivity, closing the screens above it.
            actionBarImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(PrenotaTaxiActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setIcon(R.drawable.arrow_back);
        Utility.centerAppIcon(view, this);

        mHeaderTextView.setText(R.string.prenota_taxi_prenota);

        // Back and outside touches cannot dismiss the spinner; only the post callback hides it.
        mSpinnerProgressDialog = new ProgressDialog(this);
        mSpinnerProgressDialog.setIndeterminate(false);
        mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
        mSpinnerProgressDialog.setCancelable(false);

        // Only on first creation are the fragments created; otherwise the fragment manager has
        // restored them.
        if(savedInstanceState == null)
        {
            mPrenotaTaxiFragment = PrenotaTaxiFragment.newInstance(position);
            getSupportFragmentManager().beginTransaction().add(R.id.container, mPrenotaTaxiFragment, "prenota").commit();
            // In landscape the map beside the form picks the departure
            if(getResources().getBoolean(R.bool.landscape))
            {
                mLocationPickerFragment = LocationPickerFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.map, mLocationPickerFragment).commit();
            }
        }
        else
        {
            // Restored instances: the form by its tag, the map picker by its container, null when
            // none is there.
            mPrenotaTaxiFragment = (PrenotaTaxiFragment) getSupportFragmentManager().findFragmentByTag("prenota");
            mLocationPickerFragment = (LocationPickerFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        }
    }

    @Override
    public void onResume()
    {
        // Selects the tab on every resume, not only on creation.
        super.onResume();
        ((NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab)).setCurrentTab(mTabPosition);
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        super.onConnected(bundle);
        LatLng location = getLocation();
        // The position fills the departure only while the form is shown
        if(location != null && mPrenotaTaxiFragment.getView() != null)
        {
            mPrenotaTaxiFragment.onPosition(location);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data from the picker launched here counts; a cancelled pick
        // leaves the departure unchanged.
        if(requestCode == REQUEST_LOCATION_PICKER && resultCode == Activity.RESULT_OK && data != null)
        {
            mPrenotaTaxiFragment.onLocationSelected((LatLng) data.getParcelableExtra(LocationPickerActivity.RESULT));
        }
    }

    @Override
    public void onPrivacyClick()
    {
        // The privacy URL is extended by Utility.getUrlWithInfo and shown in the in-app web view,
        // with the tab position passed along.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.WEB_VIEW_URL", Utility.getUrlWithInfo(this, RegistrazioneActivity.PRIVACY_URL));
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
        startActivity(intent);
    }

    /**
     * Other data means a new sign-up, so the user confirms first, as on the PIN screen.
     */
    @Override
    public void onModificaDatiUtente()
    {
        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(YesNoDialogFragment.MessageType.GENERICO);
        yesNoDialogFragment.setCallback(new YesNoDialogFragment.Callback()
        {
            @Override
            public void onPositiveButtonClick()
            {
                // On confirmation the sign-up screen opens and finish drops this booking screen,
                // so back does not return to it.
                Intent intent = new Intent(PrenotaTaxiActivity.this, RegistrazioneActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                startActivity(intent);
                finish();
            }

            @Override
            public void onNegativeButtonClick() {}
        });
        yesNoDialogFragment.setText(getString(R.string.registrazione_modifica));
        yesNoDialogFragment.setPositiveButton(getString(R.string.registrazione_modifica_continua));
        yesNoDialogFragment.setNegativeButton(getString(R.string.registrazione_modifica_annulla));
        yesNoDialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onScegliPosizione()
    {
        // The picked LatLng comes back as a Parcelable extra under LocationPickerActivity.RESULT.
        Intent intent = new Intent(this, LocationPickerActivity.class);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
        startActivityForResult(intent, REQUEST_LOCATION_PICKER);
    }

    @Override
    public void onScegliOrario()
    {
        // Not cancellable, so back or an outside touch does not close the picker; the time returns
        // in onTimeSet.
        DialogFragment newFragment = new DateTimePickerFragment();
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), DateTimePickerFragment.class.getName());
    }

    @Override
    public void onTimeSet(int year, int month, int dayOfMonth, int hourOfDay, int minute)
    {
        mPrenotaTaxiFragment.onTimeSet(year, month, dayOfMonth, hourOfDay, minute);
    }

    @Override
    public void onLocationSelected(LatLng latLng)
    {
        // The in-layout map picker feeds the form the same way as the result of
        // LocationPickerActivity.
        mPrenotaTaxiFragment.onLocationSelected(latLng);
    }

    @Override
    public void enableLocationPicker(boolean b)
    {
        // Without a map picker the form's request does nothing.
        if(mLocationPickerFragment != null) mLocationPickerFragment.enableLocationPicker(b);
    }

    @Override
    public void onPrenotaClick(String indirizzoPartenza, String indirizzoArrivo, Calendar calendar, String telefono, String json)
    {
        // back returns to the form
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                ConfermaPrenotaTaxiFragment.newInstance(indirizzoPartenza, indirizzoArrivo, calendar, telefono, json)).addToBackStack("conferma").commit();
    }

    /**
     * Sends the order (the JSON PrenotaTaxiFragment built) to the taxi service.
     */
    @Override
    public void onConfermaPrenotaClick(String partenza, String destinazione, Calendar calendar, String json)
    {
        // Offline, the order is not sent and no spinner is shown.
        if(!session.getConnection() || !Utility.isNetworkOnline(this))
        {
            showDialog(getString(R.string.no_rete_taxi));
            return;
        }
        mSpinnerProgressDialog.setMessage(getResources().getString(R.string.attendere_prego));
        mSpinnerProgressDialog.show();
        // The callback hides the spinner before handling the answer, whatever the answer is.
        new JsonPost(new JsonPost.JsonPostCallback()
        {
            @Override
            public void run(JsonPost.HttpResponse httpResponse)
            {
                mSpinnerProgressDialog.dismiss();
                onConfermaPrenotaFinish(httpResponse);
            }
        }, TaxiActivity.BASE_URL).execute(json);
    }

    /**
     * Like the taxi service's other answers, only a body starting with {"esito" is read.
     */
    private void onConfermaPrenotaFinish(JsonPost.HttpResponse httpResponse)
    {
        try
        {
            // A null response, a status other than 200, another body, a false esito or a parse
            // exception all fall through to the taxi error dialog.
            if(httpResponse != null && httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK &&
               httpResponse.getResponse().startsWith("{\"esito\""))
            {
                Gson gson = new GsonBuilder().create();
                Taxi.Response response = gson.fromJson(httpResponse.getResponse(), Taxi.Response.class);
                if(response.isEsito())
                {
                    // Accepted: the trips list opens with CLEAR_TOP and this screen finishes, so
                    // back does not lead to the sent booking.
                    Intent intent = new Intent(this, ElencoViaggiActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        showDialog(getString(R.string.errore_taxi_generico));
    }

    private void showDialog(String msg)
    {
        // One-button dialog that only closes itself on OK.
        final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
        dialog.setText(msg);
        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.setCallback(new YesNoDialogFragment.Callback()
        {
            @Override
            public void onPositiveButtonClick()
            {
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClick() {}
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }
}
