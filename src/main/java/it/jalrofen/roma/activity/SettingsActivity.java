/*
 * Settings screen: it checks the backend for a content update, toggles online use and switches the
 * language, keeping all three in the IlJalrofenSession singleton. The database button runs
 * SplashScreenActivity.checkUpdate with this activity as callback. Its answer ends either in a
 * toast or in an UpdateDialogFragment tagged "update", whose two buttons dismiss it and hand the
 * stored response to SplashScreenActivity.startUpdate. mUpdateResponse and mUpdateDialogFragment
 * hold that pending offer between the callback and the button press, and are rebuilt from the
 * dialog after the activity is recreated.
 */
package it.jalrofen.roma.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.DownloadJsonAsyncTask;
import it.jalrofen.roma.fragment.SettingsFragment;
import it.jalrofen.roma.fragment.UpdateDialogFragment;
import it.jalrofen.roma.model.UpdateResponse;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.util.List;
import java.util.Locale;

/**
 * Impostazioni: aggiornamento dei dati, connessione online/offline, lingua (IT/EN), data
 * dell'ultimo aggiornamento.
 */
public class SettingsActivity extends RoboActionBarActivity implements SettingsFragment.SettingsCallbacks,
		UpdateDialogFragment.UpdateDialogCallbacks, DownloadJsonAsyncTask.DownloadAsyncTaskCallbacks<UpdateResponse> {

	private IlJalrofenSession mSession = IlJalrofenSession.getInstance();
	/**
	 * Response of the last check that found an update, handed unchanged to startUpdate by both
	 * dialog buttons.
	 */
	private UpdateResponse mUpdateResponse;
	private UpdateDialogFragment mUpdateDialogFragment;

	/**
	 * True mentre UpdateDBIntentService scarica i dati (flag in sessione).
	 */
	public static boolean isUpdateInCorso() {
		return IlJalrofenSession.getInstance().isAggiornamentoInCorso();
	}

	/**
	 * Imposta la lingua della sessione come locale dell'app, cosi' le stringhe seguono la scelta.
	 */
	public static void applyLanguage(Context context) {
		// Anything but "EN", null included, gives Italian: "EN" yields Locale.ENGLISH, while "IT"
		// yields Locale.ITALIAN.
		Locale locale = "EN".equals(IlJalrofenSession.getInstance().getLanguage()) ? Locale.ENGLISH : Locale.ITALIAN;
		Locale.setDefault(locale);
		// The application's resources are changed, not only this activity's, so strings loaded
		// later in other screens follow the new locale as well.
		Resources resources = context.getApplicationContext().getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		final View actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setIcon(R.drawable.arrow_back);
		// No up arrow is drawn, yet the home button stays enabled, so tapping the arrow_back icon
		// still reaches onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		Utility.centerAppIcon(actionBarView, this);

		// Only on first creation: after recreation the fragment manager restores SettingsFragment
		// itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.activity_settings_container, SettingsFragment.newInstance()).commit();
		} else {
			// dopo una rotazione l'offerta di aggiornamento torna: la risposta e' nel dialog
			mUpdateDialogFragment = (UpdateDialogFragment) getSupportFragmentManager().findFragmentByTag("update");
			if (mUpdateDialogFragment != null)
				mUpdateResponse = (UpdateResponse) mUpdateDialogFragment.getArguments().getSerializable("updateResponse");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDatabaseButtonClick() {
		// While a download runs, no second check or update is started.
		if (isUpdateInCorso()) {
			Toast.makeText(this, R.string.settings_aggiornamento_in_corso, Toast.LENGTH_SHORT).show();
			return;
		}
		SplashScreenActivity.checkUpdate(this, this);
	}

	@Override
	public void onDownloadAsyncTaskSuccess(UpdateResponse updateResponse) {
		// Null is how checkUpdate reports a failed request.
		if (updateResponse == null) {
			Toast.makeText(this, R.string.errore_generico, Toast.LENGTH_SHORT).show();
		} else if (!updateResponse.isUpdate()) {
			Toast.makeText(this, R.string.settings_dati_aggiornati, Toast.LENGTH_SHORT).show();
		} else {
			// Kept for onDatabasePhotoButtonClick and onDatabaseOnlyButtonClick; the "update" tag
			// is what onCreate searches for after recreation.
			mUpdateResponse = updateResponse;
			mUpdateDialogFragment = UpdateDialogFragment.newInstance(updateResponse);
			mUpdateDialogFragment.show(getSupportFragmentManager(), "update");
		}
	}

	@Override
	public void onDatabasePhotoButtonClick() {
		mUpdateDialogFragment.dismiss();
		// true asks the service for the database and the photos; unlike the splash screen, the
		// user stays on this screen afterwards.
		SplashScreenActivity.startUpdate(this, mUpdateResponse, true);
	}

	@Override
	public void onDatabaseOnlyButtonClick() {
		mUpdateDialogFragment.dismiss();
		SplashScreenActivity.startUpdate(this, mUpdateResponse, false);
	}

	@Override
	public void onConnectionButtonChange(boolean isChecked, CompoundButton buttonView) {
		// The splash screen reads this flag to decide whether to check for updates at launch.
		mSession.setConnection(isChecked);
	}

	/**
	 * La nuova lingua vale per tutta l'app: le schermate ripartono dalla home.
	 */
	@Override
	public void onLanguageChange(String language, List<RadioButton> radioButtonList, RadioButton selectedRadioButton) {
		// Picking the current language again restarts nothing.
		if (language.equals(mSession.getLanguage())) {
			return;
		}
		mSession.setLanguage(language);
		applyLanguage(this);
		Intent intent = new Intent(this, HomeActivity.class);
		// NEW_TASK with CLEAR_TASK drops every open screen, so none of them keeps text in the old
		// language.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
