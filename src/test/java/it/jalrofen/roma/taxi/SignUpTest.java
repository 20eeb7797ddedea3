/*
 * Drives a new user from the taxi screen through the sign-up form and the PIN screen, against the
 * stub servers that TaxiSteps.start launches before each run. The same TaxiActivity instance is
 * clicked three times, and what it starts depends on the state the earlier steps left: first the
 * form, then the PIN screen once signed up, then booking once the PIN is checked. Each started
 * intent is popped with getNextStartedActivity and passed to buildActivity, so the next screen
 * receives its extras.
 */
package it.jalrofen.roma.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.InserimentoPinActivity;
import it.jalrofen.roma.activity.PrenotaTaxiActivity;
import it.jalrofen.roma.activity.RegistrazioneActivity;
import it.jalrofen.roma.activity.TaxiActivity;
import it.jalrofen.roma.activity.WebViewActivity;
import stubserver.TaxiHandler;

/** J15: sign-up from the taxi screen, then the PIN. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void setUp() {
        TaxiSteps.start();
    }

    @Test
    public void signUpThenWrongAndRightPin() {
        TaxiActivity taxi = Robolectric.setupActivity(TaxiActivity.class);
        // With no one signed up, the click starts the form at once, so the intent can be read
        // without waiting.
        TaxiSteps.click(taxi, R.id.taxi_via_app);
        Intent next = shadowOf(taxi).getNextStartedActivity();
        assertEquals(RegistrazioneActivity.class.getName(), next.getComponent().getClassName());

        RegistrazioneActivity registrazione = Robolectric.buildActivity(RegistrazioneActivity.class, next).setup().get();
        TaxiSteps.click(registrazione, R.id.registrazione_privacy);
        // getNextStartedActivity pops the intent, so the later check of what the form starts sees
        // only what the submit starts.
        Intent privacy = shadowOf(registrazione).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        // Only the prefix is fixed: whatever follows lang= is not checked.
        assertTrue(privacy.getStringExtra("it.jalrofen.roma.IlJalrofen.WEB_VIEW_URL").startsWith("https://www.citta-taxi.example/?p=privacy&lang="));
        TaxiSteps.type(registrazione, R.id.registrazione_nome, "Mario");
        TaxiSteps.type(registrazione, R.id.registrazione_cognome, "Rossi");
        TaxiSteps.type(registrazione, R.id.registrazione_email, "mario.rossi@posta.it");
        // The shared number is the one the PIN screen must show later and the key for the stub's
        // PIN lookup.
        TaxiSteps.type(registrazione, R.id.registrazione_telefono, TaxiSteps.TEL);
        TaxiSteps.click(registrazione, R.id.registrazione_privacy_check);
        TaxiSteps.click(registrazione, R.id.registrazione_marketing_declino_text);
        TaxiSteps.click(registrazione, R.id.registrazione_marketing_partner_declino_text);
        TaxiSteps.click(registrazione, R.id.registrazione_prosegui);
        // Submitting goes through the service, so the test polls for up to ten seconds until the
        // form finishes, and only then reads what it started.
        TaxiSteps.waitFor(() -> registrazione.isFinishing());
        assertEquals(InserimentoPinActivity.class.getName(), shadowOf(registrazione).getNextStartedActivity().getComponent().getClassName());

        // signed up, not yet confirmed: "via app" asks the service and opens the PIN screen
        TaxiSteps.click(taxi, R.id.taxi_via_app);
        // peek leaves the intent queued for the get on the next line; the wait is needed because
        // this click now waits for a reply before starting anything.
        TaxiSteps.waitFor(() -> shadowOf(taxi).peekNextStartedActivity() != null);
        next = shadowOf(taxi).getNextStartedActivity();
        assertEquals(InserimentoPinActivity.class.getName(), next.getComponent().getClassName());

        // The controller is kept so that the same screen can be recreated, as on a rotation.
        ActivityController<InserimentoPinActivity> controller = Robolectric.buildActivity(InserimentoPinActivity.class, next).setup();
        InserimentoPinActivity pin = controller.get();
        assertEquals(TaxiSteps.TEL, TaxiSteps.text(pin, R.id.inserimento_pin_tel));
        String right = TaxiHandler.pin(TaxiSteps.TEL);
        // Picks a PIN that is sure to be wrong: 0000, unless 0000 is the right one, in which case
        // 1111.
        TaxiSteps.type(pin, R.id.inserimento_pin_pin, right.equals("0000") ? "1111" : "0000");
        TaxiSteps.click(pin, R.id.inserimento_pin_invia);
        TaxiSteps.dialog(pin, pin.getString(R.string.inserimento_pin_non_valido));
        // turned, the screen keeps the number, and the message its button
        pin = controller.recreate().get();
        assertEquals(TaxiSteps.TEL, TaxiSteps.text(pin, R.id.inserimento_pin_tel));
        TaxiSteps.dialog(pin, pin.getString(R.string.inserimento_pin_non_valido));
        // The dialog is the fragment tagged dialog; its negative button, read from the fragment's
        // own view, must say OK.
        assertEquals("OK", TaxiSteps.text(pin.getSupportFragmentManager().findFragmentByTag("dialog").getView(), R.id.yes_no_dialog_negative_button));
        // Closing the error frees the PIN field for a second attempt on the same, recreated
        // instance.
        TaxiSteps.clickDialog(pin, R.id.yes_no_dialog_negative_button);

        TaxiSteps.type(pin, R.id.inserimento_pin_pin, right);
        TaxiSteps.click(pin, R.id.inserimento_pin_invia);
        // The right PIN completes the sign-up; the positive button of the dialog that follows
        // starts booking.
        TaxiSteps.dialog(pin, pin.getString(R.string.registrazione_completata));
        TaxiSteps.clickDialog(pin, R.id.yes_no_dialog_positive_button);
        assertEquals(PrenotaTaxiActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());

        // confirmed: "via app" goes straight to booking
        TaxiSteps.click(taxi, R.id.taxi_via_app);
        // The wait allows for a reply before booking is started, so it is polled the same way as
        // the previous click.
        TaxiSteps.waitFor(() -> shadowOf(taxi).peekNextStartedActivity() != null);
        assertEquals(PrenotaTaxiActivity.class.getName(), shadowOf(taxi).getNextStartedActivity().getComponent().getClassName());
    }
}
