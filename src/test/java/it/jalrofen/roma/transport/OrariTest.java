/*
 * Exercises the transport menu and the timetable screen under the Italian locale, against the stub
 * server, by reading the texts the screens show. texts flattens a view tree into bracketed
 * strings, dialog does the same for the front dialog, and shows polls until either one contains a
 * wanted fragment, so each assertion matches a run of bracketed pieces. Searches go through cerca,
 * which first clears older dialogs, and rows are chosen with clickRow. The setup marks the session
 * as connected; repliesAndErrors later turns the connection off to check the offline messages.
 */
package it.jalrofen.roma.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeSet;

import apphost.Host;
import apphost.Start;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.OrariActivity;
import it.jalrofen.roma.activity.TrasportiActivity;
import it.jalrofen.roma.fragment.DateTimePickerFragment;
import it.jalrofen.roma.session.IlJalrofenSession;
import stubserver.StubServer;

/** J11 transport menu, J12 timetables and live arrivals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class OrariTest {

	@Before
	public void device() {
		Start.launcher();
		StubServer.start();
		IlJalrofenSession.getInstance().setConnection(true);
	}

	/** The texts of a view and its children, each in brackets. */
	static String texts(View view) {
		// A TextView ends the descent, so Buttons and EditTexts, being TextViews, add their text
		// too, and an empty one adds [], as in [Fermata 70003][][Piazza Venezia].
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		// Other views add nothing themselves: a ViewGroup contributes its children's texts depth
		// first in child order, and a plain View gives the empty string.
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The message of the dialog in front, "" when none. */
	static String dialog() {
		// Runs pending main-looper work first, so a dialog posted by the last click is already
		// shown. The latest dialog may be one that was already dismissed, hence the isShowing
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
	}

	static void clickRow(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// getChildAt counts laid-out children, so position matches the adapter position only while
		// the list shows its first row at the top; the id passed is also the position.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** Waits until the screen's container or a dialog shows the text. */
	static boolean shows(final Activity activity, final String text) {
		// Polls for up to 15 seconds and returns false on timeout instead of failing, so callers
		// assert the result.
		return Host.runUntil(() -> texts(activity.findViewById(R.id.container)).contains(text) || dialog().contains(text), 15000);
	}

	private OrariActivity orari() {
		TrasportiActivity trasporti = Robolectric.buildActivity(TrasportiActivity.class).setup().get();
		// Row 1 of the transport menu starts OrariActivity; the started intent is popped and used
		// to build it.
		clickRow(trasporti, R.id.trasporti_list, 1);
		return Robolectric.buildActivity(OrariActivity.class, shadowOf(trasporti).getNextStartedActivity()).setup().get();
	}

	private static void cerca(OrariActivity orari, String testo) {
		// Clearing the recorded dialogs keeps dialog() from matching a message left by an earlier
		// search.
		ShadowDialog.reset();
		((TextView) orari.findViewById(R.id.orari_ricerca)).setText(testo);
		orari.findViewById(R.id.orari_cerca).performClick();
	}

	@Test
	public void stopArrivalsLineRouteAndDepartures() {
		OrariActivity orari = orari();
		cerca(orari, "Venezia");
		// A stop name lists the matching stops; the first row opens that stop's arrivals.
		assertTrue(shows(orari, "[Fermata 70003][Piazza Venezia]"));
		clickRow(orari, R.id.risultati_paline_lista, 0);
		assertTrue(shows(orari, "[64][Stazione San Pietro]"));
		String arrivi = texts(orari.findViewById(R.id.container));
		// Arrival counts and minutes come from the reply, so only their shape is fixed: any number
		// followed by fermata or fermate, then the minutes.
		assertTrue(arrivi, arrivi.matches(".*\\[64\\]\\[Termini\\]\\[\\d+ fermat[ae]\\]\\[\\d+ min\\].*"));

		// Two back presses leave the arrivals and the stop list before the next search.
		orari.onBackPressed();
		orari.onBackPressed();
		cerca(orari, "64");
		assertTrue(shows(orari, "[64][Stazione San Pietro][64][Termini]"));
		clickRow(orari, R.id.risultati_percorsi_lista, 0);
		assertTrue(shows(orari, "[Da: Termini][Direzione: Stazione San Pietro]"));
		String percorso = texts(orari.findViewById(R.id.container));
		// The stop's times: six of them, each with a minute ending in 0, joined by commas and
		// followed by a space.
		assertTrue(percorso, percorso.matches(".*\\[Termini\\]\\[(\\d+:\\d0, ){5}\\d+:\\d0 \\].*"));
		// Tapping the times opens the full departures, which must begin 00:00, 00:10, 00:20.
		orari.findViewById(R.id.item_dettaglio_percorso_lista_orari_wrapper).performClick();
		assertTrue(shows(orari, "[00:00][00:10][00:20]"));
		// The container must begin with the Partenze precedenti entry, then an optional Prossima
		// partenza entry, then 00:00.
		assertTrue(texts(orari.findViewById(R.id.container)).matches("\\[Partenze precedenti\\](\\[Prossima partenza\\])?\\[00:00\\].*"));
	}

	/** A turned screen shows again what it showed, at each step of a stop and of a line. */
	@Test
	public void resultsSurviveRecreation() {
		TrasportiActivity trasporti = Robolectric.buildActivity(TrasportiActivity.class).setup().get();
		clickRow(trasporti, R.id.trasporti_list, 1);
		// The test keeps the controller rather than a single instance: after each recreate it
		// reads controller.get() for the new activity.
		ActivityController<OrariActivity> controller = Robolectric.buildActivity(OrariActivity.class, shadowOf(trasporti).getNextStartedActivity()).setup();
		cerca(controller.get(), "Venezia");
		assertTrue(shows(controller.get(), "[Fermata 70003][Piazza Venezia]"));
		// Each step is checked twice, before and after a recreate, so the restored state must
		// match what the step showed.
		assertTrue(shows(controller.recreate().get(), "[Fermata 70003][Piazza Venezia]"));
		clickRow(controller.get(), R.id.risultati_paline_lista, 0);
		assertTrue(shows(controller.get(), "[64][Stazione San Pietro]"));
		// When the screen is recreated on the arrivals, the header comes back with an empty text
		// between the number and the name, and the arrivals follow.
		assertTrue(shows(controller.recreate().get(), "[Fermata 70003][][Piazza Venezia]"));
		assertTrue(shows(controller.get(), "[64][Stazione San Pietro]"));

		controller.get().onBackPressed();
		controller.get().onBackPressed();
		cerca(controller.get(), "64");
		assertTrue(shows(controller.get(), "[64][Stazione San Pietro][64][Termini]"));
		assertTrue(shows(controller.recreate().get(), "[64][Stazione San Pietro][64][Termini]"));
		clickRow(controller.get(), R.id.risultati_percorsi_lista, 0);
		assertTrue(shows(controller.get(), "[Da: Termini][Direzione: Stazione San Pietro]"));
		assertTrue(shows(controller.recreate().get(), "[Da: Termini][Direzione: Stazione San Pietro]"));
		controller.get().findViewById(R.id.item_dettaglio_percorso_lista_orari_wrapper).performClick();
		assertTrue(shows(controller.get(), "[00:00][00:10][00:20]"));
		assertTrue(shows(controller.recreate().get(), "[00:00][00:10][00:20]"));
	}

	@Test
	@Config(qualifiers = "it-land")
	public void theMapOfALineShowsItsEndStops() {
		IlJalrofenSession.getInstance().setLanguage("EN"); // the stops are still looked up in Rome, Italy
		OrariActivity orari = orari();
		cerca(orari, "64");
		assertTrue(shows(orari, "[64][Stazione San Pietro]"));
		clickRow(orari, R.id.risultati_percorsi_lista, 0);
		// The map itself is returned at once, but the markers arrive later, so their count is
		// polled.
		final GoogleMap map = ((SupportMapFragment) orari.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(Host.runUntil(() -> map.getMarkers().size() == 2, 15000));
		// A TreeSet sorts the descriptions, so the assertion does not depend on the order in which
		// the map holds its markers; arrivo sorts before partenza.
		TreeSet<String> capolinea = new TreeSet<String>();
		for (Marker marker : map.getMarkers()) {
			capolinea.add(marker.getTitle() + ": " + marker.getSnippet() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
		}
		assertEquals("[Capolinea di arrivo: Stazione San Pietro 41.8949,12.4554, Capolinea di partenza: Termini 41.901,12.5008]", capolinea.toString());
	}

	/** The maps the screen holds. */
	static int maps(AppCompatActivity activity) {
		// Null entries in the fragment list count as zero, since instanceof is false for null.
		int maps = 0;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			maps += fragment instanceof SupportMapFragment ? 1 : 0;
		}
		return maps;
	}

	@Test
	@Config(qualifiers = "it-land")
	public void afterARotationOneMapAndTheChosenTime() {
		ActivityController<TrasportiActivity> menu = Robolectric.buildActivity(TrasportiActivity.class).setup();
		// Recreating the menu before counting checks that a restored screen holds one map, not one
		// restored map plus one newly added.
		menu.recreate();
		TrasportiActivity trasporti = menu.get();
		assertEquals(1, maps(trasporti));
		clickRow(trasporti, R.id.trasporti_list, 1);
		ActivityController<OrariActivity> controller = Robolectric.buildActivity(OrariActivity.class, shadowOf(trasporti).getNextStartedActivity()).setup();
		controller.recreate();
		OrariActivity orari = controller.get();
		assertEquals(1, maps(orari));

		orari.findViewById(R.id.orari_sceltaOra).performClick();
		// Idling attaches the picker fragment so that its view can be found by its class-name tag.
		shadowOf(Looper.getMainLooper()).idle();
		View picker = orari.getSupportFragmentManager().findFragmentByTag(DateTimePickerFragment.class.getName()).getView();
		((DatePicker) picker.findViewById(R.id.date_time_picker_data)).updateDate(2030, 4, 21);
		((TimePicker) picker.findViewById(R.id.date_time_picker_ora)).setHour(7);
		((TimePicker) picker.findViewById(R.id.date_time_picker_ora)).setMinute(45);
		// DatePicker months are zero-based: updateDate(2030, 4, 21) with 7:45 is shown as
		// 21-05-2030 07:45 once OK is pressed.
		picker.findViewById(R.id.date_time_picker_ok).performClick();
		assertEquals("Partenza: 21-05-2030 07:45", ((TextView) orari.findViewById(R.id.orari_orario)).getText().toString());
	}

	@Test
	public void repliesAndErrors() {
		OrariActivity orari = orari();
		// a stop number goes straight to its arrivals, named by the reply
		cerca(orari, "70003");
		assertTrue(shows(orari, "[Fermata 70003][][Piazza Venezia]"));
		orari.onBackPressed();
		// a text matching no stop name but an address lists the stops near it, nearest first
		cerca(orari, "Via Nazionale 194");
		assertTrue(shows(orari, "[Fermata 70002][Nazionale/Palazzo Esposizioni][133m]"));
		orari.onBackPressed();
		// Pincio finds neither a stop nor a line; shows checks both the container and a dialog for
		// the message.
		cerca(orari, "Pincio");
		assertTrue(shows(orari, "Nessuna fermata o linea trovata"));
		// A stop number whose reply has no arrivals gives the empty-arrivals message.
		cerca(orari, "70301");
		assertTrue(shows(orari, "Nessun arrivo previsto a questa fermata."));

		// With the connection flag off, a search shows a dialog whose texts are the message, an
		// empty text, the OK button and another empty text.
		IlJalrofenSession.getInstance().setConnection(false);
		cerca(orari, "64");
		assertEquals("[Serve una connessione a Internet per consultare gli orari.][][OK][]", dialog());
		TrasportiActivity trasporti = Robolectric.buildActivity(TrasportiActivity.class).setup().get();
		// Menu rows 0 to 2 each answer with the connection message and start nothing. This is
		// checked once after the loop: a null next intent means none of the three clicks queued
		// one.
		for (int opzione = 0; opzione < 3; opzione++) {
			clickRow(trasporti, R.id.trasporti_list, opzione);
			assertTrue(dialog().startsWith("[Serve una connessione a Internet per"));
		}
		assertNull(shadowOf(trasporti).getNextStartedActivity());
	}
}
