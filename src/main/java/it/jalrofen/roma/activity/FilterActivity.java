/*
 * Hosts the search filter screen: it builds a custom action bar, places a FilterFragment in the
 * container and, on landscape layouts with a connection, a map fragment beside it. The fragment
 * reports the user's choices through onConfirmButtonClick, which checks them and either shows a
 * warning dialog or starts EntityListMapActivity with the chosen categories, search text and tab
 * position. mTabPosition, read from the launching intent, is passed on to each next activity and
 * selects the navigation tab on every resume. Entity clicks open EntityActivity after storing the
 * distance from the session's current location.
 */
package it.jalrofen.roma.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.fragment.CarouselFragment;
import it.jalrofen.roma.fragment.FilterFragment;
import it.jalrofen.roma.fragment.MapFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.io.Serializable;
import java.util.List;

import roboguice.inject.InjectView;

public class FilterActivity extends RoboActionBarActivity implements
		FilterFragment.FilterCallbacks, CarouselFragment.CarouselFragmentCallbacks, OnlineMapFragment.MapCallbacks {
	private Toast mToast;
	/**
	 * Tab index taken from the TAB_POSITION extra; stays 0 when the extra is absent.
	 */
	private int mTabPosition;
	private ActionBar mActionBar;
	private int mOrientation;
	private IlJalrofenSession session;
	@InjectView(R.id.activity_filter_header)
	private TextView mHeaderTextView;
	private MapFragment mMapFragment;
	
	public FilterActivity()
	{
		// The session singleton is fetched once, at construction, and read later for the
		// connection state.
		session = IlJalrofenSession.getInstance();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrientation = getResources().getConfiguration().orientation;
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		mActionBar = getSupportActionBar();

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int height = displaymetrics.heightPixels;
			int width = displaymetrics.widthPixels;

			LayoutInflater inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(R.layout.actionbar, null);
			final ImageView actionBarImageView = (ImageView) v
					.findViewById(R.id.action_bar_image);
			if (actionBarImageView != null) {
				actionBarImageView.setScaleType(ImageView.ScaleType.CENTER);

			}

			Intent in = getIntent();
			if (in != null) {
				if (in.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION")) {
					mTabPosition = in.getIntExtra(
							"it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
				}
			}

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

			setContentView(R.layout.activity_filter);
			// On a recreation the fragment manager restores the FilterFragment, so it is added
			// only on a first creation to avoid two copies.
			if (savedInstanceState == null) {
				FilterFragment fragment = FilterFragment.newInstance();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, fragment).commit();
			}

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// Touching outside the window does not close this activity when it is shown as a
				// dialog; the method exists only from Honeycomb on.
				setFinishOnTouchOutside(false);
			}

			// The injected header is used only after setContentView, once the activity's view
			// hierarchy exists.
			mHeaderTextView.setText(R.string.cerca);
			
			// Google Analytics Tracking
			String pageId = getResources().getString(R.string.tracking_filtro);
			Utility.trackForGoogleAnalytics(this, pageId);
			Utility.trackForShinyStat(this, pageId, pageId, pageId);
			// The map is added only on layouts flagged as landscape and only while the session
			// reports a connection, and not again after a recreation, which restores it; otherwise
			// mMapFragment stays null.
			if (getResources().getBoolean(R.bool.landscape) && session.getConnection()
					&& getSupportFragmentManager().findFragmentById(R.id.map) == null)
			{
				mMapFragment = OnlineMapFragment.newInstance();
				// mMapFragment is typed as MapFragment, so it is cast to Fragment for the
				// transaction.
				getSupportFragmentManager().beginTransaction().add(R.id.map, (Fragment) mMapFragment).commit();
				
			}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Carousel
		NavigationTabFragment tabFragment = (NavigationTabFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_tab);
		// The tab fragment comes from the layout, not from a transaction, so it is found by id on
		// each resume and set to the position received in the intent.
		tabFragment.setCurrentTab(mTabPosition);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int id = item.getItemId();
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

	// FilterFragment.FilterCallbacks methods
	@Override
	public void onConfirmButtonClick(List<Integer> categoryList,
			String searchText) {
		boolean ok = true;
		Intent intent = new Intent(this, EntityListMapActivity.class);
		// Both checks always run, so an empty category list with a two-letter search text shows
		// two dialogs; any failure leaves ok false and nothing is started.
		if (categoryList == null || categoryList.size() == 0) {
			// No checkbox selected
			showMessage(getResources().getString(R.string.selezionare_categoria));
			ok = false;
		} else {
			intent.putExtra(
					"it.jalrofen.roma.IlJalrofen.RESULT_LIST",
					(Serializable) categoryList);
		}

		// An empty or null search text is allowed and simply adds no SEARCH_TEXT extra.
		if (searchText != null && !searchText.equals("")) {
			// Search canceled, fewer than 3 characters in EditText
			if (searchText.length() < 3) {
				showMessage(getResources().getString(R.string.minimo_tre_caratteri));
				ok = false;
			} else {
				intent.putExtra("it.jalrofen.roma.IlJalrofen.SEARCH_TEXT",
						searchText);
			}
		}
		if (ok) {
			// If EntityListMapActivity is already in the task, the activities above it are cleared
			// and it is brought back instead of stacked again.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION",
					mTabPosition);
			startActivity(intent);
		}
	}

	@Override
	public void onChiudiButtonClick() {
		onBackPressed();
	}

	// Visualizza un dialog con un messaggio di avvertimento.
	private void showMessage(String text) {
		 // A one-button dialog, with no action attached to OK.
		 this.showDialog(text, null);
	}

	/**
	 * Shows a one-button dialog under the tag "dialog"; OK runs the optional runnable and then
	 * dismisses it, and the negative button does nothing.
	 */
	private void showDialog(String text, final Runnable runnable) {
		final YesNoDialogFragment dialog = YesNoDialogFragment
				.newInstance(null);
		dialog.setText(text);
		dialog.setPositiveButton(getResources().getString(R.string.ok));

		dialog.setCallback(new YesNoDialogFragment.Callback() {
			public void onPositiveButtonClick() {
				if (runnable != null) {
					runnable.run();
				}
				dialog.dismiss();
			}

			public void onNegativeButtonClick() {
			}
		});
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	public void onEntityClick(Entity entity) {

		Intent intent = new Intent(this, EntityActivity.class);
		try
		{
			// Distance from the session's current location to the entity, stored on the entity
			// before it is put into the intent.
			entity.setDistance(Utility.distFrom(IlJalrofenSession.getInstance().getCurrentLocation().latitude,IlJalrofenSession.getInstance().getCurrentLocation().longitude,entity.getLat(),entity.getLng()));
		}catch (Exception e)
		{
			// Any exception while reading the location or computing the distance leaves the entity
			// with the largest double, so it reads as infinitely far.
			entity.setDistance(Double.MAX_VALUE);
		}
		intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION",
				mTabPosition);
			startActivity(intent);

	}

	/**
	 * Map callbacks are accepted and ignored by this screen.
	 */
	@Override
	public void onInfoWindowClick(Entity entity) {

	}

	@Override
	public void onMapUpdate(LatLng location) {

	}

}
