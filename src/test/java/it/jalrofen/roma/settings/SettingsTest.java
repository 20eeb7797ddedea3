package it.jalrofen.roma.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apphost.Host;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.activity.SettingsActivity;
import it.jalrofen.roma.service.UpdateDBIntentService;
import it.jalrofen.roma.session.IlJalrofenSession;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Activity settingsFrom(Activity screen) {
		screen.findViewById(R.id.navigation_tab_impostazioni).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void scratch() throws Exception {
		long t=System.currentTimeMillis();
		apphost.Start.launcher();
		StubServer.start();
		System.out.println("T0 "+(System.currentTimeMillis()-t));
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		System.out.println("T1 "+(System.currentTimeMillis()-t));
		Activity settings = settingsFrom(home);
		System.out.println("last update: " + ((TextView) settings.findViewById(R.id.fragment_settings_lastupdatetext)).getText());
		settings.findViewById(R.id.button_tmp).performClick();
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println(((TextView) dialog.findViewById(R.id.dialog_aggiornamento_dbbutton)).getText());
		dialog.findViewById(R.id.dialog_aggiornamento_dbbutton).performClick();
		Intent service = shadowOf(app).getNextStartedService();
		System.out.println(service);
		assertTrue(SettingsActivity.isUpdateInCorso());
		settings.findViewById(R.id.button_tmp).performClick();
		System.out.println(ShadowToast.getTextOfLatestToast());
		Robolectric.buildIntentService(UpdateDBIntentService.class, service).create().handleIntent();
		assertTrue(Host.runUntil(() -> !SettingsActivity.isUpdateInCorso(), 20000));
		Intent h = shadowOf(app).getNextStartedActivity();
		System.out.println(h);
		Robolectric.buildActivity(HomeActivity.class, h).setup();
		System.out.println("HOME OK");

		((ToggleButton) settings.findViewById(R.id.fragment_setting_togglebutton)).performClick();
		assertFalse(IlJalrofenSession.getInstance().getConnection());

		settings.findViewById(R.id.fragment_settings_engbutton).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		System.out.println(next + " " + app.getString(R.string.txt_aggiorna_dati));
		Activity home2 = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		System.out.println(((TextView) home2.findViewById(R.id.navigation_tab_impostazioni)).getText());
		Activity settings2 = settingsFrom(home2);
		System.out.println(((TextView) settings2.findViewById(R.id.button_tmp)).getText() + " / " + ((TextView) settings2.findViewById(R.id.fragment_settings_lastupdatetext)).getText());
	}
}
