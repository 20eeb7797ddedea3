package it.jalrofen.roma.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import apphost.Host;
import apphost.Start;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.activity.SplashScreenActivity;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.MapFragment;
import it.jalrofen.roma.model.UpdateResponse;
import it.jalrofen.roma.service.UpdateDBReceiver;
import it.jalrofen.roma.session.IlJalrofenSession;
import stubserver.StubServer;

/** The content the browsing screens show, put in the database as the app does it. */
public final class BrowseData {

	private BrowseData() {
	}

	/**
	 * Runs the splash's update of an empty database (data and photos) against the stand-in
	 * server, with the device at the given place (null: no fix); returns the Home intent that the
	 * end of the update starts.
	 */
	public static Intent fill(Location device) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a new process: the app's singletons of an earlier test are let go
		ReflectionHelpers.setStaticField(DatabaseAccess.class, "databaseAccess", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Start.launcher();
		StubServer.start();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Enabled even with no device location, so the app sees a provider that has no fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (device != null) {
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);
		}
		UpdateResponse emptyDb = new UpdateResponse();
		emptyDb.setEmptyDb(true);
		SplashScreenActivity.startUpdate(app, emptyDb, true);
		// Registered before the service runs, so no broadcast of the update is missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new UpdateDBReceiver(), new IntentFilter("it.jalrofen.roma.IlJalrofen.BROADCAST_ACTION"));
		Start.startService(shadowOf(app).getNextStartedService());
		// The session flag clears when the update ends; waits up to 30 s.
		assertTrue(Host.runUntil(() -> !IlJalrofenSession.getInstance().isAggiornamentoInCorso(), 30000));
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		return home;
	}

	static Location at(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Dated now; a new Location's time is 0.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The next screen the given one started, built and shown; its list of places loaded, if any. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Screens without a list of places give null and are returned without waiting.
		final ListView list = (ListView) activity.findViewById(R.id.fragment_locallist_list);
		if (list != null) {
			// The adapter is set later than setup; waits up to 10 s.
			assertTrue(Host.runUntil(() -> list.getAdapter() != null, 10000));
		}
		return activity;
	}

	/** The maps the screen holds (a recreation must not add a second one). */
	static int maps(FragmentActivity screen) {
		int maps = 0;
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			maps += fragment instanceof MapFragment ? 1 : 0;
		}
		return maps;
	}

	/** The names the list of places shows, in its order. */
	static List<String> names(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.fragment_locallist_list);
		List<String> names = new ArrayList<String>();
		// Starts after the header views, so only place rows are read.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a new row for each position.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_entitylist_name)).getText().toString());
		}
		return names;
	}
}
