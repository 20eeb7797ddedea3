/*
 * Walks the category tree and the list and map of places; tests that pass a location to
 * BrowseData.fill put the device at the Pantheon. The list screen is EntityListMapActivity, whose
 * list fragment and map fragment show the same places. The tests compare marker data with list
 * names, press the order buttons and watch the header that the distance order adds. Some tests
 * open the list screen straight from an intent, with extras for starting on the map or for a date,
 * after fill has only filled the database. Recreation tests check that an info dialog and a single
 * map survive the new activity. One test calls the Entity comparators directly, with no screen.
 */
package it.jalrofen.roma.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import apphost.Host;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.CategoryListActivity;
import it.jalrofen.roma.activity.EntityActivity;
import it.jalrofen.roma.activity.EntityListMapActivity;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.EntityListFragment;
import it.jalrofen.roma.fragment.InfowindowDialogFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;

/** J3 category tree, J4 list and map of places; the device is at the Pantheon. */
@RunWith(RobolectricTestRunner.class)
public class ListMapTest {

	@Test
	public void categoryTreeToPlacesInTheThreeOrdersFilteredByText() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(BrowseData.at(41.8986, 12.4769))).setup().get();
		((ListView) home.getSupportFragmentManager().findFragmentByTag("home").getView()).performItemClick(null, 1, 0);
		// Position 1 of Home's list is the Culture row, which opens the category list of Culture.
		Activity culture = BrowseData.next(home, CategoryListActivity.class);
		ListView children = (ListView) culture.findViewById(R.id.fragment_categorylist_list);
		assertEquals("Culture", ((TextView) culture.findViewById(R.id.activity_categorylist_parentcategoryname)).getText().toString());
		// Culture has two child categories. The second, at position 1, is Museums, and clicking it
		// opens its places.
		assertEquals(2, children.getAdapter().getCount());
		assertEquals("Museums", ((TextView) children.getAdapter().getView(1, null, children).findViewById(R.id.item_categorylist_text)).getText().toString());
		children.performItemClick(null, 1, 0);
		Activity museums = BrowseData.next(culture, EntityListMapActivity.class);
		ListView list = (ListView) museums.findViewById(R.id.fragment_locallist_list);

		// recommended: priority first, then distance
		assertEquals(Arrays.asList("Vatican Museums", "Capitoline Museums", "Castel Sant'Angelo", "Borghese Gallery"), BrowseData.names(museums));
		// The recommended order shows no header view.
		assertEquals(0, list.getHeaderViewsCount());
		// The distance order puts the nearest museum first and adds one header view.
		// BrowseData.names starts reading after the headers, so only places are compared.
		museums.findViewById(R.id.fragment_entitylist_distanceOrderButton).performClick();
		assertEquals(Arrays.asList("Capitoline Museums", "Castel Sant'Angelo", "Vatican Museums", "Borghese Gallery"), BrowseData.names(museums));
		assertEquals(1, list.getHeaderViewsCount());
		museums.findViewById(R.id.fragment_entitylist_alphabeticalOrderButton).performClick();
		// The alphabetical order runs from Borghese Gallery to Vatican Museums, whatever the
		// distance.
		assertEquals(Arrays.asList("Borghese Gallery", "Capitoline Museums", "Castel Sant'Angelo", "Vatican Museums"), BrowseData.names(museums));
		museums.findViewById(R.id.fragment_entitylist_recommendedOrderButton).performClick();
		// Going back to recommended removes the header again.
		assertEquals(0, list.getHeaderViewsCount());

		((EditText) museums.findViewById(R.id.fragment_entitylist_searchtext)).setText("mus");
		// Typing filters the list asynchronously, so the test waits until two rows remain. Only
		// the two places named Museums are left, still in the recommended order.
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 2, 5000));
		assertEquals(Arrays.asList("Vatican Museums", "Capitoline Museums"), BrowseData.names(museums));
	}

	@Test
	public void mapOfNearbyPlacesWithCategoryPinsOpensThePlace() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(BrowseData.at(41.8986, 12.4769))).setup().get();
		// The map link in Home's menu opens the list screen of nearby places.
		shadowOf(home).clickMenuItem(R.id.menu_map_link);
		EntityListMapActivity nearby = BrowseData.next(home, EntityListMapActivity.class);
		final OnlineMapFragment map = (OnlineMapFragment) nearby.getSupportFragmentManager().findFragmentById(R.id.activity_entitylist_map_framelayout);
		assertTrue(Host.runUntil(() -> map.getExtendedMap().getMarkers().size() > 0, 10000));

		TreeSet<String> places = new TreeSet<String>();
		Marker pantheon = null;
		// The markers of the extended map and of the underlying map are read at the same index i,
		// so each icon is compared with the place it belongs to.
		for (int i = 0; i < map.getExtendedMap().getMarkers().size(); i++) {
			Marker marker = map.getExtendedMap().getMarkers().get(i);
			Entity place = (Entity) marker.getData();
			places.add(place.getNome());
			Category category = DatabaseAccess.getInstance(nearby).getCategoryById(place.getCategoryId());
			// A place with priority above zero must show its category's sponsor pin, and any other
			// place the category's plain pin. Both are stored as Base64 and decoded for the bitmap
			// comparison.
			String pin = place.getPriorita() > 0 ? category.getIcona_pin_sponsor() : category.getPin_icon();
			Bitmap icon = map.getExtendedMap().getMap().getMarkers().get(i).getIcon().getBitmap();
			assertTrue(place.getNome(), icon.sameAs(Utility.getBitmapFromBase64(pin)));
			// The place with id 2 is kept as the Pantheon's marker for the click below.
			pantheon = place.getId() == 2 ? marker : pantheon;
		}
		// The map and the list must show the same set of places.
		assertEquals(new TreeSet<String>(BrowseData.names(nearby)), places);
		assertTrue(places.containsAll(Arrays.asList("Pantheon", "Trevi Fountain", "Giolitti", "Capitoline Museums")));

		map.getExtendedMap().clickMarker(pantheon);
		View window = map.getExtendedMap().getMap().getInfoWindowView();
		assertEquals("Pantheon", ((TextView) window.findViewById(R.id.fragment_infowindow_entityname)).getText().toString());
		// The device sits at the Pantheon, so the Pantheon's distance shows as 0.0 km.
		assertEquals("0.0 km", ((TextView) window.findViewById(R.id.fragment_infowindow_distance)).getText().toString());
		// Clicking the info window opens the place screen, with the Entity carried in its intent.
		map.getExtendedMap().getMap().clickInfoWindow();
		Entity opened = (Entity) BrowseData.next(nearby, EntityActivity.class).getIntent().getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY");
		assertEquals("Pantheon", opened.getNome());

		// a place of a category without a colour
		Marker giolitti = null;
		for (Marker marker : map.getExtendedMap().getMarkers()) {
			giolitti = "Giolitti".equals(((Entity) marker.getData()).getNome()) ? marker : giolitti;
		}
		((Entity) giolitti.getData()).setCategoryColor("");
		// With the category colour emptied, clicking the marker must still open an info window
		// that shows the name.
		map.getExtendedMap().clickMarker(giolitti);
		assertEquals("Giolitti", ((TextView) map.getExtendedMap().getMap().getInfoWindowView().findViewById(R.id.fragment_infowindow_entityname)).getText().toString());
	}

	@Test
	public void nearbyPlacesFollowTheMapInTheChosenOrder() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(BrowseData.at(41.8986, 12.4769))).setup().get();
		shadowOf(home).clickMenuItem(R.id.menu_map_link);
		EntityListMapActivity nearby = BrowseData.next(home, EntityListMapActivity.class);
		final OnlineMapFragment map = (OnlineMapFragment) nearby.getSupportFragmentManager().findFragmentById(R.id.activity_entitylist_map_framelayout);
		assertTrue(Host.runUntil(() -> map.getExtendedMap().getMarkers().size() > 0, 10000));
		ListView list = (ListView) nearby.findViewById(R.id.fragment_locallist_list);
		// Switching to distance order adds the header, which the drag below is expected to remove.
		nearby.findViewById(R.id.fragment_entitylist_distanceOrderButton).performClick();
		assertEquals(1, list.getHeaderViewsCount());

		// the user drags the map 2 km north: the places come again, in the recommended order, without the carousel
		map.getExtendedMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(41.9166, 12.4769)));
		// The touch events go to the map view's parent, where the drag is picked up: down at time
		// 0, then up 50 ms later at the same point. The new centre is 41.9166 - 41.8986 = 0.018
		// degrees further north; at about 111 km per degree that is the 2 km of the comment above.
		View touch = (View) map.getView().getParent();
		touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// After the drag the list loads again in recommended order without the header, and the
		// test waits for that.
		assertTrue(Host.runUntil(() -> list.getHeaderViewsCount() == 0, 10000));
		String first = BrowseData.names(nearby).get(0);
		// With no header, position 0 is the first place, so clicking it must open the first name
		// read.
		list.performItemClick(null, 0, 0);
		assertEquals(first, ((Entity) shadowOf(nearby).getNextStartedActivity().getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY")).getNome());

		// no list at all
		EntityListFragment places = (EntityListFragment) nearby.getSupportFragmentManager().findFragmentById(R.id.entitylist_fragment);
		// With a null list, the result count shows 0.
		places.setmEntityList(null);
		assertEquals("0", ((TextView) nearby.findViewById(R.id.fragment_entitylist_risultati)).getText().toString());
	}

	@Test
	public void infoWindowDialogOutlivesARotation() throws Exception {
		// Here fill only prepares the database; the Entity below is built by hand with just a name
		// and an address.
		BrowseData.fill(null);
		Entity pantheon = new Entity();
		pantheon.setNome_ita("Pantheon");
		pantheon.setIndirizzo("Piazza della Rotonda");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityListMapActivity.class);
		ActivityController<EntityListMapActivity> screen = Robolectric.buildActivity(EntityListMapActivity.class, intent).setup();
		InfowindowDialogFragment info = new InfowindowDialogFragment();
		info.setmEntity(pantheon);
		info.show(screen.get().getSupportFragmentManager(), "info");
		// Running the pending transactions adds the dialog before the recreation, so it is part of
		// the saved state.
		screen.get().getSupportFragmentManager().executePendingTransactions();
		screen.recreate();
		// After recreation the fragment manager holds a new instance under the same tag, and its
		// dialog must still show the entity's name.
		info = (InfowindowDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("info");
		assertEquals("Pantheon", ((TextView) info.getDialog().findViewById(R.id.fragment_infowindow_entityname)).getText().toString());
	}

	/** A place without a distance goes after the others; two recommended places go by the next order. */
	@Test
	public void ordersOfPlacesWithoutADistanceOrBothRecommended() {
		// unknown gets no distance. near and far are both flagged recommended, at 1.0 and 2.0.
		Entity unknown = new Entity(), near = new Entity(), far = new Entity();
		unknown.setId(1);
		near.setId(2);
		near.setDistance(1.0);
		near.setFlagConsigliato(1);
		far.setId(3);
		far.setDistance(2.0);
		far.setFlagConsigliato(1);
		List<Entity> places = new ArrayList<Entity>(Arrays.asList(unknown, far, near));
		// In distance order, near at 1.0 comes before far at 2.0, and unknown, with no distance,
		// goes last.
		Collections.sort(places, Entity.getComparator(Entity.SortParameter.DISTANCE));
		assertEquals(Arrays.asList(near, far, unknown), places);
		// Recommended first leaves near and far tied, so distance decides between them; unknown is
		// not flagged and stays last.
		Collections.sort(places, Entity.getComparator(Entity.SortParameter.RECOMMENDED, Entity.SortParameter.DISTANCE));
		assertEquals(Arrays.asList(near, far, unknown), places);
	}

	@Test
	public void aRecreatedListKeepsOneMap() throws Exception {
		BrowseData.fill(null);
		// START_ON_MAP set to true opens the list screen on its map.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityListMapActivity.class).putExtra("it.jalrofen.roma.IlJalrofen.START_ON_MAP", true);
		ActivityController<EntityListMapActivity> controller = Robolectric.buildActivity(EntityListMapActivity.class, intent).setup();
		controller.recreate();
		// Recreating must leave exactly one MapFragment.
		assertEquals(1, BrowseData.maps(controller.get()));
	}

	@Test
	public void eventsOfADate() throws Exception {
		BrowseData.fill(null);
		Calendar day = Calendar.getInstance();
		// The chosen day is four days after today.
		day.add(Calendar.DATE, 4);
		// The DATE extra makes the screen list the events of that day, which are expected to be
		// exactly these two.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityListMapActivity.class).putExtra("it.jalrofen.roma.IlJalrofen.DATE", day.getTime());
		Activity events = BrowseData.open(EntityListMapActivity.class, intent);
		assertEquals(new TreeSet<String>(Arrays.asList("Exhibition at the Scuderie del Quirinale", "Porta Portese market")), new TreeSet<String>(BrowseData.names(events)));
	}

	@Test
	public void withoutLocationServiceThePlacesAroundTheCentre() throws Exception {
		BrowseData.fill(null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityListMapActivity.class).putExtra("it.jalrofen.roma.IlJalrofen.START_ON_MAP", true);
		// As in the Home test, the controller stops at resume, so the location failure arrives
		// before the screen is visible.
		ActivityController<EntityListMapActivity> controller = Robolectric.buildActivity(EntityListMapActivity.class, intent).create().start().resume();
		// the location service fails to connect
		((LocationClient) ReflectionHelpers.getField(controller.get(), "mLocationClient")).disconnect();
		controller.get().onConnectionFailed(new ConnectionResult(1));
		controller.visible();
		final ListView list = (ListView) controller.get().findViewById(R.id.fragment_locallist_list);
		// The list is awaited here directly, because this screen was built with the controller and
		// not with BrowseData.open.
		assertTrue(Host.runUntil(() -> list.getAdapter() != null, 10000));
		// containsAll is used in place of equality: only these three places are required among
		// those around the centre.
		assertTrue(BrowseData.names(controller.get()).containsAll(Arrays.asList("Capitoline Museums", "Pantheon", "Trevi Fountain")));
	}
}
