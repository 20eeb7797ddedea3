/*
 * Drives the route planner, the saved routes and the travel options opened from a place, under the
 * Italian locale, against the stub server. It reuses the text helpers of OrariTest, so each check
 * compares bracketed texts, and rows renders every step through the adapter. Routes are requested
 * through the planner form, with partenzaAlle10 setting the departure to tomorrow at 10:00, while
 * stepsAndSaving hands hand-built step maps directly to IndicazioniPercorsoFragment. Saved routes
 * go through DatabaseAccess, both to seed the list and to check what the star stored.
 */
package it.jalrofen.roma.transport;

import static it.jalrofen.roma.transport.OrariTest.clickRow;
import static it.jalrofen.roma.transport.OrariTest.dialog;
import static it.jalrofen.roma.transport.OrariTest.shows;
import static it.jalrofen.roma.transport.OrariTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;

import apphost.Host;
import apphost.Start;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.EntityActivity;
import it.jalrofen.roma.activity.PercorsiSalvatiActivity;
import it.jalrofen.roma.activity.PianificaPercorsoActivity;
import it.jalrofen.roma.activity.SelezioneOpzioniViaggioActivity;
import it.jalrofen.roma.activity.TrasportiActivity;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.IndicazioniPercorsoFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.FavouriteRoute;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.widget.CheckableImageView;
import stubserver.StubServer;

