/*
 * Drives the settings screen, opened through the tab bar's settings button by settingsFrom. home
 * builds the Home screen the app starts next, and dialogSays scans every shown dialog for a yes/no
 * text. The first test goes offline and back, runs the data update offered by StubServer through
 * its service, checks the date it records, then switches to English and back. The others check
 * that the update offer survives a recreate, that a running update is not offered again, and that
 * the chosen language survives an application restart.
 */
package it.jalrofen.roma.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import apphost.Host;
import apphost.Start;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.activity.SettingsActivity;
import it.jalrofen.roma.application.IlJalrofenApplication;
import it.jalrofen.roma.session.IlJalrofenSession;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(Activity activity, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// id is not found.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The settings button of the tab bar, and the screen it opens. */
	private static Activity settingsFrom(Activity screen) {
		screen.findViewById(R.id.navigation_tab_impostazioni).performClick();
		// The click only records the started intent, so the settings screen is built here from it.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Home, as the app opens it next. */
	private Activity home() {
		// Consumes the app's next recorded activity start; if none was recorded the result is null
		// and the next line fails.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	private static boolean dialogSays(String message) {
		// Checks every dialog ever shown, not only the latest, and skips dismissed ones and those
		// without the yes/no text view.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView text = (TextView) dialog.findViewById(R.id.yes_no_dialog_text);
			if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theSettingsGoOfflineUpdateTheDataAndSwitchToEnglishAndBack() throws Exception {
		Start.launcher();
		StubServer.start();
		Activity settings = settingsFrom(Robolectric.buildActivity(HomeActivity.class).setup().get());
		// Before any update the fixed date of the installed content is shown; after the update it
		// becomes today's date as dd/MM/yyyy.
		assertEquals("01/12/2014", text(settings, R.id.fragment_settings_lastupdatetext));

		// offline: Home warns that the data may be old
		settings.findViewById(R.id.fragment_setting_togglebutton).performClick();
		// Each toggle click flips the session connection flag: false after the first click, true
		// after the second.
		assertFalse(IlJalrofenSession.getInstance().getConnection());
		settings.findViewById(R.id.navigation_tab_home).performClick();
		Activity home = home();
		// Going Home offline raises the dati_vecchi dialog; dialogSays is used because other
		// dialogs may also have been shown.
		assertTrue(dialogSays(app.getString(R.string.dati_vecchi)));

		// online again, and the update the backend offers: data only
		settings = settingsFrom(home);
		settings.findViewById(R.id.fragment_setting_togglebutton).performClick();
		assertTrue(IlJalrofenSession.getInstance().getConnection());
		settings.findViewById(R.id.button_tmp).performClick();
		// The update check answers asynchronously, so the test polls until the offer dialog with
		// its data button is showing.
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_aggiornamento_dbbutton) != null, 30000));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_aggiornamento_dbbutton).performClick();
		// The click only records the service start; Start.startService runs it, and the test waits
		// until isUpdateInCorso turns false.
		Intent update = shadowOf(app).getNextStartedService();
		Start.startService(update);
		assertTrue(Host.runUntil(() -> !SettingsActivity.isUpdateInCorso(), 30000));
		// The old Home screen's tab bar still opens a fresh settings screen, which now reads the
		// new date.
		settings = settingsFrom(home);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(settings, R.id.fragment_settings_lastupdatetext));

		// English, and back to Italian: the app starts again from Home
		settings.findViewById(R.id.fragment_settings_engbutton).performClick();
		home = home();
		assertEquals("Settings", text(home, R.id.navigation_tab_impostazioni));
		settings = settingsFrom(home);
		assertEquals("Update the data", text(settings, R.id.button_tmp));
		settings.findViewById(R.id.fragment_settings_itabutton).performClick();
		assertEquals("Impostazioni", text(home(), R.id.navigation_tab_impostazioni));
	}

	/** Turned, the update offer shows again its sizes. */
	@Test
	public void theUpdateOfferOutlivesATurn() {
		Start.launcher();
		StubServer.start();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		controller.get().findViewById(R.id.button_tmp).performClick();
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_aggiornamento_dbbutton) != null, 30000));
		String offer = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_aggiornamento_dbbutton)).getText().toString();
		// recreate destroys and rebuilds the screen as a rotation does; the offer is found again
		// as the fragment tagged "update", with the same button text.
		controller.recreate();
		View dialog = controller.get().getSupportFragmentManager().findFragmentByTag("update").getView();
		assertEquals(offer, ((TextView) dialog.findViewById(R.id.dialog_aggiornamento_dbbutton)).getText().toString());
		// the user answers the offer after the turn: the update starts with what it offered
		dialog.findViewById(R.id.dialog_aggiornamento_dbbutton).performClick();
		Intent update = shadowOf(app).getNextStartedService();
		// The service intent carries the update response kept by the recreated dialog, not a new
		// check.
		assertNotNull(update.getSerializableExtra("it.jalrofen.roma.IlJalrofen.UPDATE_RESPONSE"));
	}

	@Test
	public void anUpdateAlreadyRunningIsNotAskedAgainAndTheLanguageOutlivesARestart() {
		// Marking an update as running before the screen is built makes the update button show a
		// toast instead of an offer dialog.
		IlJalrofenSession.getInstance().setAggiornamentoInCorso(true);
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.button_tmp).performClick();
		assertEquals(app.getString(R.string.settings_aggiornamento_in_corso), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		settings.findViewById(R.id.fragment_settings_engbutton).performClick();
		// a new start of the app, on an Italian device
		RuntimeEnvironment.setQualifiers("it");
		// Device resources are Italian again, so the English button text below can only come from
		// the choice saved before the restart.
		assertEquals("Impostazioni", app.getString(R.string.navigation_impostazioni));
		((IlJalrofenApplication) app).onCreate();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Update the data", text(settings, R.id.button_tmp));
	}
}
