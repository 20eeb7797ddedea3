/*
 * Shows the user's saved routes and turns the list fragment's callbacks into navigation or
 * deletion. Choosing a route opens PianificaPercorsoActivity with start, destination and tab
 * index, and exploring opens it with the tab index only. Deleting first asks for confirmation in a
 * YesNoDialogFragment, then removes the route through DatabaseAccess and refreshes the list. On
 * landscape layouts with a connection it also shows an OrariMapFragment beside the list. Creation
 * records a screen view for analytics, and each resume reapplies the tab index from the launching
 * intent.
 */
package it.jalrofen.roma.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OrariMapFragment;
import it.jalrofen.roma.fragment.PercorsiSalvatiFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.model.FavouriteRoute;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import roboguice.inject.InjectView;

public class PercorsiSalvatiActivity extends LocationAwareFragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
		PercorsiSalvatiFragment.PercorsiSalvatiCallback {

	@InjectView(R.id.activity_percorsi_salvati_headerttext)
	private TextView mHeaderTextView;

	/**
	 * Shared session singleton; only its connection flag is read here, to decide whether the map
	 * is added.
	 */
	private IlJalrofenSession session = IlJalrofenSession.getInstance();

	/**
	 * Set to true in onCreate on every path, so the back icon and the home item handling below
	 * always take their enabled branch.
	 */
	private boolean mEnableBack;
	private DrawerLayout mDrawerLayout;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Kept so the deletion callback can refresh the list; it holds either the newly added fragment
	 * or the one restored in R.id.container.
	 */
	private PercorsiSalvatiFragment mPercorsiSalvatiFragment;
	private OrariMapFragment mMapFragment;
	private ActionBar mActionBar;
	/**
	 * Obtained in onCreate and used only by the delete confirmation.
	 */
	private DatabaseAccess mDatabaseAccess;
	/**
	 * Defaults to 0 when the launching intent carries no tab position; forwarded to the tab bar
	 * and to every activity started from here.
	 */
	private int mTabPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_percorsi_salvati);

        mDatabaseAccess = DatabaseAccess.getInstance(this);

		Intent intent = getIntent();
		if (intent != null && (intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION"))) {
			mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
		}
		
		// back navigation is always enabled
		mEnableBack = true;
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);
		// The drawer is set up only when the layout includes its root, then locked closed on this
		// screen.
		if(mDrawerLayout != null) {
			mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
			mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar, null);
		ImageView back = (ImageView) v.findViewById(R.id.action_bar_image);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// start HomeActivity
					Intent intent = new Intent(PercorsiSalvatiActivity.this, HomeActivity.class);
					// CLEAR_TOP brings an existing HomeActivity forward and drops the activities
					// above it instead of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		mActionBar.setCustomView(v, layout);

		// Because mEnableBack is always true, this branch always runs: the back arrow replaces the
		// icon and the drawer is locked closed again.
		if (mEnableBack) {
			mActionBar.setIcon(R.drawable.arrow_back);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		Utility.centerAppIcon(v, this);
		
		mHeaderTextView.setText(R.string.slide_menu_percorsi_salvati);
		// The list fragment is created only on first start; after a recreation the fragment
		// manager restores it, so it is looked up for the refresh after a deletion.
		if (savedInstanceState == null) {
			mPercorsiSalvatiFragment = PercorsiSalvatiFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.container, mPercorsiSalvatiFragment).commit();
		} else
			mPercorsiSalvatiFragment = (PercorsiSalvatiFragment) getSupportFragmentManager().findFragmentById(R.id.container);

		// per i tablet e in landscape e connesso
        if (getResources().getBoolean(R.bool.landscape)) {
			// The map is added only on wide landscape layouts and only when the session reports a
			// connection; after a recreation the fragment manager has restored it.
			if (session.getConnection() && getSupportFragmentManager().findFragmentById(R.id.map) == null) {
				mMapFragment = OrariMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.map, mMapFragment).commit();
			}
		}

		// tracking
        String screenName = this.getResources().getString(R.string.tracking_percorsi_salvati);
        // The same screen name feeds both trackers; the second receives it in all three of its
        // string arguments.
        Utility.trackForGoogleAnalytics(this, screenName);
        Utility.trackForShinyStat(this, screenName, screenName, screenName);
	}

	@Override
	public void onResume() {
		// Reapplied on every resume so returning from the planner restores this screen's
		// highlighted tab.
		super.onResume();
		((NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab)).setCurrentTab(mTabPosition);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.percorsi_salvati, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Stays true when the home item is handled here; otherwise it takes the superclass's
		// answer.
		boolean consumed = true;

		switch (id) {
		case android.R.id.home:
			if (mEnableBack) {
				// explicitly fire the same back event by calling onBackPressed()
				onBackPressed();
				break;
			}
			// otherwise intentionally fallthrough default case
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPercorsoSelezionato(Position partenza, Position destinazione) {
		// The positions travel as intent extras, so Position must be Serializable or Parcelable
		// for these putExtra calls to compile.
		Intent intent = new Intent(PercorsiSalvatiActivity.this, PianificaPercorsoActivity.class);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.PARTENZA", partenza);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.DESTINAZIONE", destinazione);
		// Passing the tab index keeps the same tab highlighted on the planner screen.
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
		startActivity(intent);
	}
	
	@Override
	public void onEliminaPercorso(final FavouriteRoute favouriteRoute) {
		// The dialog is built on every delete request; the route to remove is captured by the
		// callback, which is why the parameter is final.
		final YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(YesNoDialogFragment.MessageType.GENERICO);
		yesNoDialogFragment.setText(getString(R.string.conferma_eliminazione_percorso_salvato));
		yesNoDialogFragment.setPositiveButton(getString(R.string.yes));
		yesNoDialogFragment.setNegativeButton(getString(R.string.annulla));
		yesNoDialogFragment.setCallback(new YesNoDialogFragment.Callback() {
			@Override
			public void onPositiveButtonClick() {					
				// rimuovo i dati dal database
				mDatabaseAccess.deleteFavouriteRoute(favouriteRoute);
				// The reference can be null when no fragment was found in the container after a
				// recreation; the row is still deleted, only the refresh is skipped.
				if (mPercorsiSalvatiFragment != null)
                    mPercorsiSalvatiFragment.refreshList();
			}
			
			@Override
			public void onNegativeButtonClick() {
				// The negative button only closes the dialog, leaving the database and the list
				// unchanged.
				yesNoDialogFragment.dismiss();
			}
		});
		// Shown through the support fragment manager under the tag "dialog".
		yesNoDialogFragment.show(this.getSupportFragmentManager(), "dialog");
	}
	
	@Override
	public void onEsplora() {
		// Exploring opens the planner without start or destination extras, so it starts with both
		// fields empty apart from the tab index.
		Intent intent = new Intent(PercorsiSalvatiActivity.this, PianificaPercorsoActivity.class);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
		startActivity(intent);
	}
}
