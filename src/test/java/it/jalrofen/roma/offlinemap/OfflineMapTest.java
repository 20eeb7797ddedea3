package it.jalrofen.roma.offlinemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.GridMarkerClusterer;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apphost.Host;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.CategoryListActivity;
import it.jalrofen.roma.activity.EntityActivity;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.activity.EntityListMapActivity;
import it.jalrofen.roma.browse.BrowseData;
import it.jalrofen.roma.fragment.OfflineMapFragment;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.session.IlJalrofenSession;

/** J22: the offline map of the places, tiles from the Map.zip that the Application copies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void placesOnTilesNearPlacesClusteredTapOpensThePlace() throws Exception {
		// Set before any screen is built, so the screens see external storage as mounted from
		// their first check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = BrowseData.fill(null);
		// the user goes offline, then opens Culture, Museums, and their map
		IlJalrofenSession.getInstance().setConnection(false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		((ListView) home.getSupportFragmentManager().findFragmentByTag("home").getView()).performItemClick(null, 1, 0);
		Activity culture = BrowseData.next(home, CategoryListActivity.class);
		((ListView) culture.findViewById(R.id.fragment_categorylist_list)).performItemClick(null, 1, 0);
		FragmentActivity host = BrowseData.next(culture, EntityListMapActivity.class);
		assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.activity_entitylist_map_framelayout) instanceof OfflineMapFragment);
		shadowOf(host).clickMenuItem(R.id.menu_map);
		MapView map = (MapView) host.findViewById(R.id.mapview);
		// Overlays exist only once the places are on the map. The wait is bounded at 10 s.
		assertTrue(Host.runUntil(() -> map.getOverlays().size() > 0, 10000));

		// the first drawing asks for the tiles; Map.zip's are green, osmdroid's "loading" grid grey
		Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		// The MapView scrolls its content. Without this shift the bitmap would show a part off the
		// screen.
		canvas.translate(-map.getScrollX(), -map.getScrollY()); // as its parent draws it
		// Tiles arrive asynchronously, so each try draws again. Grey has equal channels, so green
		// above red at pixel (2, 2) means a Map.zip tile is under that corner.
		assertTrue(Host.runUntil(() -> {
			map.draw(canvas);
			int pixel = screen.getPixel(2, 2);
			return Color.green(pixel) > Color.red(pixel);
		}, 10000));

		// a place alone: its marker opens the info window, whose click opens the place
		tap(map, new GeoPoint(41.9142, 12.4921), -10);
		TextView name = (TextView) map.findViewById(R.id.fragment_infowindow_entityname);
		assertEquals("Galleria Borghese", name.getText().toString());
		assertEquals("Piazzale Scipione Borghese, 5 - Roma", ((TextView) map.findViewById(R.id.fragment_infowindow_entityaddress)).getText().toString());
		map.findViewById(R.id.infowindow_layout).performClick();
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(EntityActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Galleria Borghese", ((Entity) next.getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY")).getNome());

		// near places are one marker: a tap on it zooms in, and opens no place
		int zoom = map.getZoomLevel();
		// A cluster's icon sits on its point, so there is no offset. The two places are close
		// enough to share one marker at this zoom.
		tap(map, new GeoPoint(41.8972, 12.4815), 0);
		assertTrue(map.getZoomLevel() > zoom);
		// Only a single place's marker opens the info window.
		assertNull(map.findViewById(R.id.infowindow_layout));

		// a new list for the map (a place alone) takes the places of the old one off
		OfflineMapFragment offline = (OfflineMapFragment) host.getSupportFragmentManager().findFragmentById(R.id.activity_entitylist_map_framelayout);
		Entity borghese = (Entity) next.getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY");
		// The list holds the one Entity the earlier click carried. The wait passes only once every
		// other place has left the clusterers.
		offline.setmEntityList(new ArrayList<Entity>(Arrays.asList(borghese)));
		assertTrue(Host.runUntil(() -> places(map).equals("[Galleria Borghese]"), 5000));
	}

	/** The names of the places whose markers the map's clusterers hold. */
	private static String places(MapView map) {
		List<String> names = new ArrayList<String>();
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof GridMarkerClusterer) {
				// The items are read through the field "mItems", so this breaks if the clusterer
				// renames it.
				for (Marker marker : ReflectionHelpers.<List<Marker>>getField(overlay, "mItems")) {
					names.add(((Entity) marker.getRelatedObject()).getNome());
				}
			}
		}
		// The list prints as "[a, b]", the form compared with a literal string.
		return names.toString();
	}

	/** A finger's tap on the map dy pixels below the place's point (a pin stands above it), confirmed. */
	private static void tap(MapView map, GeoPoint place, int dy) {
		// The result is in pixels of the whole world map at this zoom. Subtracting the screen
		// rectangle's corner gives view coordinates.
		Point p = map.getProjection().toMapPixels(place, null);
		Rect screen = map.getProjection().getIntrinsicScreenRect();
		float x = p.x - screen.left;
		float y = p.y - screen.top + dy;
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up comes 50 ms after down at the same point, so it is a tap, not a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Two seconds covers the double-tap timeout. A single tap is confirmed only after it, and
		// the zoom animation then runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
