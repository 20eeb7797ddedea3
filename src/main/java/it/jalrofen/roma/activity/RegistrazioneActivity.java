/*
 * Registers the user with the taxi service. onCreate reads the tab, builds the custom action bar
 * and spinner, and adds RegistrazioneFragment on first creation. The fragment calls
 * onProseguiClick with its JSON, which is extended by getUrlWithInfo, has its spaces encoded and
 * is posted to the register endpoint. On success onProseguiFinish stores a shared-preferences flag
 * and replaces this screen with InserimentoPinActivity. On any failure it shows an error dialog
 * and leaves the form in place.
 */
package it.jalrofen.roma.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.http.HttpStatus;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.JsonPost;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.RegistrazioneFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.model.Taxi;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.utility.Utility;

import roboguice.inject.InjectView;

/**
 * Taxi sign-up: sends the user's data (the JSON RegistrazioneFragment builds), which makes the
 * service send a PIN by SMS, then goes on to the PIN screen.
 */
public class RegistrazioneActivity extends RoboActionBarActivity implements RegistrazioneFragment.RegistrazioneCallback
{
    /** Privacy notice of the taxi service, shown by the sign-up and the booking (with getUrlWithInfo). */
    public static final String PRIVACY_URL = "https://www.citta-taxi.example/?p=privacy";

    @InjectView(R.id.activity_registrazione_headerttext)
    private TextView mHeaderTextView;

    private ProgressDialog mSpinnerProgressDialog;
    /**
     * Stays 0 unless the intent carries TAB_POSITION; passed on to the screens opened from here.
     */
    private int mTabPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrazione);

        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION"))
        {
            mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.actionbar, null);
        ImageView actionBarImageView = (ImageView) view.findViewById(R.id.action_bar_image);
        if(actionBarImageView != null)
        {
            actionBarImageView.setOnClickListener(new View.OnClickListener()
            {
                // Tapping the logo returns to an existing HomeActivity, closing the screens above
                // it.
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(RegistrazioneActivity.this, HomeActivity.class);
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

        mHeaderTextView.setText(R.string.registrazione);

        // Back and outside touches cannot dismiss the spinner; only the post callback hides it.
        mSpinnerProgressDialog = new ProgressDialog(this);
        mSpinnerProgressDialog.setIndeterminate(false);
        mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
        mSpinnerProgressDialog.setCancelable(false);

        if(savedInstanceState == null)
        {
            // Only on first creation; after a recreation the fragment manager restores the form.
            getSupportFragmentManager().beginTransaction().add(R.id.container, RegistrazioneFragment.newInstance()).commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab)).setCurrentTab(mTabPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true shows the inflated registrazione menu.
        getMenuInflater().inflate(R.menu.registrazione, menu);
        return true;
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

    /**
     * The same request as InserimentoPinActivity's resend of the PIN.
     */
    @Override
    public void onProseguiClick(String json)
    {
        mSpinnerProgressDialog.setMessage(getResources().getString(R.string.attendere_prego));
        mSpinnerProgressDialog.show();

        // Each space becomes %20 and other characters pass unchanged; the endpoint string ends in
        // body= for this value.
        String body = Utility.getUrlWithInfo(this, json).replace(" ", "%20");
        new JsonPost(new JsonPost.JsonPostCallback()
        {
            @Override
            public void run(JsonPost.HttpResponse httpResponse)
            {
                mSpinnerProgressDialog.dismiss();
                onProseguiFinish(httpResponse);
            }
        }, "https://www.citta-taxi.example/?sez=JSON&p=register&body=").execute(body);
    }

    private void onProseguiFinish(JsonPost.HttpResponse httpResponse)
    {
        try
        {
            // Only HTTP 200 is parsed; a null response, another status, a false result or a parse
            // exception all end in the generic error dialog.
            if(httpResponse != null && httpResponse.getResponseCode() == HttpStatus.SC_OK)
            {
                Gson gson = new GsonBuilder().create();
                Taxi.RegistrazioneResponse response = gson.fromJson(httpResponse.getResponse(), Taxi.RegistrazioneResponse.class);
                if(response.isResult())
                {
                    // TaxiActivity asks checkUser, instead of opening this screen, once this is set
                    SharedPreferences.Editor editor = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", MODE_PRIVATE).edit();
                    editor.putBoolean("REGISTRAZIONE_TAXI", true);
                    // commit writes synchronously, so the flag is stored before the PIN screen
                    // starts.
                    editor.commit();

                    Intent intent = new Intent(this, InserimentoPinActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                    startActivity(intent);
                    // finish removes the sign-up, so back from the PIN screen does not return
                    // here.
                    finish();
                    return;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        showDialog(getString(R.string.errore_generico));
    }

    @Override
    public void onSaltaClick()
    {
        // Skipping only closes this screen and writes no flag.
        finish();
    }

    @Override
    public void onPrivacyClick()
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The privacy URL is extended by Utility.getUrlWithInfo and shown in the in-app web view,
        // with the tab position passed along.
        intent.putExtra("it.jalrofen.roma.IlJalrofen.WEB_VIEW_URL", Utility.getUrlWithInfo(this, PRIVACY_URL));
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
        startActivity(intent);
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
