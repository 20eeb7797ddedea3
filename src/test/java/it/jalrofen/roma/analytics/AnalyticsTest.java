/*
 * Robolectric tests of screen tracking through ShinyStat and Google Analytics. ShinyStat hits
 * reach a stub server and are filtered by this run's session, while offline ones are read back
 * from ShinyStat's local queue table through DbHelper. The tests check that each screen sends one
 * view under its name to both trackers, that a GUID passed to start is kept, and that views
 * recorded offline stay queued until the next view made online sends them.
 */
package it.jalrofen.roma.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import apphost.Host;
import apphost.Start;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.application.IlJalrofenApplication;
import it.jalrofen.roma.utility.Utility;
import it.shiny.appAnalytics.AppAnalytics;
import it.shiny.appAnalytics.DbHelper;
import stubserver.ShinyStatHandler;
import stubserver.StubServer;

/**
 * The "it" qualifier runs the app with Italian resources for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class AnalyticsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ConnectivityManager connectivity;
	private NetworkInfo wifi;

	@Before
	public void setUp() {
		Start.launcher();
		StubServer.start();
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network active at start is kept so the offline test can restore it later.
		wifi = connectivity.getActiveNetworkInfo();
		// a new install: ShinyStat's database is new, so the process starts the engine again
		ReflectionHelpers.setStaticField(Utility.class, "shinyStatStarted", false);
	}

	/**
	 * Clicks the tab, takes the Intent it started and builds that activity through its whole
	 * setup, so its onResume tracking runs as it would on a device.
	 */
	private Activity tab(Activity from, int tabId) throws Exception {
		from.findViewById(tabId).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	/** The names of the views ShinyStat's server got in this run's session, sorted. */
	private List<String> viewsSent() {
		// Only hits carrying this run's session id count, so hits left over from other tests are
		// ignored.
		String session = AppAnalytics.getSessionID(app);
		List<String> views = new ArrayList<String>();
		for (Map<String, String> hit : ShinyStatHandler.hits("002")) {
			if (session.equals(hit.get("SESSION"))) {
				views.add(hit.get("VIEW"));
			}
		}
		Collections.sort(views);
		return views;
	}

	/** The names of the views waiting in ShinyStat's queue, sorted. */
	private List<String> viewsQueued() {
		List<String> views = new ArrayList<String>();
		for (String url : new DbHelper(app).getWebData().values()) {
			// Each queued entry is a hit url, and its VIEW query parameter is the view's name.
			views.add(Uri.parse(url).getQueryParameter("VIEW"));
		}
		Collections.sort(views);
		return views;
	}

	private boolean sent(String... views) {
		List<String> expected = new ArrayList<String>(Arrays.asList(views));
		Collections.sort(expected);
		// Both lists are sorted because hits may reach the server in any order; the check is
		// polled for up to 20000 ms and must match exactly, so a duplicate or missing view fails
		// it.
		return Host.runUntil(() -> viewsSent().equals(expected), 20000);
	}

	@Test
	public void everyScreenSendsOneViewWithItsName() throws Exception {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Activity transport = tab(home, R.id.navigation_tab_trasporti);
		tab(transport, R.id.navigation_tab_eventi);

		// The message shows what the server did get if the wait times out.
		assertTrue(viewsSent().toString(), sent("Home", "Trasporti", "Calendario"));
		List<String> screens = new ArrayList<String>();
		for (Map<String, String> hit : ((IlJalrofenApplication) app).getTracker(IlJalrofenApplication.TrackerName.APP_TRACKER).getHits()) {
			screens.add(hit.get(Tracker.SCREEN_NAME));
		}
		// Unlike the ShinyStat check, the Google Analytics screens are compared in order, one per
		// screen: home, then the transport tab, then the events tab.
		assertEquals(Arrays.asList("Home", "Trasporti", "Calendario"), screens);
	}

	/** The library's start with the app's own GUID keeps it; a new process sends its views before it starts again. */
	@Test
	public void aGivenGuidIsKeptAndANewProcessSendsItsViewBeforeStart() throws Exception {
		// The four-argument start takes the app's own GUID, which getUUID must return unchanged.
		AppAnalytics.start(app, "utente", "roma", "guid-dell-app");
		assertEquals("guid-dell-app", AppAnalytics.getUUID(app));
		// a new process: the engine is still marked as started, its database helper is gone
		ReflectionHelpers.setStaticField(AppAnalytics.class, "databaseHelper", null);
		// A view sent before any new start must still reach the server under the existing session.
		AppAnalytics.sendView(app, "Sei", "Sei", "Sei");
		assertTrue(viewsSent().toString(), sent("Sei"));
	}

	@Test
	public void offlineViewsWaitInTheQueueUntilTheNextViewOnline() throws Exception {
		// A bare Activity, so only the views sent directly by this test are recorded.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Utility.trackForShinyStat(screen, "Uno", "Uno", "Uno");
		assertTrue(sent("Uno"));

		// no network: the views are kept, nothing is sent
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Utility.trackForShinyStat(screen, "Due", "Due", "Due");
		Utility.trackForShinyStat(screen, "Tre", "Tre", "Tre");
		// Both offline views are in the queue before any further view is sent.
		assertEquals(Arrays.asList("Due", "Tre"), viewsQueued());
		// The condition is never true, so this is a plain 500 ms wait, giving any wrong send time
		// to happen before the next check.
		Host.runUntil(() -> false, 500);
		assertEquals(Arrays.asList("Uno"), viewsSent());

		// online again: the next view goes and takes the queue with it, each view once
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		Utility.trackForShinyStat(screen, "Quattro", "Quattro", "Quattro");
		// Quattro brings Due and Tre along with it.
		assertTrue(viewsSent().toString(), sent("Uno", "Due", "Tre", "Quattro"));
		// The queue is emptied once its views are sent.
		assertEquals(Collections.emptyList(), viewsQueued());
		Utility.trackForShinyStat(screen, "Cinque", "Cinque", "Cinque");
		// Cinque alone is added, so the queued views were not sent a second time.
		assertTrue(viewsSent().toString(), sent("Uno", "Due", "Tre", "Quattro", "Cinque"));
	}
}
