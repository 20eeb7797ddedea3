/*
 * AppCompatActivity base that adds RoboGuice injection and turns each lifecycle callback into an
 * event on the injected EventManager. Members are injected at onCreate before the superclass runs,
 * and views are injected at every onContentChanged. The static running flag follows onResume and
 * onPause across all subclasses, so it reports whether any of them is in front. The teardown
 * callbacks fire their event first and then call super inside finally blocks, so the Android super
 * calls still happen when a listener throws.
 */
package it.jalrofen.roma.roboguice;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnActivityResultEvent;
import roboguice.activity.event.OnConfigurationChangedEvent;
import roboguice.activity.event.OnContentChangedEvent;
import roboguice.activity.event.OnCreateEvent;
import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnNewIntentEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnRestartEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.event.EventManager;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

/**
 * AppCompat activity with the RoboGuice injection of roboguice.activity.RoboFragmentActivity:
 * members at onCreate, @InjectView and @InjectFragment each time the content view is set.
 */
public class RoboActionBarActivity extends AppCompatActivity implements RoboContext {

	/**
	 * True while one of the app's screens is in front.
	 */
	private static boolean running;

	/**
	 * Obtained in onCreate, so it is null before onCreate and every other callback relies on
	 * onCreate having run first.
	 */
	protected EventManager eventManager;
	/**
	 * Storage for objects in RoboGuice's context scope, returned by getScopedObjectMap.
	 */
	protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

	public static boolean isRunning() {
		return running;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Non-view members are injected before super.onCreate so they are already set for anything
		// the superclass call triggers; views cannot be injected yet because no content view
		// exists.
		final RoboInjector injector = RoboGuice.getInjector(this);
		eventManager = injector.getInstance(EventManager.class);
		injector.injectMembersWithoutViews(this);
		super.onCreate(savedInstanceState);
		eventManager.fire(new OnCreateEvent(savedInstanceState));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		eventManager.fire(new OnRestartEvent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		eventManager.fire(new OnStartEvent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the app moves from one screen to another, the old screen's onPause runs before the
		// new one's onResume, so the flag ends up true again.
		running = true;
		eventManager.fire(new OnResumeEvent());
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;
		eventManager.fire(new OnPauseEvent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		eventManager.fire(new OnNewIntentEvent());
	}

	@Override
	protected void onStop() {
		try {
			// The event fires before super.onStop, and finally makes sure super still runs if a
			// listener throws.
			eventManager.fire(new OnStopEvent());
		} finally {
			super.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Listeners hear the destroy event while the injector still exists; the nested finally
			// blocks then destroy the injector and always reach super.onDestroy.
			eventManager.fire(new OnDestroyEvent());
		} finally {
			try {
				RoboGuice.destroyInjector(this);
			} finally {
				super.onDestroy();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Read before the super call and passed to the event together with newConfig.
		final Configuration currentConfig = getResources().getConfiguration();
		super.onConfigurationChanged(newConfig);
		eventManager.fire(new OnConfigurationChangedEvent(currentConfig, newConfig));
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs after every setContentView, so @InjectView fields point at the current layout.
		RoboGuice.getInjector(this).injectViewMembers(this);
		eventManager.fire(new OnContentChangedEvent());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		eventManager.fire(new OnActivityResultEvent(requestCode, resultCode, data));
	}

	@Override
	public Map<Key<?>, Object> getScopedObjectMap() {
		return scopedObjects;
	}
}
