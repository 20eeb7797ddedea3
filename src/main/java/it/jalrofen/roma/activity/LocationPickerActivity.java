/*
 * Lets the user pick a map location and hands it back to the screen that started this activity. On
 * creation it reads the tab index from the launching intent, locks the navigation drawer closed
 * and installs a custom action bar whose image opens HomeActivity. It also adds a
 * LocationPickerFragment on first start. When that fragment reports a LatLng through
 * onLocationSelected, the point goes back to the caller as the activity result and the activity
 * finishes. The stored tab index is applied to the navigation tab fragment on each resume.
 */
package it.jalrofen.roma.activity;

import android.app.Activity;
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

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.fragment.LocationPickerFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.utility.Utility;

import roboguice.inject.InjectView;

public class LocationPickerActivity extends RoboActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, LocationPickerFragment.LocationPickerCallback {

	/**
	 * Extra key under which onLocationSelected stores the chosen LatLng in the result intent, so
	 * callers read the result with this constant.
	 */
	public static final String RESULT = "result";
	
	@InjectView(R.id.activity_location_picker_headerttext)
	private TextView mHeaderTextView;
	
	private DrawerLayout mDrawerLayout;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private ActionBar mActionBar;
	/**
	 * Tab index copied from the launching intent; it stays 0 when the extra is absent and is
	 * pushed to the tab bar in onResume.
	 */
	private int mTabPosition;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);

		Intent intent = getIntent();
		if(intent != null && intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION"))
		    mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);
		// The drawer is set up only when the layout contains its root view, then locked closed so
		// it cannot be swiped open on this screen.
		if(mDrawerLayout != null) {
			mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
		    mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar, null);
		ImageView back = (ImageView) v.findViewById(R.id.action_bar_image);
		if(back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// start HomeActivity
					Intent intent = new Intent(LocationPickerActivity.this, HomeActivity.class);
					// With CLEAR_TOP, an existing HomeActivity in the task is brought forward and
					// the activities above it, this one included, are removed rather than a new
					// copy being stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		mActionBar.setCustomView(v, layout);
		mActionBar.setIcon(R.drawable.arrow_back);

		Utility.centerAppIcon(v, this);
		
		mHeaderTextView.setText(R.string.prenota_taxi_prenota);
		
		// After a recreation the fragment manager restores the fragment itself, so adding it again
		// would put a second copy in the container.
		if (savedInstanceState == null) {
            LocationPickerFragment fragment = LocationPickerFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
            		.commit();
        }
    }

    @Override
    public void onResume() {
    	// The tab is set on every resume, so coming back from another screen restores this
    	// screen's highlighted tab.
    	super.onResume();
    	((NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab)).setCurrentTab(mTabPosition);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.location_picker, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
		int id = item.getItemId();
		boolean consumed = true;
		
		switch (id) {
		// The action bar home item acts as a back press; any other item is passed to the
		// superclass, whose answer becomes the return value.
		case android.R.id.home:
		    onBackPressed();

			break;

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
	public void onLocationSelected(LatLng location) {
		
		Intent returnIntent = new Intent();
		// LatLng is Parcelable, so it travels as an extra; the caller receives it with RESULT_OK,
		// and finish() closes the picker right after.
		returnIntent.putExtra(RESULT, location);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}  
    
}
