package it.jalrofen.roma.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.InserimentoPinActivity;
import it.jalrofen.roma.activity.PrenotaTaxiActivity;
import it.jalrofen.roma.activity.RegistrazioneActivity;
import it.jalrofen.roma.activity.TaxiActivity;
import stubserver.TaxiHandler;

/** J15: sign-up from the taxi screen, then the PIN. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void setUp() {
        Taxi.start();
    }

    @Test
    public void signUpThenWrongAndRightPin() {
        TaxiActivity taxi = Robolectric.setupActivity(TaxiActivity.class);
        Taxi.click(taxi, R.id.taxi_via_app);
        Intent next = shadowOf(taxi).getNextStartedActivity();
        assertEquals(RegistrazioneActivity.class.getName(), next.getComponent().getClassName());

        RegistrazioneActivity registrazione = Robolectric.buildActivity(RegistrazioneActivity.class, next).setup().get();
        ((EditText) registrazione.findViewById(R.id.registrazione_nome)).setText("Mario");
        ((EditText) registrazione.findViewById(R.id.registrazione_cognome)).setText("Rossi");
        ((EditText) registrazione.findViewById(R.id.registrazione_email)).setText("mario.rossi@posta.it");
        ((EditText) registrazione.findViewById(R.id.registrazione_telefono)).setText(Taxi.TEL);
        Taxi.click(registrazione, R.id.registrazione_privacy_check);
        Taxi.click(registrazione, R.id.registrazione_marketing_declino_text);
        Taxi.click(registrazione, R.id.registrazione_marketing_partner_declino_text);
        Taxi.click(registrazione, R.id.registrazione_prosegui);
        Taxi.waitFor(() -> shadowOf(registrazione).getNextStartedActivity() != null || registrazione.isFinishing());
        assertTrue(registrazione.isFinishing());
        assertEquals(InserimentoPinActivity.class.getName(), shadowOf(registrazione).getNextStartedActivity().getComponent().getClassName());

        // signed up, not yet confirmed: "via app" asks the service and opens the PIN screen
        Taxi.click(taxi, R.id.taxi_via_app);
        Taxi.waitFor(() -> shadowOf(taxi).peekNextStartedActivity() != null);
        next = shadowOf(taxi).getNextStartedActivity();
        assertEquals(InserimentoPinActivity.class.getName(), next.getComponent().getClassName());

        InserimentoPinActivity pin = Robolectric.buildActivity(InserimentoPinActivity.class, next).setup().get();
        assertEquals(Taxi.TEL, Taxi.text(pin, R.id.inserimento_pin_tel));
        String right = TaxiHandler.pin(Taxi.TEL);
        ((EditText) pin.findViewById(R.id.inserimento_pin_pin)).setText(right.equals("0000") ? "1111" : "0000");
        Taxi.click(pin, R.id.inserimento_pin_invia);
        assertEquals(pin.getString(R.string.inserimento_pin_non_valido), Taxi.dialog(pin));
        Taxi.clickDialog(pin, R.id.yes_no_dialog_positive_button);

        ((EditText) pin.findViewById(R.id.inserimento_pin_pin)).setText(right);
        Taxi.click(pin, R.id.inserimento_pin_invia);
        assertEquals(pin.getString(R.string.registrazione_completata), Taxi.dialog(pin));
        Taxi.clickDialog(pin, R.id.yes_no_dialog_positive_button);
        assertEquals(PrenotaTaxiActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());

        // confirmed: "via app" goes straight to booking
        Taxi.click(taxi, R.id.taxi_via_app);
        Taxi.waitFor(() -> shadowOf(taxi).peekNextStartedActivity() != null);
        assertEquals(PrenotaTaxiActivity.class.getName(), shadowOf(taxi).getNextStartedActivity().getComponent().getClassName());
    }
}
