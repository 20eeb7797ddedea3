/*
 * Shows the photo gallery of one entity: it builds a custom action bar whose image leads back to
 * HomeActivity, reads the entity name, id and tab position from the launching intent, and puts a
 * GalleryFragment built from the name and id in its container. The header shows the entity name,
 * and each resume selects the navigation tab received in the intent. Both the action bar's home
 * item and the fragment's close callback go back through onBackPressed.
 */
package it.jalrofen.roma.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.fragment.GalleryFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.utility.Utility;

import roboguice.inject.InjectView;

/**
 * Classe che rappresenta l'Activity che contiene il fragment relativo alla
 * visualizzazione delle fotografie di una entita'
 */
public class GalleryActivity extends RoboActionBarActivity implements
		GalleryFragment.GalleryCallbacks {
	/**
	 * Riferimenti ai widget dell'activity (injection)
	 */
	@InjectView(R.id.activity_gallery_header)
	private TextView mGalleryHeader;

	/**
	 * Riferimenti alla vista dell'actionBar
	 */
	private ActionBar mActionBar;

	/**
	 * Parametri di configurazione dell'Activity
	 */
	private String mEntityName;
	/**
	 * Entity id from the ENTITY_ID extra, 0 when the extra is missing.
	 */
	private int mEntityId;
	/**
	 * Tab index, left at 0 unless the TAB_POSITION extra is present.
	 */
	private int mTabPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar, null);

		final ImageView actionBarImageView = (ImageView) v
				.findViewById(R.id.action_bar_image);
		if (actionBarImageView != null) {
			actionBarImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Torno alla home
					Intent intent = new Intent(GalleryActivity.this,
							HomeActivity.class);
					// If HomeActivity is already in the task, everything above it is cleared and
					// it is brought to the front instead of stacked again.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);

		mActionBar.setCustomView(v, lp);

		mActionBar.setIcon(R.drawable.arrow_back);

		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setTitle(null);

		Utility.centerAppIcon(v, this);

		// The header view is injected only after this call, so it is set further down.
		setContentView(R.layout.activity_gallery);

		// Estraggo i parametri di configurazione dall'intent.
		Intent in = getIntent();
		if (in != null) {
			if (in.hasExtra("it.jalrofen.roma.IlJalrofen.ENTITY_NAME")) {
				mEntityName = in.getStringExtra("it.jalrofen.roma.IlJalrofen.ENTITY_NAME");
				
			}
			mEntityId = in.getIntExtra("it.jalrofen.roma.IlJalrofen.ENTITY_ID", 0);
			if (in.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION"))
				mTabPosition = in.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);

		}

		// With no ENTITY_NAME extra the name is null and the header is left empty.
		mGalleryHeader.setText(mEntityName);
		Bundle extras = new Bundle();
		extras.putString("it.jalrofen.roma.IlJalrofen.ENTITY_NAME", mEntityName);

		// After a recreation the fragment manager restores the gallery fragment itself, so a new
		// one is added only on the first creation.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.activity_gallery_fragment_container,
							GalleryFragment.newInstance(mEntityName,
									mEntityId)).commit();
		}
		String trackId = this.getResources().getString(R.string.tracking_galleria);
		Utility.trackForGoogleAnalytics(this, trackId);
		Utility.trackForShinyStat(this, trackId, trackId, trackId);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Carousel
		NavigationTabFragment tabFragment = (NavigationTabFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_tab);

		// The tab fragment is declared in the layout; the stored position is reapplied each time
		// the activity returns to the foreground.
		tabFragment.setCurrentTab(mTabPosition);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean consumed = false;

		switch (id) {
		// The up icon behaves like the system back button.
		case android.R.id.home:
			onBackPressed();
			consumed = true;

			break;
		default:
			consumed = super.onOptionsItemSelected(item);

			break;
		}

		return consumed;

	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Implementazione del metodo onCloseGalleryButtonClick() dell'interfaccia callback
	 * <code>GalleryCallbacks</code>
	 * 
	 * @see it.jalrofen.roma.fragment.GalleryFragment.GalleryCallbacks#onCloseGalleryButtonClick
	 */
	@Override
	public void onCloseGalleryButtonClick() {
		// Ritorno all'activity padre
		onBackPressed();
	}
}
