// Stand-in for a device that starts the app from its launcher: the stub server up, the manifest's MAIN/LAUNCHER activity started, the screens that open followed; prints the front screen's texts and draws it to target/screen.png.
package apphost;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run: mvn -q -B test -Dtest=apphost.Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.choice=photos|db|cancel]
 * (what the user does at the update offer; photos: "database and photos").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** The buttons of the update offer, by the user's choice. */
	private static final Map<String, String> CHOICES = new HashMap<String, String>();
	static {
		CHOICES.put("photos", "dialog_aggiornamento_dbphotobutton");
		CHOICES.put("db", "dialog_aggiornamento_dbbutton");
		CHOICES.put("cancel", "dialog_aggiornamento_annullabutton");
	}
	private static final long TIMEOUT_MS = 120000;
	/** Quiet this long (no screen, service or background task pending) ends the run. */
	private static final long SETTLE_MS = 2000;
	/** The worker threads of the IntentServices started. */
	private static final List<Thread> WORKERS = new CopyOnWriteArrayList<Thread>();

	@Test
	public void start() throws Exception {
		Activity front = follow(launcher(), System.getProperty("start.choice", "photos"));
		System.out.println("== front screen: " + front.getClass().getSimpleName());
		printTexts(front.getWindow().getDecorView());
		View decor = front.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		png.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screen drawn to " + png.getAbsolutePath());
	}

	/** The device (its HTTP client, an id, a Wi-Fi connection) and the launcher's intent, as the manifest's MAIN/LAUNCHER names it. */
	public static Intent launcher() {
		AndroidUrls.install();
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * Starts the intent's activity with the stub server up, then runs the main looper, starting each
	 * activity and service the app starts and answering the update offer with the given choice,
	 * until all is quiet; returns the front activity.
	 */
	public static Activity follow(Intent intent, String choice) throws Exception {
		StubServer.start();
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ActivityController<? extends Activity> front = open(intent, null);
		Dialog answered = null;
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			final Dialog seen = answered;
			final long[] quietSince = {0};
			Host.runUntil(() -> {
				if (app.peekNextStartedActivity() != null || app.peekNextStartedService() != null || shown(seen) != null) {
					return true;
				}
				WORKERS.removeIf(worker -> !worker.isAlive());
				boolean quiet = shadowOf(Looper.getMainLooper()).isIdle() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && WORKERS.isEmpty();
				long now = System.currentTimeMillis();
				// Any busy moment restarts the SETTLE_MS count.
				quietSince[0] = quiet ? (quietSince[0] == 0 ? now : quietSince[0]) : 0;
				return quiet && now - quietSince[0] >= SETTLE_MS;
			}, end - System.currentTimeMillis());
			Intent next;
			Dialog dialog = shown(seen);
			if ((next = app.getNextStartedService()) != null) {
				startService(next);
			} else if ((next = app.getNextStartedActivity()) != null) {
				if (next.getComponent() == null) {
					System.out.println("== leaves the app: " + next);
				} else {
					front = open(next, front);
				}
			} else if (dialog != null) {
				answered = dialog;
				System.out.println("== dialog");
				printTexts(dialog.getWindow().getDecorView());
				String name = CHOICES.get(choice);
				int id = name == null ? 0 : dialog.getContext().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
				View button = id == 0 ? null : dialog.findViewById(id);
				if (button != null) {
					System.out.println("== the user clicks: " + ((TextView) button).getText());
					button.performClick();
				}
			} else {
				break;
			}
		}
		return front.get();
	}

	/** The dialog in front when it is another than the given one. */
	private static Dialog shown(Dialog seen) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog != seen && dialog.isShowing() ? dialog : null;
	}

	private static ActivityController<? extends Activity> open(Intent intent, ActivityController<? extends Activity> previous) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("== screen: " + cls.getSimpleName());
		if (previous != null) {
			previous.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		if (previous != null) {
			previous.stop();
			// Clear-top applies only when the previous screen is the same class; a device would
			// also finish the screens above an earlier instance.
			boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && previous.get().getClass() == cls;
			if (previous.get().isFinishing() || clearTop) {
				previous.destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		printTexts(controller.get().getWindow().getDecorView());
		return controller;
	}

	/**
	 * Starts the service. An IntentService handles the intent on a worker thread of its own, as on a
	 * device, and is destroyed on the main thread when it is done; the worker is returned.
	 */
	public static Thread startService(final Intent intent) throws Exception {
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		System.out.println("== service: " + cls.getSimpleName());
		if (IntentService.class.isAssignableFrom(cls)) {
			final IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create();
			final Handler main = new Handler(Looper.getMainLooper());
			Thread worker = new Thread(() -> {
				// Each intent gets its own service instance and thread, so two intents to one
				// service can run at once; a device queues them on one thread.
				ReflectionHelpers.callInstanceMethod(IntentService.class, service.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
				main.post(service::destroy);
			});
			WORKERS.add(worker);
			worker.start();
			return worker;
		}
		// Every plain service gets start id 1 and is never destroyed here, unlike on a device.
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		return null;
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
