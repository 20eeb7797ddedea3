// Stand-in for the Android host's main loop: lets Robolectric's paused main looper run while the app's background work goes on.
package apphost;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private Host() {
    }

    /** Runs the main looper until the condition holds or the time is up; tells whether it held. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                // Even a zero timeout checks the condition once.
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
