/*
 * Drives pushes end to end under Robolectric. push turns key/value pairs into a delivery intent,
 * broadcasts it, runs the service the receiver started, and returns the notification that service
 * posted, or null if it posted none. tap follows the notification's saved intent from the splash
 * screen onward. The tests cover three cases: a place push that reaches the place through a Home
 * dialog, a key1 push that opens the trips list with its value, and the conditions under which
 * nothing is posted. Every push call shares the tray and clears it first.
 */
package it.jalrofen.roma.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import apphost.Host;
import apphost.Start;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.ElencoViaggiActivity;
import it.jalrofen.roma.activity.EntityActivity;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.activity.SettingsActivity;
import it.jalrofen.roma.activity.SplashScreenActivity;
import it.jalrofen.roma.gcm.GcmIntentService;
import it.jalrofen.roma.gcm.GcmSettingsActivity;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.session.IlJalrofenSession;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The notification manager whose posted notifications push reads back by NOTIFICATION_ID.
	 */
	private final NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A push as the platform delivers it: the broadcast to the app's receiver, then the service it starts. */
	private Notification push(String... extras) {
		// setPackage limits the broadcast to receivers of this app's package.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		// extras are read as key, value pairs, so the count must be even or extras[i + 1] throws
		// an index error; ("key1", "AB123") gives one extra.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// Clearing first means a null result can only mean this push posted nothing, not a
		// notification left by an earlier push.
		tray.cancelAll();
		app.sendBroadcast(intent);
		// The broadcast is delivered on the main looper, which must be idled before the receiver
		// has run and started the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records started services, so the service is built from the recorded
		// intent and handleIntent runs synchronously before the tray is read.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent().destroy();
		return shadowOf(tray).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	/** The user taps the notification: the screens it opens are followed until all is quiet. */
	private Activity tap(Notification notification) throws Exception {
		// The intent saved in the notification's pending intent, which is the screen a tap would
		// open.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
		// Returns the screen Start.follow ends on; the tests expect Home or the trips list
		// depending on the push.
		return Start.follow(intent, "cancel");
	}

	@Test
	public void aPushWithAPlaceLeadsFromTheTrayToThePlace() throws Exception {
		// the app has been used (content downloaded), then left
		Activity home = Start.follow(Start.launcher(), "db");
		// the start registered the device for pushes, for the taxi requests
		SharedPreferences gcm = app.getSharedPreferences(GcmSettingsActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// Waits until the start has stored a registration id and appVersion 1 in the preferences
		// named after GcmSettingsActivity; the assert fails if runUntil gives up.
		assertTrue(Host.runUntil(() -> gcm.getString("registration_id", "").length() > 0 && gcm.getInt("appVersion", 0) == 1, 5000));
		// With Home paused no screen is in front, so the push below is posted instead of being
		// held as in the third test.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

		Notification notification = push("message", "Concerto al Colosseo stasera", "scheda", "1");
		assertEquals("Concerto al Colosseo stasera", shadowOf(notification).getContentText());
		home = tap(notification);
		assertEquals(HomeActivity.class, home.getClass());
		// Home shows the message again in a yes/no dialog, and its positive button starts the
		// place screen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Concerto al Colosseo stasera", ((TextView) dialog.findViewById(R.id.yes_no_dialog_text)).getText().toString());
		dialog.findViewById(R.id.yes_no_dialog_positive_button).performClick();
		Intent place = shadowOf(home).getNextStartedActivity();
		assertEquals(EntityActivity.class.getName(), place.getComponent().getClassName());
		// The entity travels as a Serializable extra, and its id is the scheda value 1.
		assertEquals(1, ((Entity) place.getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY")).getId());
	}

	@Test
	public void aTaxiPushOpensTheTrips() throws Exception {
		// The returned intent is unused; only the call is needed before pushing.
		Start.launcher();
		// A push with key1 and no message: the text is the fixed taxi_notifica string, not the
		// value.
		Notification notification = push("key1", "AB123");
		assertEquals(app.getString(R.string.taxi_notifica), shadowOf(notification).getContentText());
		Activity front = tap(notification);
		assertEquals(ElencoViaggiActivity.class, front.getClass());
		// The key1 value reaches the trips screen as its "abs" extra.
		assertEquals("AB123", front.getIntent().getStringExtra("abs"));
	}

	@Test
	public void theTrayIsLeftAloneWhileAScreenIsInFrontOrAnUpdateRuns() {
		Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With a resumed screen in front, a message push is not posted and the session keeps its
		// message instead.
		assertNull(push("message", "Novità", "scheda", "1"));
		assertEquals("Novità", IlJalrofenSession.getInstance().getNotification().getMessage());
		// Taxi pushes are posted even with a screen in front.
		assertNotNull(push("key1", "AB123"));

		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		// No screen in front but an update marked as running: neither kind of push is posted.
		IlJalrofenSession.getInstance().setAggiornamentoInCorso(true);
		assertNull(push("message", "Novità", "scheda", "1"));
		assertNull(push("key1", "AB123"));
		IlJalrofenSession.getInstance().setAggiornamentoInCorso(false);
		// Once the flag is cleared and no screen is resumed, message pushes are posted again.
		assertNotNull(push("message", "Novità", "scheda", "1"));
	}
}
