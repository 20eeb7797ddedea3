package it.jalrofen.roma.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import apphost.AndroidUrls;
import apphost.Host;
import apphost.Start;
import it.jalrofen.roma.R;
import stubserver.StubServer;
import stubserver.TaxiHandler;

/** What the taxi tests share: the servers, the user's data and the dialog on screen. */
final class TaxiSteps {

    /**
     * The number every taxi test signs up with. The stub service's PIN for it comes from
     * TaxiHandler.pin.
     */
    static final String TEL = "3331234567";

    private TaxiSteps() {
    }

    /** The device (id, Wi-Fi) and the servers, with no one signed up. */
    static void start() {
        // TaxiHandler.reset gives each test a service with no one signed up, whatever an earlier
        // test left.
        Start.launcher();
        AndroidUrls.install();
        StubServer.start();
        TaxiHandler.reset();
    }

    /** A confirmed user: the data as the sign-up form saves it, signed up and with the PIN checked at the service. */
    static void confirmedUser() throws Exception {
        // commit, not apply, so the preferences are on disk before any screen reads them. The file
        // name and keys must match what the sign-up form saves. The service must also know the
        // user: register comes before checkPin for the same number.
        RuntimeEnvironment.getApplication().getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("NOME", "Mario").putString("COGNOME", "Rossi").putString("NUM_TEL", TEL)
                .putBoolean("REGISTRAZIONE_TAXI", true).commit();
        get("https://www.citta-taxi.example/?sez=JSON&p=register&body=" + URLEncoder.encode("{\"nome\":\"Mario\",\"cognome\":\"Rossi\",\"email\":\"m@r.it\",\"telefono\":\"" + TEL + "\"}", "UTF-8"));
        get("https://www.citta-taxi.example/?sez=JSON&p=checkPin&telefono=" + TEL + "&pin=" + TaxiHandler.pin(TEL));
    }

    /** An order of the user's, as the booking sends it (no day: a ride now). */
    static void order(String indirizzo, String giorno, String orario) throws Exception {
        get("https://www.taxi-service.example/mobileapplication.php/json/execute?r=" + URLEncoder.encode("{\"lang\":\"it\",\"mittente\":\"" + TEL
                + "\",\"tipo\":\"inserimentoOrdine\",\"indirizzo\":\"" + indirizzo + "\",\"giorno\":\"" + giorno + "\",\"orario\":\"" + orario + "\"}", "UTF-8"));
    }

    /**
     * Only the request matters, so the body is never read. getInputStream throws on an error
     * status, which fails the test.
     */
    private static void get(String url) throws Exception {
        InputStream in = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
        in.close();
    }

    static void waitFor(Callable<Boolean> condition) {
        // runUntil gives false once 10 seconds pass without the condition, and the assert turns
        // that into a failure.
        assertTrue(Host.runUntil(condition, 10000));
    }

    /** Waits for the dialog on screen to tell the text. */
    static void dialog(final AppCompatActivity activity, final String text) {
        // The wait's result is ignored. The assertion below then reports the text actually shown,
        // or null when no dialog is up.
        Host.runUntil(() -> text.equals(dialogText(activity)), 10000);
        assertEquals(text, dialogText(activity));
    }

    private static String dialogText(AppCompatActivity activity) {
        View view = dialogView(activity);
        // null while no fragment is tagged "dialog" or its view is not created yet.
        return view == null ? null : ((TextView) view.findViewById(R.id.yes_no_dialog_text)).getText().toString();
    }

    private static View dialogView(AppCompatActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog == null ? null : dialog.getView();
    }

    static void clickDialog(AppCompatActivity activity, int button) {
        // Throws NullPointerException when no dialog is up.
        dialogView(activity).findViewById(button).performClick();
        // Runs the host for 100 ms with a condition that is never true, so the click's effects
        // (dismissal, the next dialog) take place.
        Host.runUntil(() -> false, 100);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The activity's window visible and focused, as a device has it once the screen is up (Robolectric's
     * window manager leaves the window's app visibility off: suggestions drop-downs would not show).
     */
    static void shown(Activity activity) {
        // Reflective calls on the platform's hidden view root. The method names must exist in the
        // Android version Robolectric runs.
        Object root = ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl");
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(root, "windowFocusChanged", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Idle so the posted visibility and focus changes take effect before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user types in a field (tapped first, so it has the focus). */
    static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.requestFocus();
        // Robolectric's activity reports the focus it is told
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
