package it.jalrofen.roma.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.DownloadJsonAsyncTask;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.UpdateDialogFragment;
import it.jalrofen.roma.gcm.GcmSettingsActivity;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.UpdateResponse;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.service.UpdateDBIntentService;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.util.Calendar;
import java.util.List;

/**
 * Launcher: shows the splash, asks the backend whether the content has changed since the last
 * update and offers the update; then opens Home. Offline, or with nothing to update, it opens Home
 * at once.
 */
public class SplashScreenActivity extends RoboActionBarActivity implements UpdateDialogFragment.UpdateDialogCallbacks,
		DownloadJsonAsyncTask.DownloadAsyncTaskCallbacks<UpdateResponse>, FragmentManager.OnBackStackChangedListener {

	private UpdateResponse mUpdateResponse;
	private DownloadJsonAsyncTask<UpdateResponse> mCheckTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		// Called on every launch; register returns at once when the stored registration id is
		// current.
		GcmSettingsActivity.register(this);
		// the dialog goes on the back stack: cancel (or back) pops it and Home opens
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		IlJalrofenSession session = IlJalrofenSession.getInstance();
		// The tag "dialog" must match the one used in onDownloadAsyncTaskSuccess.
		UpdateDialogFragment dialog = (UpdateDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (dialog != null) {
			// after a rotation the offer is back, with the response it holds: no new check
			mUpdateResponse = (UpdateResponse) dialog.getArguments().getSerializable("updateResponse");
		} else if (session.getConnection() && Utility.isNetworkOnline(this)) {
			// Online needs both the user's connection setting and the network; otherwise Home
			// opens with no check.
			mCheckTask = checkUpdate(this, this);
		} else {
			openHome();
		}
	}

	@Override
	protected void onDestroy() {
		// a check that ends after the splash is gone shows nothing
		if (mCheckTask != null) mCheckTask.blockTask();
		super.onDestroy();
	}

	@Override
	public void onDownloadAsyncTaskSuccess(UpdateResponse result) {
		// An empty database always gets the offer, even when the backend reports nothing new. A
		// null result (failed check) goes straight to Home.
		if (result != null && (result.isEmptyDb() || result.isUpdate())) {
			mUpdateResponse = result;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The back stack entry is what lets onBackStackChanged open Home once the dialog is
			// dismissed.
			ft.addToBackStack(null);
			UpdateDialogFragment.newInstance(result).show(ft, "dialog");
		} else {
			openHome();
		}
	}

	@Override
	public void onDatabasePhotoButtonClick() {
		// The service runs on its own, so Home opens at once without waiting; the in-progress flag
		// is already set when it opens.
		startUpdate(this, mUpdateResponse, true);
		openHome();
	}

	@Override
	public void onDatabaseOnlyButtonClick() {
		startUpdate(this, mUpdateResponse, false);
		openHome();
	}

	@Override
	public void onBackStackChanged() {
		// The count drops to 0 only when the dialog's entry is popped, whether by cancel, back or
		// a button that dismissed it.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			openHome();
		}
	}

	/**
	 * Home, with the extras of a push ("message", "scheda") passed on.
	 */
	private void openHome() {
		// A second call, for example from onBackStackChanged after a button already opened Home,
		// starts nothing.
		if (isFinishing()) return;
		Intent intent = new Intent(this, HomeActivity.class);
		if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		finish();
	}

	/**
	 * The database is empty when it holds no place or event.
	 */
	public static boolean isEmptyDb(Context context) {
		List<Entity> entityList = DatabaseAccess.getInstance(context).getEntityList(1);
		// A null list counts as empty.
		return entityList == null || entityList.isEmpty();
	}

	/**
	 * Asks the backend (p=checkUpdate, beside getUpdate) what changed after the session's last
	 * update; the callback gets the UpdateResponse, with isEmptyDb set, or null on failure.
	 */
	public static DownloadJsonAsyncTask<UpdateResponse> checkUpdate(Context context, final DownloadJsonAsyncTask.DownloadAsyncTaskCallbacks<UpdateResponse> callbacks) {
		// Read before the request, so the flag passed to the callback reflects the database at the
		// time of the request.
		final boolean emptyDb = isEmptyDb(context);
		Calendar calendar = IlJalrofenSession.getInstance().getDataLastUpdate();
		// as UpdateDBIntentService: an empty database asks for everything
		String data = emptyDb ? "2013-10-10" : Utility.formatDate(calendar.getTime(), "yyyy-MM-dd");
		// The hour comes from the session's calendar even when the date is the fixed one, so
		// getDataLastUpdate must return a calendar on an empty database too.
		String hour = Utility.formatHour(calendar.getTime(), "HH:mm:ss");
		// The "+" between date and hour decodes as a space in the query, giving after=<yyyy-MM-dd>
		// <HH:mm:ss>.
		String url = String.format("http://www.citynightguide.example/?sez=JSON&p=checkUpdate&after=%1$s+%2$s", data, hour);
		url = Utility.getUrlWithInfo(context.getApplicationContext(), url);

		DownloadJsonAsyncTask<UpdateResponse> task = new DownloadJsonAsyncTask<UpdateResponse>(new DownloadJsonAsyncTask.DownloadAsyncTaskCallbacks<UpdateResponse>() {
			@Override
			public void onDownloadAsyncTaskSuccess(UpdateResponse result) {
				if (result != null) result.setEmptyDb(emptyDb);
				callbacks.onDownloadAsyncTaskSuccess(result);
			}
		}, UpdateResponse.class);
		// THREAD_POOL_EXECUTOR runs the check alongside other AsyncTasks instead of queueing it
		// behind them on the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		return task;
	}

	/**
	 * Starts UpdateDBIntentService for the database, and the photos when asked, from the session's
	 * last update; the update stays in progress until UpdateDBReceiver gets the service's end.
	 */
	public static void startUpdate(Context context, UpdateResponse updateResponse, boolean foto) {
		IlJalrofenSession session = IlJalrofenSession.getInstance();
		// The flag is set before the service starts, so a check from the settings screen is
		// refused immediately.
		session.setAggiornamentoInCorso(true);
		Intent intent = new Intent(context, UpdateDBIntentService.class);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.DATABASE", true);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO", foto);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.UPDATE_RESPONSE", updateResponse);
		// The service receives the session's last update time, the same time the check was based
		// on.
		intent.putExtra("it.jalrofen.roma.IlJalrofen.CALENDAR", session.getDataLastUpdate());
		context.startService(intent);
	}
}
