/*
 * Plans a public-transport route. onCreate reads the intent extras and sets up a locked drawer,
 * the custom action bar, a non-cancellable spinner and the search form, adding a map beside it in
 * landscape when the session reports a connection. When the form calls onCercaClick, a background
 * thread logs in once for a token cached in mToken, then calls the route search with places built
 * by getLuogo and an options map, and hands the steps back to the UI thread. showIndicazioni puts
 * the directions fragment over the form on the back stack and draws the route; mNumFragment counts
 * that swap so onBackPressed can restore the header.
 */
package it.jalrofen.roma.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import de.timroes.axmlrpc.XMLRPCClient;

import it.jalrofen.roma.R;
import it.jalrofen.roma.fragment.DateTimePickerFragment;
import it.jalrofen.roma.fragment.IndicazioniPercorsoFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.TrovaPercorsoFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.utility.Utility;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import roboguice.inject.InjectView;

/**
 * Route planner: TrovaPercorsoFragment takes start, destination, modes and time, the ATAC planner
 * (percorso.Cerca) computes the route, IndicazioniPercorsoFragment shows its steps.
 * Extras: PARTENZA and DESTINAZIONE (a saved route), POSIZIONE (a place to reach), TAB_POSITION.
 */
public class PianificaPercorsoActivity extends LocationAwareFragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
		TrovaPercorsoFragment.TrovaPercorsoCallback, DateTimePickerFragment.DateTimePickerCallback, OnlineMapFragment.MapCallbacks {

	/**
	 * Injected once the content view is set; its text switches between the planner title and the
	 * directions subtitle.
	 */
	@InjectView(R.id.activity_pianifica_percorso_headerttext)
	private TextView mHeaderTextView;

	private DrawerLayout mDrawerLayout;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private ActionBar mActionBar;
	private ProgressDialog mSpinnerProgressDialog;
	private TrovaPercorsoFragment mTrovaPercorsoFragment;
	private OnlineMapFragment mMapFragment;
	/**
	 * Tab to select in the navigation tab bar, from the TAB_POSITION extra with 0 as default,
	 * applied again in every onResume.
	 */
	private int mTabPosition;
	/**
	 * Number of directions screens pushed by showIndicazioni; onBackPressed decrements it and
	 * resets the header while it is above zero.
	 */
	private int mNumFragment;
	/**
	 * Token from the authentication call, fetched on the first search and reused by later searches
	 * of this activity instance.
	 */
	private String mToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pianifica_percorso);

		// All three stay null without an intent and go to TrovaPercorsoFragment.newInstance as
		// they are.
		Position partenza = null;
		Position destinazione = null;
		Position posizione = null;
		Intent intent = getIntent();
		if (intent != null) {
			mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
			partenza = (Position) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.PARTENZA");
			destinazione = (Position) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.DESTINAZIONE");
			posizione = (Position) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.POSIZIONE");
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);
		// Only layouts with drawer_menu_rootlayout have the drawer; it is wired to the navigation
		// fragment but locked closed, so it cannot be swiped open here.
		if (mDrawerLayout != null) {
			mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
			mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.actionbar, null);
		ImageView image = (ImageView) rootView.findViewById(R.id.action_bar_image);
		// Tapping the logo returns to HomeActivity; FLAG_ACTIVITY_CLEAR_TOP closes the activities
		// above an existing HomeActivity instead of stacking a new one.
		if (image != null)
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PianificaPercorsoActivity.this, HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(rootView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		// The back arrow is the home icon, so its press arrives in onOptionsItemSelected as
		// android.R.id.home.
		mActionBar.setIcon(R.drawable.arrow_back);
		Utility.centerAppIcon(rootView, this);

		mHeaderTextView.setText(R.string.slide_menu_pianifica_percorso);

		// One spinner serves every search; back and outside touches cannot dismiss it, so it stays
		// until stopProgressDialog.
		mSpinnerProgressDialog = new ProgressDialog(this);
		mSpinnerProgressDialog.setIndeterminate(false);
		mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
		mSpinnerProgressDialog.setCancelable(false);

		// Only on first creation; after a recreation the fragment manager restores the form in the
		// container.
		if (savedInstanceState == null) {
			mTrovaPercorsoFragment = TrovaPercorsoFragment.newInstance(posizione, partenza, destinazione);
			getSupportFragmentManager().beginTransaction().add(R.id.container, mTrovaPercorsoFragment).commit();
		}

		// a recreation keeps the restored map
		if (getResources().getBoolean(R.bool.landscape) && session.getConnection()) {
			mMapFragment = (OnlineMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			if (mMapFragment == null) {
				mMapFragment = OnlineMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.map, mMapFragment).commit();
			}
		}

		String tracking = getResources().getString(R.string.tracking_pianifica_percorso);
		Utility.trackForGoogleAnalytics(this, tracking);
		// The same tracking string fills all three ShinyStat arguments.
		Utility.trackForShinyStat(this, tracking, tracking, tracking);
	}

	@Override
	public void onResume() {
		// Selects the tab on every resume, not only on creation.
		super.onResume();
		((NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab)).setCurrentTab(mTabPosition);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Warns on every start when either the session flag or the network check reports offline;
		// the dialog has no follow-up action.
		if (!session.getConnection() || !Utility.isNetworkOnline(this))
			showDialog(getString(R.string.no_rete_pianifica), null);
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Once the location client connects, a known fix is stored in the session and, if the form
		// is attached, passed to it as the current position.
		super.onConnected(bundle);
		LatLng location = getLocation();
		if (location != null) {
			session.setCurrentLocation(location);
			if (mTrovaPercorsoFragment != null && mTrovaPercorsoFragment.isAdded())
				mTrovaPercorsoFragment.onPosition(location);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Leaving the directions restores the planner title; super then pops the back stack or
		// finishes the activity.
		if (mNumFragment != 0) {
			mNumFragment--;
			mHeaderTextView.setText(R.string.slide_menu_pianifica_percorso);
		}
		super.onBackPressed();
	}

	/**
	 * Required by the map callbacks; this screen ignores info-window taps and map moves.
	 */
	@Override
	public void onInfoWindowClick(Entity entity) {
	}

	@Override
	public void onMapUpdate(LatLng latLng) {
	}

	@Override
	public void onScegliOrario() {
		// Not cancellable, so back or an outside touch does not close the picker; the chosen time
		// returns in onTimeSet.
		DialogFragment newFragment = new DateTimePickerFragment();
		newFragment.setCancelable(false);
		newFragment.show(getSupportFragmentManager(), DateTimePickerFragment.class.getName());
	}

	@Override
	public void onTimeSet(int year, int month, int dayOfMonth, int hourOfDay, int minute) {
		// Forwards the picked date and time to the form fragment.
		mTrovaPercorsoFragment.onTimeSet(year, month, dayOfMonth, hourOfDay, minute);
	}

	@Override
	public void onCercaClick(final Position partenza, final Position destinazione, final String orario, final boolean[] mezzi) {
		// Hides the keyboard, then checks connectivity again before showing the spinner, so no
		// search starts offline.
		closeKeyboard();
		if (!session.getConnection() || !Utility.isNetworkOnline(this)) {
			showDialog(getString(R.string.no_rete_pianifica), null);
			return;
		}
		startProgressDialog();
		// Network calls run on a plain thread; results and errors reach the UI through
		// runOnUiThread, and finally hides the spinner whatever the outcome.
		new Thread() {
			public void run() {
				try {
					// The login runs only while no token is cached; a failed login leaves mToken
					// null, so the next search tries again.
					if (mToken == null) {
						XMLRPCClient client = new XMLRPCClient(new URL("http://muovi.roma.it/ws/xml/autenticazione/1"));
						// aXMLRPC timeouts are in seconds: 10 for the login, 60 for the route
						// search.
						client.setTimeout(10);
						mToken = (String) client.call("autenticazione.Accedi", "YOUR_API_KEY", "");
					}
					// FLAGS_NIL accepts nil values and FLAGS_DEFAULT_TYPE_STRING reads untyped
					// values as strings.
					XMLRPCClient client = new XMLRPCClient(new URL("http://muovi.roma.it/ws/xml/percorso/2"), XMLRPCClient.FLAGS_NIL | XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
					client.setTimeout(60);

					// Order of mezzi: walk, bus, metro, train
					HashMap<String, Object> opzioni = new HashMap<String, Object>();
					// mezzi is read at indexes 0 to 3, so it needs at least four entries; a
					// shorter array throws and ends in the generic error dialog.
					opzioni.put("piedi", mezzi[0]);
					opzioni.put("bus", mezzi[1]);
					opzioni.put("metro", mezzi[2]);
					opzioni.put("ferro", mezzi[3]);
					opzioni.put("dt", orario);

					// Only the session language EN asks for English; any other value, null
					// included, asks for Italian.
					String lang = "EN".equals(session.getLanguage()) ? "en" : "it";
					HashMap<String, Object> result = (HashMap<String, Object>) client.call("percorso.Cerca", mToken,
							getLuogo(partenza), getLuogo(destinazione), opzioni, lang);
					// The payload sits under risposta; if that key is missing the next get throws
					// and the catch shows the generic error.
					result = (HashMap<String, Object>) result.get("risposta");
					final Object[] indicazioni = (Object[]) result.get("indicazioni");
					final HashMap stat = (HashMap) result.get("stat");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An absent or empty list of steps means no route, reported with its
							// own message instead of the generic error.
							if (indicazioni == null || indicazioni.length == 0) {
								showDialog(getString(R.string.errore_percorso_nessuno), null);
							} else {
								showIndicazioni(partenza, destinazione, stat, indicazioni);
							}
						}
					});
				} catch (Exception e) {
					// Any failure, whether network, cast or missing field, ends in the generic
					// error dialog.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(getString(R.string.errore_generico), null);
						}
					});
				} finally {
					stopProgressDialog();
				}
			}
		}.start();
	}

	/**
	 * A typed address (its coordinates are the 1000, 1000 placeholder) goes as text, any other
	 * position as "lat,lng".
	 */
	private static String getLuogo(Position position) {
		// Locale.US keeps the decimal point, so the comma separates only latitude and longitude:
		// 41.9 and 12.5 give "41.900000,12.500000".
		if (position.getLatitude() == 1000)
			return position.getAddress();
		return String.format(Locale.US, "%f,%f", position.getLatitude(), position.getLongitude());
	}

	private void showIndicazioni(Position partenza, Position destinazione, HashMap stat, Object[] indicazioni) {
		// Casts each step to a map and collects, in order, the coordinates of the steps that carry
		// a nodo; the first and last of these become the ends of the drawn route.
		HashMap[] passi = new HashMap[indicazioni.length];
		ArrayList<LatLng> punti = new ArrayList<LatLng>();
		for (int i = 0; i < indicazioni.length; i++) {
			passi[i] = (HashMap) indicazioni[i];
			if (passi[i].get("nodo") != null)
				punti.add(Nodo.getPunto((HashMap) passi[i].get("nodo")));
		}
		// Counted before the swap so onBackPressed knows a directions screen is on top.
		mNumFragment++;
		mHeaderTextView.setText(R.string.sub_title_percorso);
		Fragment fragment = IndicazioniPercorsoFragment.newInstance(partenza, destinazione, stat, passi);
		// replace with addToBackStack keeps the form's transaction reversible, so back brings the
		// form back.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
				.addToBackStack(IndicazioniPercorsoFragment.class.getName()).commit();
		// The polyline is drawn only when a map fragment exists, that is in landscape while
		// connected.
		if (mMapFragment != null)
			mMapFragment.drawPolyline(new Position(null, punti.get(0).latitude, punti.get(0).longitude),
					new Position(null, punti.get(punti.size() - 1).latitude, punti.get(punti.size() - 1).longitude), punti);
	}

	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		// With no focused view there is no keyboard window to close.
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	private void startProgressDialog() {
		mSpinnerProgressDialog.setMessage(getResources().getString(R.string.attendere_prego));
		mSpinnerProgressDialog.show();
	}

	private void stopProgressDialog() {
		mSpinnerProgressDialog.dismiss();
	}

	private void showDialog(String msg, final Runnable runnable) {
		// One-button dialog; on OK the optional runnable runs before the dismiss, and every caller
		// here passes null.
		final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
		dialog.setText(msg);
		dialog.setPositiveButton(getResources().getString(R.string.ok));
		dialog.setCallback(new YesNoDialogFragment.Callback() {

			@Override
			public void onPositiveButtonClick() {
				if (runnable != null)
					runnable.run();
				dialog.dismiss();
			}

			@Override
			public void onNegativeButtonClick() {
			}
		});
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/** A stop or place of the route: name, time "HH:mm", position. */
	public static class Nodo {

		public static String getNome(HashMap map) {
			return (String) map.get("nome");
		}

		public static String getOrario(HashMap map) {
			return (String) map.get("orario");
		}

		/**
		 * lat and lng must be Double values; a missing key throws NullPointerException on
		 * unboxing.
		 */
		public static LatLng getPunto(HashMap map) {
			return new LatLng((Double) map.get("lat"), (Double) map.get("lng"));
		}
	}

	/** A leg between two nodes: mezzo P/I (walk), B, M, T; tempo in seconds, distanza in metres. */
	public static class Tratto {

		public static String getMezzo(HashMap map) {
			return (String) map.get("mezzo");
		}

		public static String getIdLinea(HashMap map) {
			return (String) map.get("id_linea");
		}

		public static String getLinea(HashMap map) {
			return (String) map.get("linea");
		}

		public static String getTempo(HashMap map) {
			// tempo must be an Integer; a missing value throws on unboxing before formatting.
			return formatTempo((Integer) map.get("tempo"));
		}

		public static String getDistanza(HashMap map) {
			return formatDistanza((Integer) map.get("distanza"));
		}
	}

	/** Totals of the route: tempo_totale in seconds, distanza_totale in metres. */
	public static class Stat {

		public static String getTempoTotaleFormat(HashMap map) {
			return formatTempo((Integer) map.get("tempo_totale"));
		}

		public static String getDistanzaTotaleFormat(HashMap map) {
			return formatDistanza((Integer) map.get("distanza_totale"));
		}
	}

	/** 300 gives "5 min", 4500 gives "1 h 15 min". */
	private static String formatTempo(int secondi) {
		// Rounds up to whole minutes: 61 seconds gives 2 min and 0 gives 0 min; 4500 seconds gives
		// 75 minutes, split as 1 h 15 min.
		int minuti = (secondi + 59) / 60;
		return minuti < 60 ? minuti + " min" : (minuti / 60) + " h " + (minuti % 60) + " min";
	}

	/** 350 gives "350 m", 2340 gives "2.3 km" (decimal mark of the device's language). */
	private static String formatDistanza(int metri) {
		// Below 1000 the metres are shown exactly, so 999 gives "999 m"; from 1000 one decimal is
		// kept, so 1000 gives "1.0 km".
		return metri < 1000 ? metri + " m" : String.format("%.1f km", metri / 1000d);
	}
}
