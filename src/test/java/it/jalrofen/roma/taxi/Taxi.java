package it.jalrofen.roma.taxi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import apphost.AndroidUrls;
import apphost.Host;
import apphost.Start;
import it.jalrofen.roma.R;
import stubserver.StubServer;
import stubserver.TaxiHandler;

/** What the taxi tests share: the servers, the user's data and the dialog on screen. */
final class Taxi {

    static final String TEL = "3331234567";

    private Taxi() {
    }

    /** The device (id, Wi-Fi) and the servers, with no one signed up. */
    static void start() {
        Start.launcher();
        AndroidUrls.install();
        StubServer.start();
        TaxiHandler.reset();
    }

    /** The user's data as the sign-up form saves it. */
    static void saveUser() {
        RuntimeEnvironment.getApplication().getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("NOME", "Mario").putString("COGNOME", "Rossi").putString("NUM_TEL", TEL)
                .putBoolean("REGISTRAZIONE_TAXI", true).commit();
    }

    /** A confirmed user, signed up and with the PIN checked at the sign-up service. */
    static void confirmedUser() throws Exception {
        saveUser();
        get("https://www.citta-taxi.example/?sez=JSON&p=register&body=%7B%22nome%22:%22Mario%22,%22cognome%22:%22Rossi%22,%22email%22:%22m@r.it%22,%22telefono%22:%22" + TEL + "%22%7D");
        get("https://www.citta-taxi.example/?sez=JSON&p=checkPin&telefono=" + TEL + "&pin=" + TaxiHandler.pin(TEL));
    }

    private static void get(String url) throws Exception {
        InputStream in = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
        in.close();
    }

    static void waitFor(Callable<Boolean> condition) {
        assertTrue(Host.runUntil(condition, 10000));
    }

    /** The text of the dialog on screen, once there is one. */
    static String dialog(final AppCompatActivity activity) {
        waitFor(() -> dialogView(activity) != null);
        return ((TextView) dialogView(activity).findViewById(R.id.yes_no_dialog_text)).getText().toString();
    }

    private static View dialogView(AppCompatActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog == null ? null : dialog.getView();
    }

    static void clickDialog(AppCompatActivity activity, int button) {
        dialogView(activity).findViewById(button).performClick();
        Host.runUntil(() -> false, 100);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
