/*
 * Robolectric tests that reach a place or event detail screen as a user does, by tapping a photo
 * in Home's carousel, and then check the fields it shows, the intents its buttons start, its map,
 * its gallery and the favourites tab. Each test builds the app's data with BrowseData and follows
 * each tap to the next screen with BrowseData.next. The helpers read text views, register handler
 * apps with the shadow package manager so that dial and calendar intents find an activity, and
 * recognise a shown photo by its colour. Photos, maps and lists load asynchronously, so those
 * checks poll with Host.runUntil, and dialog checks first idle the main looper.
 */
package it.jalrofen.roma.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import apphost.Host;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.EntityActivity;
import it.jalrofen.roma.activity.EntityListMapPreferitiActivity;
import it.jalrofen.roma.activity.GalleryActivity;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.application.IlJalrofenApplication;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;
import stubserver.StubServer;

/** J6 place or event detail, J7 gallery, J8 favourites; the device is at the Pantheon. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

	/** The place of Home's carousel with that name, opened as the user taps its photo. */
	private static EntityActivity openFromHome(String name) throws Exception {
		// setup() runs the lifecycle through resume, so Home's fragment and its carousel exist
		// before the pages are searched.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(BrowseData.at(41.8986, 12.4769))).setup().get();
		// Only the pages the ViewPager has built are its children, so a place whose page has not
		// been built yet is not found.
		ViewPager carousel = (ViewPager) home.getSupportFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.fragment_carousel_viewpager);
		for (int i = 0; i < carousel.getChildCount(); i++) {
			View page = carousel.getChildAt(i);
			// Pages are matched by caption text; if none matches, nothing is clicked.
			if (name.equals(((TextView) page.findViewById(R.id.item_gallery_pager_text)).getText().toString())) {
				// The click goes to the image, as a user's tap on the photo does, not to the
				// caption.
				page.findViewById(R.id.item_gallery_pager_image).performClick();
				break;
			}
		}
		return BrowseData.next(home, EntityActivity.class);
	}

	/** An app on the device that handles the given filter. */
	private static void install(String app, IntentFilter filter) {
		// Adds a fake activity to the shadow package manager so that queries for an activity
		// handling the filter find one.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName("com.example." + app, "com.example." + app + ".Main");
		pm.addActivityIfNotPresent(component);
		// Implicit intents passed to startActivity carry the DEFAULT category, so a filter without
		// it would not match them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(component, filter);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		// Idling runs the work posted by the click, so the dialog exists before getLatestDialog
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_dialog_text)).getText().toString();
	}

	/** Whether the view shows the photo of that file (the photos are single-colour placeholders). */
	private static boolean shows(ImageView view, File photo) {
		// Until the photo is loaded, the view may hold no drawable or a drawable that is not a
		// bitmap, and either case counts as not shown.
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Each placeholder is a single colour, so the centre pixel of the shown bitmap equals
		// pixel (0,0) of the decoded file whatever scaling or cropping the view applied.
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == BitmapFactory.decodeFile(photo.getPath()).getPixel(0, 0);
	}

	/**
	 * True if any page the pager currently holds as a child shows the photo.
	 */
	private static boolean onPage(ViewPager pager, File photo) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (shows((ImageView) pager.getChildAt(i).findViewById(R.id.item_gallery_pager_image), photo)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void placeShowsItsDataAndDialsSharesOpensSiteAndRelated() throws Exception {
		// One handler matches a bare ACTION_DIAL and the other matches ACTION_DIAL with a tel:
		// URI, so the dial intent resolves whether or not it carries data.
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		install("phone", dial);
		IntentFilter tel = new IntentFilter(Intent.ACTION_DIAL);
		tel.addDataScheme("tel");
		install("phone", tel);
		EntityActivity place = openFromHome("Colosseum");

		assertEquals("Monuments", text(place, R.id.activity_entity_header));
		// The screen views are read from the hits the tracker recorded; the last hit is the detail
		// screen's.
		List<Map<String, String>> views = ((IlJalrofenApplication) place.getApplication()).getTracker(IlJalrofenApplication.TrackerName.APP_TRACKER).getHits();
		assertEquals("Scheda / Colosseum / Monuments", views.get(views.size() - 1).get(Tracker.SCREEN_NAME));
		assertEquals("Colosseum", text(place, R.id.fragment_entity_name));
		assertEquals("Piazza del Colosseo, 1 - Roma", text(place, R.id.fragment_entity_address));
		assertEquals("Phone +39 06 39967700", text(place, R.id.fragment_entity_terzariga));
		// The distance is measured from the device location that openFromHome passes to
		// BrowseData.at.
		assertEquals("1.6 km", text(place, R.id.item_entitylist_distance));
		assertEquals("http://www.coopculture.it", text(place, R.id.fragment_entity_website));
		assertEquals("08:30 - 19:00 every day", text(place, R.id.item_schedulelist_primariga));
		ViewGroup related = (ViewGroup) place.findViewById(R.id.fragment_entity_relatedlist);
		assertEquals(2, related.getChildCount());
		assertEquals("Capitoline Museums", ((TextView) related.getChildAt(0).findViewById(R.id.item_relatedlist_text)).getText().toString());
		final ImageView photo = (ImageView) place.findViewById(R.id.fragment_entity_image);
		// The photo is expected in the app's internal images directory and is polled for up to 5
		// seconds.
		assertTrue(Host.runUntil(() -> shows(photo, new File(Utility.getInternalImagesDirectory(place), "colosseo.png")), 5000));

		place.findViewById(R.id.fragment_entity_buttontelefono).performClick();
		assertEquals("tel:+39 06 39967700", shadowOf(place).getNextStartedActivity().getDataString());
		place.findViewById(R.id.fragment_entity_sharebutton).performClick();
		// The share button starts a chooser, so the SEND intent itself is the chooser's
		// EXTRA_INTENT.
		Intent share = shadowOf(place).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Colosseum\n\nThe Flavian Amphitheatre"));
		place.findViewById(R.id.fragment_entity_website).performClick();
		assertEquals("http://www.coopculture.it", shadowOf(place).getNextStartedActivity().getDataString());
		related.getChildAt(0).performClick();
		// The related entry opens a new detail screen, whose header is the related place's
		// category.
		assertEquals("Museums", text(BrowseData.next(place, EntityActivity.class), R.id.activity_entity_header));
	}

	@Test
	public void theMapsInfoWindowSwitchesToTheMapBeforeTheMenuIsUsed() throws Exception {
		EntityActivity place = openFromHome("Colosseum");
		final OnlineMapFragment map = (OnlineMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.activity_entity_map_container);
		// the place's marker opens with its info window
		assertTrue(Host.runUntil(() -> map.getExtendedMap().getMap().getInfoWindowMarker() != null, 5000));
		map.getExtendedMap().getMap().clickInfoWindow();
		assertEquals(1, ((ViewSwitcher) place.findViewById(R.id.activity_entity_viewswitcher)).getDisplayedChild());
	}

	@Test
	public void aRecreatedPlaceKeepsOneMap() throws Exception {
		// A new activity is built from the intent the carousel tap produced, so that the test
		// holds the controller it needs for recreate().
		ActivityController<EntityActivity> controller = Robolectric.buildActivity(EntityActivity.class, openFromHome("Colosseum").getIntent()).setup();
		controller.recreate();
		// BrowseData.maps counts the maps in the recreated screen; exactly one means recreation
		// added no second map beside the restored one.
		assertEquals(1, BrowseData.maps(controller.get()));
	}

	@Test
	public void eventShowsItsDateAndGoesInTheCalendar() throws Exception {
		IntentFilter calendar = new IntentFilter(Intent.ACTION_INSERT);
		calendar.addDataScheme("content");
		// The handler matches ACTION_INSERT on content URIs with the calendar authority, which is
		// the form of the events URI asserted below.
		calendar.addDataAuthority("com.android.calendar", null);
		install("calendar", calendar);
		EntityActivity concert = openFromHome("Concert at the Auditorium");
		// The entity is read back from the intent so that beginTime can be compared with the
		// event's own start.
		Entity event = (Entity) concert.getIntent().getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY");
		// The stub event falls on today, so its date line shows today's date.
		assertEquals("On " + Utility.formatDate(new java.util.Date(), "dd MMMM yyyy"), text(concert, R.id.fragment_entity_data));

		concert.findViewById(R.id.fragment_entity_buttoncalendario).performClick();
		Intent insert = shadowOf(concert).getNextStartedActivity();
		assertEquals("content://com.android.calendar/events", insert.getDataString());
		assertEquals("Concert at the Auditorium", insert.getStringExtra("title"));
		// The default of 0 makes a missing beginTime extra fail the comparison.
		assertEquals(event.getEventoDal().getTime(), insert.getLongExtra("beginTime", 0));
	}

	@Test
	public void galleryShowsThePhotosOfThePlace() throws Exception {
		EntityActivity place = openFromHome("Colosseum");
		place.findViewById(R.id.fragment_entity_button_gallery).performClick();
		GalleryActivity gallery = BrowseData.next(place, GalleryActivity.class);
		assertEquals("Colosseum", text(gallery, R.id.activity_gallery_header));
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.fragment_gallery_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// The gallery shows the stub server's files, so the expected colours come from its data
		// directory.
		final File photos = new File(StubServer.DATA, "photos");
		// Both photos must appear on pages of the pager; the timeout is 10 seconds.
		assertTrue(Host.runUntil(() -> onPage(pager, new File(photos, "colosseo_1.png")) && onPage(pager, new File(photos, "colosseo_2.png")), 10000));
		gallery.findViewById(R.id.fragment_gallery_close).performClick();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void favouriteOnAndOffShowsInTheFavouritesTab() throws Exception {
		EntityActivity place = openFromHome("Pantheon");
		place.findViewById(R.id.fragment_entity_button_favourites).performClick();
		assertEquals("Added to favourites", dialogText());
		place.findViewById(R.id.navigation_tab_preferiti).performClick();
		Intent tab = shadowOf(place).getNextStartedActivity();
		assertEquals(EntityListMapPreferitiActivity.class.getName(), tab.getComponent().getClassName());
		// The favourites screen stays in a controller so that its lifecycle can be driven by hand
		// later.
		ActivityController<EntityListMapPreferitiActivity> favourites = Robolectric.buildActivity(EntityListMapPreferitiActivity.class, tab).setup();
		final ListView list = (ListView) favourites.get().findViewById(R.id.fragment_locallist_list);
		// The list is polled until it has an adapter.
		assertTrue(Host.runUntil(() -> list.getAdapter() != null, 5000));
		assertEquals(Arrays.asList("Pantheon"), BrowseData.names(favourites.get()));

		// Row 0 is the Pantheon; pausing and stopping the list mimics it going behind the detail
		// screen it opens.
		list.performItemClick(null, 0, 0);
		favourites.pause().stop();
		EntityActivity again = BrowseData.next(favourites.get(), EntityActivity.class);
		again.findViewById(R.id.fragment_entity_button_favourites).performClick();
		assertEquals("Removed from favourites", dialogText());
		again.finish();
		// Finishing the detail and restarting the list, as the back key would, lets the list find
		// the removed place gone.
		favourites.restart().resume();
		assertTrue(Host.runUntil(() -> BrowseData.names(favourites.get()).isEmpty(), 5000));
		// With no favourites left, the empty-list view is shown instead.
		assertTrue(favourites.get().findViewById(R.id.empty_fav_list_view).isShown());
	}
}
