/*
 * Books taxis on the booking screen that setUp builds with tab position 3, after TaxiSteps has
 * prepared the app and a confirmed user. Each test fills the departure in one of three ways: typed
 * with an autocomplete suggestion, picked on LocationPickerActivity's map, or taken from the last
 * known GPS location. It optionally sets a time through DateTimePickerFragment, accepts privacy
 * and confirms. confirmAndListTrips then follows the finished screen to ElencoViaggiActivity and
 * returns its list once one row shows. prenota is reassigned after a recreate, so later steps act
 * on the current screen.
 */
package it.jalrofen.roma.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.ElencoViaggiActivity;
import it.jalrofen.roma.activity.LocationPickerActivity;
import it.jalrofen.roma.activity.PrenotaTaxiActivity;
import it.jalrofen.roma.fragment.DateTimePickerFragment;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.widget.GoogleAutoCompleteTextView;

/** J16: a taxi for an address typed or picked on the map, now or at a time; the trips then list it. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * Kept so a test can recreate the screen; prenota must then be refreshed from it.
     */
    private ActivityController<PrenotaTaxiActivity> controller;
    private PrenotaTaxiActivity prenota;

    @Before
    public void setUp() throws Exception {
        TaxiSteps.start();
        TaxiSteps.confirmedUser();
        controller = Robolectric.buildActivity(PrenotaTaxiActivity.class,
                new Intent().putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 3)).setup();
        prenota = controller.get();
        TaxiSteps.shown(prenota);
    }

    @Test
    public void typedAddressNowIsARide() {
        // The name is prefilled from the confirmed user, and the time defaults to now.
        assertEquals("Mario Rossi", TaxiSteps.text(prenota, R.id.prenota_taxi_nome_cognome));
        assertEquals(prenota.getString(R.string.trova_percorso_adesso), TaxiSteps.text(prenota, R.id.prenota_taxi_orario));

        // the code's own messages: a missing field, then the privacy box
        TaxiSteps.click(prenota, R.id.prenota_taxi_prenota);
        // Booking with an empty departure sets the edittext_vuoto error on that field before any
        // other check.
        assertEquals(prenota.getString(R.string.edittext_vuoto), ((EditText) prenota.findViewById(R.id.prenota_taxi_partenza)).getError());

        // a suggestion fills street and number
        final GoogleAutoCompleteTextView partenza = (GoogleAutoCompleteTextView) prenota.findViewById(R.id.prenota_taxi_partenza);
        TaxiSteps.type(prenota, R.id.prenota_taxi_partenza, "Nazionale");
        // Suggestions arrive asynchronously, so the test waits for the popup before choosing the
        // first entry.
        TaxiSteps.waitFor(() -> partenza.isPopupShowing());
        partenza.setListSelection(0);
        partenza.performCompletion();
        assertEquals("Via Nazionale", partenza.getText().toString());
        // Completion splits the suggestion: the street goes into the departure field and the civic
        // number into its own field, compared here trimmed.
        assertEquals("194", TaxiSteps.text(prenota, R.id.prenota_taxi_num_civico).trim());

        TaxiSteps.click(prenota, R.id.prenota_taxi_prenota);
        // Once the address is filled, the next missing item is the privacy box, whose error is set
        // on the CheckBox.
        assertEquals(prenota.getString(R.string.edittext_checkbox_privacy), ((CheckBox) prenota.findViewById(R.id.prenota_taxi_privacy_check)).getError());
        TaxiSteps.click(prenota, R.id.prenota_taxi_privacy_check);
        TaxiSteps.click(prenota, R.id.prenota_taxi_prenota);
        TaxiSteps.waitFor(() -> prenota.findViewById(R.id.prenota_taxi_conferma_partenza) != null);
        // The summary is the departure label followed by street, two spaces, number, a comma and
        // the city.
        assertEquals(prenota.getString(R.string.prenota_taxi_conferma_partenza) + "Via Nazionale  194, Roma", TaxiSteps.text(prenota, R.id.prenota_taxi_conferma_partenza));
        // turned, the summary shows the same booking
        prenota = controller.recreate().get();
        assertEquals(prenota.getString(R.string.prenota_taxi_conferma_partenza) + "Via Nazionale  194, Roma", TaxiSteps.text(prenota, R.id.prenota_taxi_conferma_partenza));

        // offline the order doesn't go
        IlJalrofenSession.getInstance().setConnection(false);
        TaxiSteps.click(prenota, R.id.prenota_taxi_conferma_button);
        // Offline, confirming raises the no_rete_taxi dialog; its positive button closes it, and
        // the connection is restored before the order that goes through.
        TaxiSteps.dialog(prenota, prenota.getString(R.string.no_rete_taxi));
        TaxiSteps.clickDialog(prenota, R.id.yes_no_dialog_positive_button);
        IlJalrofenSession.getInstance().setConnection(true);

        View riga = confirmAndListTrips().getChildAt(0);
        // An order for now is listed with the elenco_viaggi_num_corsa label followed by 1, the
        // first order's number.
        assertEquals(prenota.getString(R.string.elenco_viaggi_num_corsa) + 1, TaxiSteps.text(riga, R.id.item_elenco_viaggi_lista_num_prenotazione));
        assertEquals("Via Nazionale  194", TaxiSteps.text(riga, R.id.item_elenco_viaggi_lista_indirizzo));
        assertEquals("Roma", TaxiSteps.text(riga, R.id.item_elenco_viaggi_lista_comune));
    }

    @Test
    public void addressPickedOnTheMapAtATimeIsABooking() {
        TaxiSteps.click(prenota, R.id.prenota_taxi_scegli_partenza);
        // The picker is started for a result, so it is built from the recorded intent, and its
        // result is fed back with receiveResult.
        ShadowActivity.IntentForResult picking = shadowOf(prenota).getNextStartedActivityForResult();
        assertEquals(LocationPickerActivity.class.getName(), picking.intent.getComponent().getClassName());
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, picking.intent).setup().get();
        SupportMapFragment map = (SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.container);
        // A map click at these coordinates, then a click on the info window, makes the picker
        // finish with RESULT_OK and the chosen place.
        map.getMap().clickMap(new LatLng(41.8964, 12.4821));
        map.getMap().clickInfoWindow();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(prenota).receiveResult(picking.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The address for the picked point is filled asynchronously; the test waits for the street
        // before checking the number.
        TaxiSteps.waitFor(() -> TaxiSteps.text(prenota, R.id.prenota_taxi_partenza).equals("Piazza Venezia"));
        assertEquals("5", TaxiSteps.text(prenota, R.id.prenota_taxi_num_civico).trim());

        TaxiSteps.click(prenota, R.id.prenota_taxi_scegli_orario);
        TaxiSteps.waitFor(() -> prenota.getSupportFragmentManager().findFragmentByTag(DateTimePickerFragment.class.getName()) != null);
        // DatePicker months are zero-based, so 4 is May: 21 May 2030 at 07:45 shows as 21/05/2030
        // 07:45 in the form and as 21/05/2030 - 07:45 in the summary.
        Fragment dialog = prenota.getSupportFragmentManager().findFragmentByTag(DateTimePickerFragment.class.getName());
        ((DatePicker) dialog.getView().findViewById(R.id.date_time_picker_data)).updateDate(2030, 4, 21);
        ((TimePicker) dialog.getView().findViewById(R.id.date_time_picker_ora)).setHour(7);
        ((TimePicker) dialog.getView().findViewById(R.id.date_time_picker_ora)).setMinute(45);
        dialog.getView().findViewById(R.id.date_time_picker_ok).performClick();
        assertEquals("21/05/2030 07:45", TaxiSteps.text(prenota, R.id.prenota_taxi_orario));

        TaxiSteps.click(prenota, R.id.prenota_taxi_privacy_check);
        TaxiSteps.click(prenota, R.id.prenota_taxi_prenota);
        TaxiSteps.waitFor(() -> prenota.findViewById(R.id.prenota_taxi_conferma_button) != null);
        assertEquals("21/05/2030 - 07:45", TaxiSteps.text(prenota, R.id.prenota_taxi_conferma_data));

        View riga = confirmAndListTrips().getChildAt(0);
        // A timed order uses the elenco_viaggi_num_prenotazione label instead, which tells a
        // booking from a ride.
        assertEquals(prenota.getString(R.string.elenco_viaggi_num_prenotazione) + 1, TaxiSteps.text(riga, R.id.item_elenco_viaggi_lista_num_prenotazione));
        assertEquals("Piazza Venezia  5", TaxiSteps.text(riga, R.id.item_elenco_viaggi_lista_indirizzo));
        assertEquals("21/05/2030 07:45", TaxiSteps.text(riga, R.id.item_elenco_viaggi_lista_data));
    }

    @Test
    public void theDevicePositionFillsTheDeparture() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.9097);
        here.setLongitude(12.4768);
        // A new booking screen is built after the last known location is set, so it starts with
        // this position and fills the departure with its street and number.
        shadowOf((LocationManager) prenota.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        final PrenotaTaxiActivity qui = Robolectric.buildActivity(PrenotaTaxiActivity.class).setup().get();
        TaxiSteps.waitFor(() -> TaxiSteps.text(qui, R.id.prenota_taxi_partenza).equals("Via del Corso"));
        assertEquals("12", TaxiSteps.text(qui, R.id.prenota_taxi_num_civico).trim());
    }

    /** Confirms the order and opens the trips, as the answer does; their list once it is there. */
    private ListView confirmAndListTrips() {
        TaxiSteps.click(prenota, R.id.prenota_taxi_conferma_button);
        // The screen finishes once the order is answered; only then is the trips start recorded.
        TaxiSteps.waitFor(() -> prenota.isFinishing());
        Intent next = shadowOf(prenota).getNextStartedActivity();
        assertEquals(ElencoViaggiActivity.class.getName(), next.getComponent().getClassName());
        ElencoViaggiActivity viaggi = Robolectric.buildActivity(ElencoViaggiActivity.class, next).setup().get();
        final ListView lista = (ListView) viaggi.findViewById(R.id.elenco_viaggi_lista);
        // The list loads asynchronously; exactly one row means the single new order is shown.
        TaxiSteps.waitFor(() -> lista.getChildCount() == 1);
        return lista;
    }
}