/** J13 route planner, J14 saved routes, J6's "navigate". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class PianificaTest {

	@Before
	public void device() {
		Start.launcher();
		StubServer.start();
		IlJalrofenSession.getInstance().setConnection(true);
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Pops the next started intent, checks its target class and builds that activity, fully
		// set up, from the intent, extras included.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The texts of all the steps' rows. */
	static String rows(Activity planner) {
		ListView list = (ListView) planner.findViewById(R.id.indicazioni_percorso_lista);
		StringBuilder sb = new StringBuilder();
		// getView with no recycled view renders every step through the adapter, including rows the
		// list view has not laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	/** Departure tomorrow at 10:00, picked in the date-time dialog. */
	private static void partenzaAlle10(Activity planner) {
		planner.findViewById(R.id.trova_percorso_sceltaOra).performClick();
		// Called here only for its main-looper idle, so the picker dialog is showing before
		// getLatestDialog.
		dialog();
		Dialog picker = ShadowDialog.getLatestDialog();
		Calendar domani = Calendar.getInstance();
		// Adding one day rolls over the month and the year: on 31 December the picked date is 1
		// January of the next year. Calendar months are zero-based like DatePicker's, so they pass
		// through unchanged.
		domani.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) picker.findViewById(R.id.date_time_picker_data)).updateDate(domani.get(Calendar.YEAR), domani.get(Calendar.MONTH), domani.get(Calendar.DAY_OF_MONTH));
		((TimePicker) picker.findViewById(R.id.date_time_picker_ora)).setHour(10);
		((TimePicker) picker.findViewById(R.id.date_time_picker_ora)).setMinute(0);
		picker.findViewById(R.id.date_time_picker_ok).performClick();
	}

	/** A walking route from the given start to Via della Conciliazione 4, leaving tomorrow at 10:00. */
	private static void aPiediAlle10(Activity planner, String partenza) {
		((TextView) planner.findViewById(R.id.trova_percorso_partenza)).setText(partenza);
		((TextView) planner.findViewById(R.id.trova_percorso_destinazione)).setText("Via della Conciliazione 4");
		// The whole form is filled before the search is pressed: the addresses, then the time,
		// then walking as the mode.
		partenzaAlle10(planner);
		planner.findViewById(R.id.trova_percorso_piedi_text).performClick();
		planner.findViewById(R.id.trova_percorso_cerca).performClick();
	}

	@Test
	public void typedAddressesSavedReopenedDeleted() {
		TrasportiActivity trasporti = Robolectric.buildActivity(TrasportiActivity.class).setup().get();
		clickRow(trasporti, R.id.trasporti_list, 0);
		PianificaPercorsoActivity planner = next(trasporti, PianificaPercorsoActivity.class);
		// walking only: one step on foot
		aPiediAlle10(planner, "Piazza dei Cinquecento 1");
		// The summary appears only after the reply, so its times are polled before the steps are
		// read.
		assertTrue(shows(planner, "[10:00 - 10:45]"));
		assertEquals("[][Piazza dei Cinquecento 1][A piedi verso\nVia della Conciliazione 4][46 min][3,4 km]", rows(planner));
		// Back returns to the form with both addresses kept; only the time and the bus mode are
		// set again.
		planner.onBackPressed();
		partenzaAlle10(planner);
		planner.findViewById(R.id.trova_percorso_bus_text).performClick();
		planner.findViewById(R.id.trova_percorso_cerca).performClick();
		assertTrue(shows(planner, "[10:00 - 10:27]"));
		assertEquals("[][Piazza dei Cinquecento 1][A piedi verso\nTermini][1 min][46 m]"
				+ "[64][Termini][Prendi l'autobus ATAC verso\nTraspontina/Conciliazione][15 min][3,5 km]"
				+ "[][Traspontina/Conciliazione][A piedi verso\nVia della Conciliazione 4][3 min][171 m]", rows(planner));
		// The container starts with the route's summary: both ends, the times, the total duration
		// and the distance.
		assertTrue(texts(planner.findViewById(R.id.container)).startsWith("[Piazza dei Cinquecento 1][Via della Conciliazione 4][10:00 - 10:27][28 min][3,7 km]"));

		// The star stores the route; the menu activity is still alive, so its row 3 opens the
		// saved routes next.
		planner.findViewById(R.id.indicazioni_percorso_preferito).performClick();
		assertTrue(dialog().contains("Percorso salvato"));

		clickRow(trasporti, R.id.trasporti_list, 3);
		PercorsiSalvatiActivity salvati = next(trasporti, PercorsiSalvatiActivity.class);
		assertTrue(texts(salvati.findViewById(R.id.container)).contains("[Piazza dei Cinquecento 1][Via della Conciliazione 4]"));
		clickRow(salvati, R.id.percorsi_salvati_list, 0);
		// Reopening a saved route fills the form's destination, and searching again shows the star
		// checked because the route is stored.
		PianificaPercorsoActivity riaperto = next(salvati, PianificaPercorsoActivity.class);
		assertEquals("Via della Conciliazione 4", ((TextView) riaperto.findViewById(R.id.trova_percorso_destinazione)).getText().toString());
		partenzaAlle10(riaperto);
		riaperto.findViewById(R.id.trova_percorso_bus_text).performClick();
		riaperto.findViewById(R.id.trova_percorso_cerca).performClick();
		assertTrue(shows(riaperto, "[10:00 - 10:27]"));
		assertTrue(((CheckableImageView) riaperto.findViewById(R.id.indicazioni_percorso_preferito)).isChecked());

		// The saved-routes screen is still alive, so its delete control still works; the list
		// drops the route after the confirmation's positive button.
		salvati.findViewById(R.id.item_percorsi_salvati_elimina).performClick();
		assertTrue(dialog().contains("Vuoi eliminare questo percorso salvato?"));
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_dialog_positive_button).performClick();
		assertTrue(Host.runUntil(() -> !texts(salvati.findViewById(R.id.container)).contains("Conciliazione"), 5000));
	}

	@Test
	public void aSavedRouteDeletedAfterARotationLeavesTheList() {
		FavouriteRoute route = new FavouriteRoute();
		route.setPartenza("Via Nazionale 194");
		route.setDestinazione("Via Ottaviano 32");
		// The route is stored before the screen is built, so it is listed from the start; only the
		// two addresses are set.
		DatabaseAccess.getInstance(RuntimeEnvironment.getApplication()).saveFavouriteRoute(route);
		ActivityController<PercorsiSalvatiActivity> controller = Robolectric.buildActivity(PercorsiSalvatiActivity.class).setup();
		// The deletion is done on the recreated instance, the one controller.get returns.
		controller.recreate();
		final PercorsiSalvatiActivity salvati = controller.get();
		assertTrue(texts(salvati.findViewById(R.id.container)).contains("[Via Nazionale 194][Via Ottaviano 32]"));
		salvati.findViewById(R.id.item_percorsi_salvati_elimina).performClick();
		assertTrue(dialog().contains("Vuoi eliminare questo percorso salvato?"));
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_dialog_positive_button).performClick();
		assertTrue(Host.runUntil(() -> !texts(salvati.findViewById(R.id.container)).contains("Ottaviano"), 5000));
	}

	/** The device at Termini, its GPS on. */
	private static void deviceAtTermini() {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled with a last known fix at Termini, stamped with the current time.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location termini = new Location(LocationManager.GPS_PROVIDER);
		termini.setLatitude(41.9012);
		termini.setLongitude(12.5013);
		termini.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, termini);
	}

	@Test
	public void navigateFromAPlaceStartsAtThePosition() {
		deviceAtTermini();
		Entity colosseo = new Entity();
		colosseo.setId(1);
		colosseo.setNome_ita("Colosseo");
		colosseo.setLat(41.8902);
		colosseo.setLng(12.4922);
		// The place is built in code and passed whole as the ENTITY extra; only the id, nome_ita
		// and the coordinates are set.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityActivity.class).putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", colosseo);
		EntityActivity scheda = Robolectric.buildActivity(EntityActivity.class, intent).setup().get();
		scheda.findViewById(R.id.fragment_entity_buttonnavigatore).performClick();
		SelezioneOpzioniViaggioActivity opzioni = next(scheda, SelezioneOpzioniViaggioActivity.class);
		// The options screen lists the place name and five choices; row 0 opens the planner.
		assertTrue(texts(opzioni.getWindow().getDecorView()).contains("[Colosseo][Pianifica percorso][Orari bus][Prenota taxi][Percorsi salvati][Navigatore]"));
		clickRow(opzioni, R.id.selezione_opzione_viaggio_list, 0);
		PianificaPercorsoActivity planner = next(opzioni, PianificaPercorsoActivity.class);
		// Both ends are filled from positions, the start from the device fix and the end from the
		// place; the double spaces are part of the expected addresses.
		assertTrue(Host.runUntil(() -> texts(planner.findViewById(R.id.container)).startsWith("[Piazza dei Cinquecento  1][Piazza del Colosseo  1]"), 15000));
		partenzaAlle10(planner);
		planner.findViewById(R.id.trova_percorso_metro_text).performClick();
		planner.findViewById(R.id.trova_percorso_cerca).performClick();
		// Only the start time is fixed; the arrival minutes are left open.
		assertTrue(shows(planner, "[10:00 - 10:"));
		assertEquals("[][Piazza dei Cinquecento  1][A piedi verso\nTermini Metro B][2 min][79 m]"
				+ "[MEB][Termini Metro B][Prendi la metro ATAC verso\nColosseo Metro B][4 min][1,3 km]"
				+ "[][Colosseo Metro B][A piedi verso\nPiazza del Colosseo  1][2 min][100 m]", rows(planner));
	}

	/** Where the device position has no address (the geocoder out of reach), the start the user types is the start. */
	@Test
	public void aTypedStartReplacesAPositionWithoutAddress() {
		deviceAtTermini();
		PianificaPercorsoActivity planner;
		// HTTPS requests made while the planner starts go through the proxy set here; the
		// properties are cleared in finally, before the route request is made.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		try {
			planner = Robolectric.buildActivity(PianificaPercorsoActivity.class).setup().get();
			// The wait ends once a dialog has been shown and is no longer showing.
			assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 15000));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		// The typed start must replace the position that has no address: the first row starts at
		// Via Nazionale 194.
		aPiediAlle10(planner, "Via Nazionale 194");
		assertTrue(shows(planner, "[10:00 - "));
		assertTrue(rows(planner), rows(planner).startsWith("[][Via Nazionale 194][A piedi verso\nVia della Conciliazione 4]"));
	}

	@Test
	public void stepsAndSaving() {
		ActivityController<PianificaPercorsoActivity> controller = Robolectric.buildActivity(PianificaPercorsoActivity.class).setup();
		PianificaPercorsoActivity planner = controller.get();
		// Steps alternate nodo and tratto, and each is wrapped below in a one-key map keyed by its
		// kind. The first and last nodo are Punto su mappa, and the rows show the two Positions in
		// their place.
		Object[][] passi = {
				{"nodo", nodo("Punto su mappa", "08:00")}, {"tratto", tratto("P", "", 300, 400)},
				{"nodo", nodo("Termini MA", "08:06")}, {"tratto", tratto("M", "MEA", 720, 4245)},
				{"nodo", nodo("Ottaviano MA", "08:18")}, {"tratto", tratto("I", "", 59, 60)},
				{"nodo", nodo("Ottaviano", "08:20")}, {"tratto", tratto("B", "49", 600, 2100)},
				{"nodo", nodo("Musei Vaticani", "08:35")}, {"tratto", tratto("T", "FL3", 1500, 5600)},
				{"nodo", nodo("Punto su mappa", "09:05")}};
		HashMap[] indicazioni = new HashMap[passi.length];
		for (int i = 0; i < passi.length; i++) {
			indicazioni[i] = new HashMap<String, Object>();
			indicazioni[i].put(passi[i][0], passi[i][1]);
		}
		HashMap<String, Object> stat = new HashMap<String, Object>();
		// The summary reads these as seconds and metres: 3900 becomes 65 min, shown as 1 h 5 min,
		// and 12405 is shown as 12,4 km.
		stat.put("tempo_totale", 3900);
		stat.put("distanza_totale", 12405);
		// The destination's 1000, 1000 coordinates are stored as given, as the saved-route check
		// further down asserts.
		planner.getSupportFragmentManager().beginTransaction().replace(R.id.container, IndicazioniPercorsoFragment.newInstance(
				new Position("Via Nazionale 194", 41.9003, 12.4917), new Position("Via Ottaviano 32", 1000, 1000), stat, indicazioni)).commit();
		// Runs the commit now, so the fragment's views exist before the texts are read.
		planner.getSupportFragmentManager().executePendingTransactions();
		assertTrue(texts(planner.findViewById(R.id.container)).startsWith("[Via Nazionale 194][Via Ottaviano 32][08:00 - 09:05][1 h 5 min][12,4 km]"));
		// Each tratto gives one row, running from the preceding nodo toward the following one.
		// tempo 300 reads 5 min, 720 reads 12 min and 59 reads 1 min; distanza 400 reads 400 m and
		// 4245 reads 4,2 km.
		assertEquals("[][Via Nazionale 194][A piedi verso\nTermini Metro A][5 min][400 m]"
				+ "[MEA][Termini Metro A][Prendi la metro ATAC verso\nOttaviano Metro A][12 min][4,2 km]"
				+ "[][Ottaviano Metro A][A piedi verso\nOttaviano][1 min][60 m]"
				+ "[49][Ottaviano][Prendi l'autobus ATAC verso\nMusei Vaticani][10 min][2,1 km]"
				+ "[FL3][Musei Vaticani][Prendi il treno verso\nVia Ottaviano 32][25 min][5,6 km]", rows(planner));
		// turned, the screen shows the same route
		String steps = rows(planner);
		// recreate returns the new instance, whose rows must equal those read before it.
		planner = controller.recreate().get();
		assertTrue(texts(planner.findViewById(R.id.container)).startsWith("[Via Nazionale 194][Via Ottaviano 32][08:00 - 09:05][1 h 5 min][12,4 km]"));
		assertEquals(steps, rows(planner));

		// the star saves the route (its two ends as given) and a second touch removes it
		DatabaseAccess db = DatabaseAccess.getInstance(planner);
		planner.findViewById(R.id.indicazioni_percorso_preferito).performClick();
		assertTrue(dialog().contains("Percorso salvato"));
		// The route is looked up by its two addresses, which returns a list; its first entry is
		// the route the star just stored.
		FavouriteRoute salvato = db.getFavouriteRoute("Via Nazionale 194", "Via Ottaviano 32").get(0);
		assertEquals(41.9003, salvato.getPartenzaLat(), 0);
		assertEquals(1000, salvato.getDestinazioneLat(), 0);
		// A second touch on the same star removes the route, leaving none stored for those
		// addresses.
		planner.findViewById(R.id.indicazioni_percorso_preferito).performClick();
		assertTrue(dialog().contains("Percorso rimosso dai salvati"));
		assertTrue(db.getFavouriteRoute("Via Nazionale 194", "Via Ottaviano 32").isEmpty());
	}

	@Test
	@Config(qualifiers = "it-land-xhdpi")
	public void routeFitsTheMapBesideTheStepsInLandscape() {
		PianificaPercorsoActivity planner = Robolectric.buildActivity(PianificaPercorsoActivity.class).setup().get();
		aPiediAlle10(planner, "Piazza dei Cinquecento 1");
		assertTrue(shows(planner, "[10:00 - 10:45]"));
		OnlineMapFragment map = (OnlineMapFragment) planner.getSupportFragmentManager().findFragmentById(R.id.map);
		View view = map.getView();
		// A walking route draws one polyline; each of its points is projected to screen pixels and
		// must fall strictly inside the map view, edges excluded.
		assertEquals(1, map.getExtendedMap().getMap().getPolylines().size());
		for (Polyline route : map.getExtendedMap().getMap().getPolylines()) {
			for (LatLng point : route.getPoints()) {
				Point shown = map.getExtendedMap().getProjection().toScreenLocation(point);
				assertTrue(shown.toString(), shown.x > 0 && shown.x < view.getWidth() && shown.y > 0 && shown.y < view.getHeight());
			}
		}
	}

	/**
	 * Builds a node that the fragment reads by the keys nome and orario.
	 */
	private static HashMap<String, Object> nodo(String nome, String orario) {
		HashMap<String, Object> nodo = new HashMap<String, Object>();
		nodo.put("nome", nome);
		nodo.put("orario", orario);
		return nodo;
	}

	/**
	 * Builds a leg: linea is always empty, and tempo and distanza are the numbers the rows show as
	 * minutes and as metres or kilometres.
	 */
	private static HashMap<String, Object> tratto(String mezzo, String idLinea, int tempo, int distanza) {
		HashMap<String, Object> tratto = new HashMap<String, Object>();
		tratto.put("mezzo", mezzo);
		tratto.put("id_linea", idLinea);
		tratto.put("linea", "");
		tratto.put("tempo", tempo);
		tratto.put("distanza", distanza);
		return tratto;
	}
}
