/*
 * Checks Home once BrowseData.fill has run. It covers the carousel, the fixed rows and the screen
 * each row opens, and the notices shown when the data are old and a push is waiting. It also
 * covers the nearby map of the landscape layout, and how carousels and maps behave when their
 * views are made again or the screen is recreated. Tests with the landscape qualifier get the
 * layout that holds the fragment with id map. Markers and downloaded photos arrive after setup, so
 * those checks poll with Host.runUntil under a time limit. Robolectric records each started
 * activity and each getNextStartedActivity call takes the next one, which pairs every click with
 * the intent it started.
 */
package it.jalrofen.roma.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.Marker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import apphost.Host;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.fragment.CarouselFragment;
import it.jalrofen.roma.fragment.HomeFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.gcm.Notification;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

/** J2: Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void carouselCategoriesFixedEntriesAndMenu() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(null)).setup().get();
		// The fragment tagged home has a ListView as its root view, and the carousel pager is
		// looked up inside that list.
		ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag("home").getView();

		ViewPager carousel = (ViewPager) list.findViewById(R.id.fragment_carousel_viewpager);
		TreeSet<String> shown = new TreeSet<String>();
		// A pager's children are only the pages it has already built. The TreeSet sorts their
		// texts, so the check does not depend on their order.
		for (int i = 0; i < carousel.getChildCount(); i++) {
			shown.add(((TextView) carousel.getChildAt(i).findViewById(R.id.item_gallery_pager_text)).getText().toString());
		}
		assertEquals("[Colosseum, Concert at the Auditorium, Exhibition at the Scuderie del Quirinale, Pantheon, Vatican Museums]", shown.toString());

		List<String> rows = new ArrayList<String>();
		List<String> opened = new ArrayList<String>();
		// The loop starts at position 1, so the first row of the adapter is neither read nor
		// clicked.
		for (int position = 1; position < list.getAdapter().getCount(); position++) {
			View row = list.getAdapter().getView(position, null, list);
			TextView text = (TextView) row.findViewById(R.id.item_home_list_text);
			// Fixed rows carry item_home_list_text. A row without it is an event row, read from
			// its first event field; here that is the Concert at the Auditorium.
			rows.add(text != null ? text.getText().toString() : ((TextView) row.findViewById(R.id.item_home_list_event_1)).getText().toString());
			// Clicking each row right after reading it lets the next line take exactly the screen
			// that row started.
			list.performItemClick(row, position, 0);
			opened.add(shadowOf(home).getNextStartedActivity().getComponent().getShortClassName());
		}
		assertEquals(Arrays.asList("Culture", "Food and drink", "Events and shows", "Concert at the Auditorium",
				"Plan a route", "Bus times", "Book a taxi"), rows);
		assertEquals(Arrays.asList(".activity.CategoryListActivity", ".activity.CategoryListActivity", ".activity.EntityListMapActivity",
				".activity.EventiListActivity", ".activity.PianificaPercorsoActivity", ".activity.OrariActivity", ".activity.TaxiActivity"), opened);

		shadowOf(home).clickMenuItem(R.id.search_filter);
		assertEquals(".activity.FilterActivity", shadowOf(home).getNextStartedActivity().getComponent().getShortClassName());
		shadowOf(home).clickMenuItem(R.id.menu_map_link);
		Intent map = shadowOf(home).getNextStartedActivity();
		// The false default makes this check fail when the extra is missing, and not only when it
		// is false.
		assertTrue(map.getBooleanExtra("it.jalrofen.roma.IlJalrofen.START_ON_MAP", false));
	}

	@Test
	public void offlineOldDataNoticeAndPendingPush() throws Exception {
		Intent intent = BrowseData.fill(null);
		IlJalrofenSession session = IlJalrofenSession.getInstance();
		// Moving back twenty-five hours puts the last update more than a day in the past, which
		// the test expects to raise the old-data notice.
		Calendar dayOld = Calendar.getInstance();
		dayOld.add(Calendar.HOUR, -25);
		// The session is changed after fill and before Home is built, so Home's setup already sees
		// these values.
		session.setDataLastUpdate(dayOld);
		session.setConnection(false);
		Notification push = new Notification();
		push.setMessage("Nuovi orari al Colosseo");
		// The push points at place 1, which the last assertion expects to open as the Colosseum.
		push.setIdScheda("1");
		session.setNotification(push);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();

		List<String> texts = new ArrayList<String>();
		Dialog pushDialog = null;
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof YesNoDialogFragment) {
				Dialog dialog = ((YesNoDialogFragment) fragment).getDialog();
				texts.add(((TextView) dialog.findViewById(R.id.yes_no_dialog_text)).getText().toString());
				// Only the first dialog found is kept. The next assertion expects that one to hold
				// the push text, with the old-data notice second.
				pushDialog = pushDialog == null ? dialog : pushDialog;
			}
		}
		assertEquals(Arrays.asList("Nuovi orari al Colosseo", home.getString(R.string.dati_vecchi)), texts);
		Button open = (Button) pushDialog.findViewById(R.id.yes_no_dialog_positive_button);
		assertEquals(home.getString(R.string.vai_scheda), open.getText().toString());
		// The positive button opens the place of the push, which is passed as a serialized Entity
		// in the intent extra.
		open.performClick();
		Entity place = (Entity) shadowOf(home).getNextStartedActivity().getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY");
		assertEquals("Colosseum", place.getNome());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTheNearbyMap() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(BrowseData.at(41.8986, 12.4769))).setup().get();
		final OnlineMapFragment map = (OnlineMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map);
		// Markers are added after setup, so the test waits up to ten seconds for the first one.
		assertTrue(Host.runUntil(() -> map.getExtendedMap().getMarkers().size() > 0, 10000));
		TreeSet<String> places = new TreeSet<String>();
		for (Marker marker : map.getExtendedMap().getMarkers()) {
			// Each marker carries its Entity as data, and the names form the set of places near
			// the Pantheon.
			places.add(((Entity) marker.getData()).getNome());
		}
		assertEquals("[Armando al Pantheon, Giolitti, Pantheon, Piazza Navona, Roscioli, Sant'Eustachio Il Caffè]", places.toString());
	}

	/** The carousel of Home's list and the carousel fragment, shown again (as from the back stack) with views made anew. */
	@Test
	public void carouselsTurnAgainWithANewView() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(null)).setup().get();
		FragmentManager fm = home.getSupportFragmentManager();
		// Both fragments hold a carousel pager, and each goes through the same add, detach and
		// attach steps.
		List<Fragment> carousels = Arrays.asList(HomeFragment.newInstance(), CarouselFragment.newInstance());
		for (Fragment carousel : carousels) {
			fm.beginTransaction().add(android.R.id.content, carousel).commit();
			// Running the pending transactions after every commit makes the add, detach and attach
			// take effect in that order, one before the next.
			fm.executePendingTransactions();
			fm.beginTransaction().detach(carousel).commit();
			fm.executePendingTransactions();
			// Detaching destroys the fragment's view and attaching builds a new one, as a return
			// from the back stack does.
			fm.beginTransaction().attach(carousel).commit();
			fm.executePendingTransactions();
			ViewPager pager = (ViewPager) carousel.getView().findViewById(R.id.fragment_carousel_viewpager);
			int page = pager.getCurrentItem();
			// Six seconds of main-looper time must be enough for the new view's pager to turn at
			// least once. The class name in the failure message tells which carousel stayed still.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			assertTrue(carousel.getClass().getSimpleName(), pager.getCurrentItem() != page);
		}
	}

	/** After an update of the data only, the carousels' photos come from the server, and may come once the user has left Home. */
	@Test
	public void carouselPhotosArrivingAfterHomeClosedAreKept() throws Exception {
		Intent intent = BrowseData.fill(null);
		// Deleting the saved photos after fill means the carousels have to download them again.
		File images = Utility.getInternalImagesDirectory(RuntimeEnvironment.getApplication());
		for (File photo : images.listFiles()) {
			assertTrue(photo.delete());
		}
		// the downloads wait until the user has left
		ImageLoader.getInstance().pause();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		// A second carousel is added to Home under the tag carousel, so the pagers of both the
		// home and the carousel fragments are checked.
		home.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, CarouselFragment.newInstance(), "carousel").commit();
		home.get().getSupportFragmentManager().executePendingTransactions();
		// Idling lets both pagers build their pages and queue their photo loads, which stay held
		// by the paused loader.
		shadowOf(Looper.getMainLooper()).idle();
		List<ImageView> photos = new ArrayList<ImageView>();
		for (String tag : Arrays.asList("home", "carousel")) {
			ViewPager pager = (ViewPager) home.get().getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.fragment_carousel_viewpager);
			// Only the photo views of pages already built are collected, and this happens before
			// Home goes away.
			for (int i = 0; i < pager.getChildCount(); i++) {
				photos.add((ImageView) pager.getChildAt(i).findViewById(R.id.item_gallery_pager_image));
			}
		}
		// Home runs through pause, stop and destroy before the loader resumes, so every download
		// finishes after the screen is gone.
		home.pause().stop().destroy();
		ImageLoader.getInstance().resume();
		assertTrue(Host.runUntil(() -> {
			for (ImageView photo : photos) {
				// A CENTER_CROP scale type is taken as the sign that a downloaded photo was set on
				// the view. The wait ends only when every collected view has it.
				if (photo.getScaleType() != ImageView.ScaleType.CENTER_CROP) {
					return false;
				}
			}
			return true;
		}, 10000));
		// The downloaded photo must also have been written under its file name in the internal
		// images directory.
		assertTrue(new File(images, "colosseo.png").exists());
	}

	@Test
	@Config(qualifiers = "land")
	public void aRecreatedHomeKeepsOneMap() throws Exception {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(BrowseData.at(41.8986, 12.4769))).setup();
		// Recreating runs the activity's full teardown and setup again from its saved state.
		controller.recreate();
		// BrowseData.maps counts the MapFragment instances, so a second map added on recreation
		// would give 2.
		assertEquals(1, BrowseData.maps(controller.get()));
		final OnlineMapFragment map = (OnlineMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map);
		// The single map left after recreation must still receive its markers.
		assertTrue(Host.runUntil(() -> map.getExtendedMap().getMarkers().size() > 0, 10000));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeWithoutLocationServiceShowsTheMapAroundTheCentre() throws Exception {
		// The controller stops after resume, so the activity is not yet visible while the location
		// failure is delivered.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(null)).create().start().resume();
		// the location service fails to connect
		((LocationClient) ReflectionHelpers.getField(controller.get(), "mLocationClient")).disconnect();
		// The client is disconnected first and the failure callback is then called by hand, as if
		// the connection had failed.
		controller.get().onConnectionFailed(new ConnectionResult(1));
		// Making the activity visible only now lets the map load with no location known.
		controller.visible();
		final OnlineMapFragment map = (OnlineMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map);
		assertTrue(Host.runUntil(() -> map.getExtendedMap().getMarkers().size() > 0, 10000));
		TreeSet<String> places = new TreeSet<String>();
		for (Marker marker : map.getExtendedMap().getMarkers()) {
			places.add(((Entity) marker.getData()).getNome());
		}
		// With no fix, the map shows only the places around the centre, here a single one.
		assertEquals("[Capitoline Museums]", places.toString());
	}
}
