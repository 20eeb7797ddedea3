/*
 * Runs the app start from the launcher through Start.follow, then checks the Home screen, the
 * database through DatabaseAccess, the downloaded images and the session flags. setUp clears two
 * static singletons so that no test sees an earlier one's database or receivers. tearDown clears
 * stubserver.fail, which the failure test sets to checkUpdate and then to getUpdate. The tests
 * cover a full first update, a later update limited by the last update date, a failed check or
 * download, the update service run on its own, an offer surviving a recreate, and offline starts.
 */
package it.jalrofen.roma.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;

import apphost.Host;
import apphost.Start;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.activity.SplashScreenActivity;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.FavouriteEntity;
import it.jalrofen.roma.model.UpdateResponse;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;
import stubserver.StubServer;

/** J0 start and J1 content update, through the splash, the update offer, the service and Home. */
@RunWith(RobolectricTestRunner.class)
public class StartUpdateTest {

	private Context context;
	/**
	 * Fetched once per test instance and used for the last update date, the connection flag and
	 * the update flag.
	 */
	private IlJalrofenSession session = IlJalrofenSession.getInstance();

	@Before
	public void setUp() {
		// a new process: no database nor broadcast receivers of an earlier test
		ReflectionHelpers.setStaticField(DatabaseAccess.class, "databaseAccess", null);
		// LocalBroadcastManager.getInstance builds a new instance when mInstance is null, so
		// receivers registered in earlier tests are dropped.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Cleared after each test so a forced failure does not carry into the next one.
		System.clearProperty("stubserver.fail");
	}

	@Test
	public void updateWithPhotosFillsDatabasePhotosAndHome() throws Exception {
		Activity home = Start.follow(Start.launcher(), "photos");

		assertTrue(home instanceof HomeActivity);
		String texts = texts(home.getWindow().getDecorView());
		// The English labels come from the default resources, since this class sets no locale
		// qualifier.
		assertTrue(texts, texts.contains("Culture") && texts.contains("Events and shows"));
		assertTrue(texts, texts.contains("Colosseum"));
		assertTrue(new File(Utility.getInternalImagesDirectory(context), "colosseo_1.png").isFile());
		assertFalse(session.isAggiornamentoInCorso());
	}

	@Test
	public void laterUpdateBringsOnlyWhatChangedAndDeletes() throws Exception {
		Start.follow(Start.launcher(), "db");
		DatabaseAccess db = DatabaseAccess.getInstance(context);
		Entity colosseo = db.getEntity(1); // changed 2014-05-02
		colosseo.setNome_eng("local");
		db.saveEntity(colosseo);
		Entity roscioli = db.getEntity(9); // changed 2014-06-03
		roscioli.setNome_eng("local");
		db.saveEntity(roscioli);
		Entity closed = new Entity(); // deleted 2014-05-20
		closed.setId(30);
		db.saveEntity(closed);
		FavouriteEntity favourite = new FavouriteEntity();
		favourite.setEntityId(30);
		db.saveFavouriteEntity(favourite);

		// right after the update nothing is newer: no offer, no download
		Start.follow(Start.launcher(), "db");
		assertEquals("local", db.getEntity(9).getNome_eng());

		Calendar lastUpdate = Calendar.getInstance();
		lastUpdate.set(2014, Calendar.MAY, 15, 0, 0, 0);
		// With the last update set to 15 May 2014, only later changes come back. Entity 1, changed
		// 2 May, keeps "local"; entity 9, changed 3 June, gets its name back; entity 30, deleted
		// 20 May, goes together with its favourite.
		session.setDataLastUpdate(lastUpdate);
		Start.follow(Start.launcher(), "db");
		assertEquals("local", db.getEntity(1).getNome_eng());
		assertEquals("Roscioli", db.getEntity(9).getNome_eng());
		assertNull(db.getEntity(30));
		assertNull(db.getFavouriteEntity(30));
	}

	@Test
	public void failedCheckOrDownloadLeavesTheContent() throws Exception {
		Calendar lastUpdate = session.getDataLastUpdate();
		// A failed check still reaches Home and leaves the empty database empty.
		System.setProperty("stubserver.fail", "checkUpdate");
		assertTrue(Start.follow(Start.launcher(), "db") instanceof HomeActivity);
		assertTrue(SplashScreenActivity.isEmptyDb(context));

		// A failed download shows the generic error toast, keeps the last update date to the
		// millisecond, and leaves no update marked as running.
		System.setProperty("stubserver.fail", "getUpdate");
		assertTrue(Start.follow(Start.launcher(), "db") instanceof HomeActivity);
		assertEquals(context.getString(R.string.errore_generico), ShadowToast.getTextOfLatestToast());
		assertTrue(SplashScreenActivity.isEmptyDb(context));
		assertEquals(lastUpdate.getTimeInMillis(), session.getDataLastUpdate().getTimeInMillis());
		assertFalse(session.isAggiornamentoInCorso());
	}

	@Test
	public void theServiceStopsOnlyWhenItsDownloadsHaveEnded() throws Exception {
		Start.launcher();
		StubServer.start();
		UpdateResponse emptyDb = new UpdateResponse();
		emptyDb.setEmptyDb(true);
		// Starts the update for an empty database directly, without the splash; the service then
		// runs on the thread Start.startService returns.
		SplashScreenActivity.startUpdate(context, emptyDb, true);
		Thread service = Start.startService(shadowOf((Application) context).getNextStartedService());
		// The test waits for that thread to end, so the database and image checks see a finished
		// download.
		assertTrue(Host.runUntil(() -> !service.isAlive(), 60000));
		assertFalse(SplashScreenActivity.isEmptyDb(context));
		assertTrue(new File(Utility.getInternalImagesDirectory(context), "colosseo_1.png").isFile());
	}

	@Test
	public void theOfferOutlivesATurnWithoutASecondCheck() throws Exception {
		Intent launcher = Start.launcher();
		StubServer.start();
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
		// The offer appears as the single back stack entry; after recreate, a second entry within
		// the shorter wait would mean a second check, so runUntil must return false.
		assertTrue(Host.runUntil(() -> splash.get().getSupportFragmentManager().getBackStackEntryCount() == 1, 30000));
		splash.recreate();
		assertFalse(Host.runUntil(() -> splash.get().getSupportFragmentManager().getBackStackEntryCount() > 1, 3000));
		splash.get().getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.dialog_aggiornamento_dbbutton).performClick();
		// The button on the recreated dialog still starts the service with the stored update
		// response.
		assertNotNull(shadowOf((Application) context).getNextStartedService().getSerializableExtra("it.jalrofen.roma.IlJalrofen.UPDATE_RESPONSE"));
	}

	@Test
	public void offlineStartGoesStraightToHomeWithThePush() throws Exception {
		// Push extras on the launcher intent must survive to Home on an offline start.
		Intent launcher = Start.launcher().putExtra("message", "Nuova mostra").putExtra("scheda", "22");
		session.setConnection(false);
		Activity home = Start.follow(launcher, "photos");
		assertTrue(home instanceof HomeActivity);
		assertEquals("Nuova mostra", home.getIntent().getStringExtra("message"));
		assertEquals("22", home.getIntent().getStringExtra("scheda"));

		session.setConnection(true);
		launcher = Start.launcher();
		// The session is online but there is no active network; the start still goes straight to
		// Home and downloads nothing.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(Start.follow(launcher, "photos") instanceof HomeActivity);
		assertTrue(SplashScreenActivity.isEmptyDb(context));
	}

	/**
	 * Depth-first walk that collects the text of every TextView in the tree, one per line.
	 */
	private static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
