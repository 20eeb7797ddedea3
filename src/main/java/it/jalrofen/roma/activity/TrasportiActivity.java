/*
 * Drives the transport section screen. onCreate builds a custom action bar, reads the user's name
 * and phone from shared preferences, adds the options fragment and, in landscape with a
 * connection, a map pane. The fragment's choices return through onOpzioneSelezionata, which either
 * shows a no-network dialog or starts another screen, most of them tagged with POSITION so that
 * screen keeps this tab selected. checkUser posts the stored user details and device registration
 * ID. Its callback first dismisses the spinner, then onCheckUserFinish reads a JSON flag to choose
 * between the booking screen and the PIN entry screen.
 */
package it.jalrofen.roma.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.JsonPost;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.CarouselFragment;
import it.jalrofen.roma.fragment.MapFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.TrasportiFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.gcm.GcmSettingsActivity;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.net.HttpURLConnection;
import java.util.Locale;

import roboguice.inject.InjectView;

@SuppressWarnings("deprecation")
public class TrasportiActivity extends RoboActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, OnlineMapFragment.MapCallbacks, TrasportiFragment.OpzioneSelezionataCallback, CarouselFragment.CarouselFragmentCallbacks {

	/**
	 * Index of this section in the navigation tab bar. onResume re-selects it, and it is passed as
	 * TAB_POSITION to the activities started from here.
	 */
	private static final int POSITION = 3;

	private DrawerLayout mDrawerLayout;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private ActionBar mActionBar;
	private MapFragment mMapFragment;
	private TrasportiFragment mTrasportiFragment;
	/**
	 * Filled by RoboGuice view injection once the layout is set, so it can only be used after
	 * setContentView.
	 */
	@InjectView(R.id.activity_trasporti_headerttext)
	private TextView mHeaderTextView;
	private ProgressDialog mSpinnerProgressDialog;
	private String mTelefono;
	private String mNome;
	private String mCognome;
	private DatabaseAccess mDatabaseAccess;
	private Position mPosition;
	private IlJalrofenSession session = IlJalrofenSession.getInstance();
	/**
	 * Optional entity from the launching intent. When it is null, the route planner gets no
	 * position and the navigator query is empty.
	 */
	private Entity mEntity;

	/**
	 * Gson target for the checkUser reply. If the JSON has no "confirmed" field, the boolean keeps
	 * its default of false, which leads to the PIN screen.
	 */
	private static class Confirmed {
		private boolean confirmed;

		public boolean isConfirmed() {
			return confirmed;
		}

