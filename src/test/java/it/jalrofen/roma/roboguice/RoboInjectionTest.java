/*
 * Builds the web view screen with a URL extra and tab position 3, then checks that the URL was
 * loaded and that position 3 selects the trasporti tab. It also checks that the static running
 * flag follows resume and pause, and that the favourites tab starts the favourites list flagged as
 * favourites.
 */
package it.jalrofen.roma.roboguice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apphost.Start;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.EntityListMapPreferitiActivity;
import it.jalrofen.roma.activity.WebViewActivity;

/**
 * A real screen gets its @InjectView field from RoboGuice, marks the caller's tab, and opens the
 * other tabs' screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RoboInjectionTest {

	@Test
	public void webViewScreenIsInjectedAndNavigates() {
		// The returned intent is unused; the screen is built directly below.
		Start.launcher();
		Intent intent = new Intent()
				.putExtra("it.jalrofen.roma.IlJalrofen.WEB_VIEW_URL", "http://www.citynightguide.example/privacy")
				.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 3);
		// setup() runs create, start and resume, so the URL is loaded and the running flag set
		// before any assertion.
		ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		WebViewActivity activity = controller.get();

		// onCreate loads the URL through the injected field
		WebView webView = (WebView) activity.findViewById(R.id.activity_web_view);
		assertEquals("http://www.citynightguide.example/privacy", shadowOf(webView).getLastLoadedUrl());

		// Tab position 3 marks trasporti selected and leaves home unselected.
		assertTrue(activity.findViewById(R.id.navigation_tab_trasporti).isSelected());
		assertFalse(activity.findViewById(R.id.navigation_tab_home).isSelected());
		// isRunning is static on RoboActionBarActivity, so it reflects the screen resumed above
		// and turns false after its pause.
		assertTrue(RoboActionBarActivity.isRunning());

		View preferiti = activity.findViewById(R.id.navigation_tab_preferiti);
		preferiti.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EntityListMapPreferitiActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("it.jalrofen.roma.IlJalrofen.FAVOURITE_ENTITIES", false));
		// The favourites screen gets its own tab position, 2, not the caller's 3.
		assertEquals(2, next.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", -1));

		controller.pause();
		assertFalse(RoboActionBarActivity.isRunning());
	}
}
