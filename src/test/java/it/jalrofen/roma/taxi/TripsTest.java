/*
 * Checks the list of trips reached from the taxi screen against the stub taxi service. Every test
 * starts from the same setup: a confirmed user, two orders placed directly at the service, the
 * list opened through the taxi screen, and two rows loaded. The fields hold the controller, the
 * activity and the list view, so tests can recreate the screen, click rows and refresh through the
 * menu. After a recreation the activity and the list must be fetched again, because the old ones
 * belong to the destroyed instance.
 */
package it.jalrofen.roma.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.ElencoViaggiActivity;
import it.jalrofen.roma.activity.TaxiActivity;
import stubserver.TaxiHandler;

/** J17: the trips from the taxi screen, a booking's detail, its cancelling; what can be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    /**
     * Kept so that a test can recreate the list screen or reach its intent.
     */
    private ActivityController<ElencoViaggiActivity> controller;
    private ElencoViaggiActivity viaggi;
    private ListView lista;

    @Before
    public void setUp() throws Exception {
        TaxiSteps.start();
        TaxiSteps.confirmedUser();
        // The tests expect the first order, which has neither day nor time, in row 0 and the dated
        // order in row 1.
        TaxiSteps.order("Via del Corso 12, Roma", "", "");
        TaxiSteps.order("Piazza di Spagna 31, Roma", "01/06/2030", "10:00");

        TaxiActivity taxi = Robolectric.setupActivity(TaxiActivity.class);
        TaxiSteps.click(taxi, R.id.taxi_elenco_viaggi);
        Intent next = shadowOf(taxi).getNextStartedActivity();
        assertEquals(ElencoViaggiActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(ElencoViaggiActivity.class, next).setup();
        viaggi = controller.get();
        lista = (ListView) viaggi.findViewById(R.id.elenco_viaggi_lista);
        // Rows load after a reply, so the wait holds every test until both orders are on screen.
        TaxiSteps.waitFor(() -> lista.getChildCount() == 2);
    }

    @Test
    public void detailThenCancelABooking() {
        View ride = lista.getChildAt(0);
        View booking = lista.getChildAt(1);
        // Each label is the string resource followed by the number 1, joined as text, so the ride
        // and the booking are each numbered from 1.
        assertEquals(viaggi.getString(R.string.elenco_viaggi_num_corsa) + 1, TaxiSteps.text(ride, R.id.item_elenco_viaggi_lista_num_prenotazione));
        assertEquals(viaggi.getString(R.string.elenco_viaggi_num_prenotazione) + 1, TaxiSteps.text(booking, R.id.item_elenco_viaggi_lista_num_prenotazione));
        assertEquals("Piazza di Spagna 31", TaxiSteps.text(booking, R.id.item_elenco_viaggi_lista_indirizzo));

        // Tapping the row body opens the detail dialog; its positive button closes it before the
        // cancel step.
        booking.performClick();
        TaxiSteps.dialog(viaggi, "Booking 1002 - 01/06/2030 10:00\nPiazza di Spagna 31\nRoma\nBooked");
        TaxiSteps.clickDialog(viaggi, R.id.yes_no_dialog_positive_button);

        // The row's own cancel control, not the row, starts the two-dialog cancelling: first a
        // confirmation, then the notice that the order was cancelled.
        booking.findViewById(R.id.item_elenco_viaggi_lista_annula_ordine).performClick();
        TaxiSteps.dialog(viaggi, viaggi.getString(R.string.elenco_viaggi_conferma_eliminazione));
        TaxiSteps.clickDialog(viaggi, R.id.yes_no_dialog_positive_button);
        TaxiSteps.dialog(viaggi, viaggi.getString(R.string.elenco_viaggi_ordine_annullato));
        TaxiSteps.clickDialog(viaggi, R.id.yes_no_dialog_positive_button);
        // After the notice the list reloads, and only the Via del Corso row is left.
        TaxiSteps.waitFor(() -> lista.getChildCount() == 1);
        assertEquals("Via del Corso 12", TaxiSteps.text(lista.getChildAt(0), R.id.item_elenco_viaggi_lista_indirizzo));
    }

    @Test
    public void aRideWithItsTaxiCanNoLongerBeCancelled() {
        assertEquals(View.VISIBLE, lista.getChildAt(0).findViewById(R.id.item_elenco_viaggi_lista_annula_ordine).getVisibility());
        assertEquals(View.VISIBLE, lista.getChildAt(1).findViewById(R.id.item_elenco_viaggi_lista_annula_ordine).getVisibility());

        // After the stub is told about order 1001, a menu refresh reloads the list. Only row 0
        // loses its cancel control, and it becomes INVISIBLE rather than GONE, so the row keeps
        // its layout space.
        TaxiHandler.assegna("1001");
        shadowOf(viaggi).clickMenuItem(R.id.elenco_viaggi_aggiorna);
        TaxiSteps.waitFor(() -> lista.getChildAt(0).findViewById(R.id.item_elenco_viaggi_lista_annula_ordine).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, lista.getChildAt(1).findViewById(R.id.item_elenco_viaggi_lista_annula_ordine).getVisibility());
    }

    @Test
    public void afterARotationTheTripsAreShownAndRefreshed() {
        // The recreated activity owns a new list view, so both fields are fetched again before
        // waiting for the two rows.
        controller.recreate();
        viaggi = controller.get();
        lista = (ListView) viaggi.findViewById(R.id.elenco_viaggi_lista);
        TaxiSteps.waitFor(() -> lista.getChildCount() == 2);

        TaxiHandler.assegna("1001");
        shadowOf(viaggi).clickMenuItem(R.id.elenco_viaggi_aggiorna);
        TaxiSteps.waitFor(() -> lista.getChildAt(0).findViewById(R.id.item_elenco_viaggi_lista_annula_ordine).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void leavingDuringARequestTakesTheSpinnerAway() {
        // A second instance that is only created, not started, already shows the spinner while its
        // request runs; destroying it must dismiss that dialog.
        ActivityController<ElencoViaggiActivity> again = Robolectric.buildActivity(ElencoViaggiActivity.class, viaggi.getIntent()).create();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        again.destroy();
        assertFalse(spinner.isShowing());
    }
}