		public void setConfirmed(boolean confirmed) {
			this.confirmed = confirmed;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trasporti);

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.ENTITY")) {
				mEntity = (Entity) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY");
			}
		}

		mDatabaseAccess = DatabaseAccess.getInstance(this);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);
		// The drawer exists only in layouts that contain it. When present it is wired up but
		// locked closed, so it cannot be swiped open on this screen.
		if (mDrawerLayout != null) {
			mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);

			mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View actionBarView = inflater.inflate(R.layout.actionbar, null);

		final ImageView actionBarImageView = (ImageView) actionBarView.findViewById(R.id.action_bar_image);
		if (actionBarImageView != null) {
			actionBarImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(TrasportiActivity.this, HomeActivity.class);
					// If HomeActivity is already in the task, the activities above it, including
					// this one, are finished instead of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

			});
		}
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		mActionBar.setCustomView(actionBarView, layoutParams);
		// The home button is disabled here, so the logo's click listener, not the
		// android.R.id.home case, handles navigation from the bar.
		mActionBar.setHomeButtonEnabled(false);
		Utility.centerAppIcon(actionBarView, this);

		mHeaderTextView.setText(R.string.trasporti_title);
		
		// A single dialog is built here and reused by start/stopProgressDialog. Because it cannot
		// be cancelled, it stays up until stopProgressDialog runs.
		mSpinnerProgressDialog = new ProgressDialog(this);
		mSpinnerProgressDialog.setIndeterminate(false);
		mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
		mSpinnerProgressDialog.setCancelable(false);

		// Must run before checkUser, which builds its request from these three fields.
		loadData();
		
		// After a recreation the fragment manager restores the options fragment, so adding it
		// again would create a duplicate. In that case mTrasportiFragment stays null.
		if (savedInstanceState == null) {
			mTrasportiFragment = TrasportiFragment.newInstance();

			getSupportFragmentManager().beginTransaction().add(R.id.container, mTrasportiFragment).commit();
		}
		
		// The map pane is added only in landscape layouts and only when the session reports a
		// connection, and not again after a recreation, which restores it. Otherwise mMapFragment
		// stays null.
		if (getResources().getBoolean(R.bool.landscape)) {
			if (session.getConnection() && getSupportFragmentManager().findFragmentById(R.id.map) == null) {
				mMapFragment = OnlineMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.map, (Fragment) mMapFragment).commit();
			}
		}
		
		// The same tracking string is used as all three ShinyStat parameters.
		String tracking = getResources().getString(R.string.tracking_trasporti);
		Utility.trackForGoogleAnalytics(this, tracking);
		Utility.trackForShinyStat(this, tracking, tracking, tracking);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The layout must contain a NavigationTabFragment at R.id.navigation_tab. Setting the tab
		// on every resume restores it after returning from another screen.
		NavigationTabFragment navigationTabFragment = (NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab);
		navigationTabFragment.setCurrentTab(POSITION);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returning false means no options menu is shown for this activity.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Map callbacks take no action on this screen.
	 */
	@Override
	public void onInfoWindowClick(Entity entity) {
	}

	@Override
	public void onMapUpdate(final LatLng point) {
	}

	@Override
	public void onEntityClick(Entity entity) {
		Intent intent = new Intent(this, EntityActivity.class);
		try {
			// Distance from the session's current location. If reading the location or computing
			// the distance throws, the entity still opens, with Double.MAX_VALUE as its distance.
			entity.setDistance(Utility.distFrom(session.getCurrentLocation().latitude, session.getCurrentLocation().longitude, entity.getLat(), entity.getLng()));
		} catch(Exception e) {
			entity.setDistance(Double.MAX_VALUE);
		}
		intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", POSITION);
		startActivity(intent);
	}

	/**
	 * Shows a one-button dialog. On OK, the optional runnable runs before the dismiss, and a null
	 * runnable just closes the dialog; the negative callback does nothing.
	 */
	private void showDialog(final String text, final Runnable runnable) {
		final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
		dialog.setText(text);
		dialog.setPositiveButton(getResources().getString(R.string.ok));
		dialog.setCallback(new YesNoDialogFragment.Callback() {

			@Override
			public void onPositiveButtonClick() {
				if (runnable != null) {
					runnable.run();
				}
				dialog.dismiss();
			}

			@Override
			public void onNegativeButtonClick() {
			}
		});
		dialog.show(getSupportFragmentManager(), "dialog");
	}
	
	@Override
	public void onOpzioneSelezionata(final int idSelezione) {
		// Without an entity the coordinates stay at 0. The position is forwarded only when mEntity
		// is set, so these zeros never reach the planner.
		double lat = 0d;
		double lng = 0d;
		if (mEntity != null) {
			lat = mEntity.getLat();
			lng = mEntity.getLng();
		}
		Position position = new Position(null, lat, lng);
		switch (idSelezione) {
		case TrasportiFragment.PIANIFICA_PERCORSO:
			// Planning needs both the session's connection flag and a live network check; either
			// one failing shows the dialog instead.
			if (!session.getConnection() || !Utility.isNetworkOnline(this)) {
				showDialog(getString(R.string.no_rete_pianifica), null);
			} else {
				Intent intent = new Intent(this, PianificaPercorsoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", POSITION);
				if (mEntity != null) intent.putExtra("it.jalrofen.roma.IlJalrofen.POSIZIONE", position);
				startActivity(intent);
			}
			break;
		case TrasportiFragment.ORARI_BUS:
			if (!session.getConnection() || !Utility.isNetworkOnline(this)) {
				showDialog(getString(R.string.no_rete_oraribus), null);
			} else {
				Intent intent = new Intent(this, OrariActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", POSITION);
				startActivity(intent);
			}
			break;
		case TrasportiFragment.TAXI:
			if (!session.getConnection() || !Utility.isNetworkOnline(this)) {
				showDialog(getString(R.string.no_rete_taxi), null);
			} else {
				Intent intent = new Intent(this, TaxiActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", POSITION);
				startActivity(intent);
			}
			break;
		// Saved routes open without any network check.
		case TrasportiFragment.PERCORSI_SALVATI:
			Intent intent = new Intent(this, PercorsiSalvatiActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", POSITION);
			startActivity(intent);
			break;
		case TrasportiFragment.NAVIGATORE:
			// The entity's point, when there is one, is the map's query.
			String encodeForUri = "%1$f,%2$f(%3$s)";
			// Example: lat 41.9 and lng 12.5 format to "41.900000,12.500000()". Uri.encode turns
			// the comma into %2C and leaves the parentheses, which gives
			// "41.900000%2C12.500000()".
			String query = mEntity != null ? Uri.encode(String.format(Locale.US, encodeForUri, lat, lng, "")) : "";
			// Map opens centred on fixed city coordinates
			String address = "geo:%1$f,%2$f?q=";
			// Locale.US keeps a dot as the decimal separator. A locale that uses a comma would
			// corrupt the geo URI's comma-separated pair.
			address = String.format(Locale.US, address, 41.893253, 12.482547) + query;
			Uri geoMapUri = Uri.parse(address);
			Intent geoMap = new Intent(Intent.ACTION_VIEW);

			geoMap.setData(geoMapUri);
			// resolveActivity returns null when no installed app handles geo: URIs. In that case
			// nothing is started, which avoids ActivityNotFoundException.
			if (geoMap.resolveActivity(getPackageManager()) != null) {
				startActivity(geoMap);
			}
			break;
		}
	}
	
	private void startProgressDialog() {
		// The message is set again on each show because the dialog instance is reused.
		mSpinnerProgressDialog.setMessage(getResources().getString(R.string.attendere_prego));
		mSpinnerProgressDialog.show();
	}

	private void stopProgressDialog() {
		mSpinnerProgressDialog.dismiss();
	}

	private void loadData() {
		// Missing values default to empty strings, which are then sent as empty parameters.
		SharedPreferences sharedPreferences = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", MODE_PRIVATE);
		mTelefono = sharedPreferences.getString("NUM_TEL", "");
		mNome = sharedPreferences.getString("NOME", "");
		mCognome = sharedPreferences.getString("COGNOME", "");
	}

	/**
	 * Returns the stored registration ID, or "" when none is stored or when it was saved under a
	 * different app version.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(GcmSettingsActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId != null && registrationId.length() == 0) {
			return "";
		}
		// The stored registration ID is discarded when the app version has changed.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		// If the package lookup fails, -1 remains. A stored version of, say, 7 then mismatches and
		// "" is returned. A missing stored version reads as Integer.MIN_VALUE, which also
		// mismatches.
		int currentVersion = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			currentVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	private void checkUser() {
		startProgressDialog();
		// The form body starts with "&", and each value is URI-encoded; for example, nome "Anna
		// Maria" is sent as "&nome=Anna%20Maria".
		final String data = ("&nome=" + Uri.encode(mNome) + "&cognome=" + Uri.encode(mCognome) + "&telefono=" + Uri.encode(mTelefono) + "&device_id=" + Uri.encode(getRegistrationId(this))).replace(" ", "%20");
		// JsonPost receives the body through execute and reports back through the callback, which
		// always dismisses the spinner before the response is handled.
		new JsonPost(new JsonPost.JsonPostCallback() {
			
			@Override
			public void run(final JsonPost.HttpResponse httpResponse) {
				stopProgressDialog();
				onCheckUserFinish(httpResponse);
			}
		}, "https://api.cityguide.example/?sez=JSON&p=checkUser").execute(data);
	}

	private void onCheckUserFinish(final JsonPost.HttpResponse httpResponse) {
		// A null response counts as a failed request and shows the generic error dialog.
		if (httpResponse == null) {
			showDownloadError();
		} else {
			try {
				final int responseCode = httpResponse.getResponseCode();
				
				if (responseCode == HttpURLConnection.HTTP_OK) {
					final String json = httpResponse.getResponse();
					final GsonBuilder gsonb = new GsonBuilder();
					final Gson gson = gsonb.create();
					// A body that parses to null makes isConfirmed throw. That exception, like
					// malformed JSON, falls into the catch below and shows the error dialog.
					Confirmed confirmed = gson.fromJson(json, Confirmed.class);
					// A confirmed user goes straight to taxi booking with mPosition; any other
					// user is sent to PIN entry first.
					if (confirmed.isConfirmed()) {
						Intent intent = new Intent(this, PrenotaTaxiActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("it.jalrofen.roma.IlJalrofen.POSIZIONE", mPosition);
						intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", POSITION);
						startActivity(intent);
					} else {
						Intent intent = new Intent(this, InserimentoPinActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", POSITION);
						startActivity(intent);
					}
				} else {
					// Any status other than 200 is treated as a failure, whatever the body says.
					showDownloadError();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showDownloadError();
			}
		}
	}
	
	private void showDownloadError() {
		showDialog(getString(R.string.errore_generico), null);
	}
}
