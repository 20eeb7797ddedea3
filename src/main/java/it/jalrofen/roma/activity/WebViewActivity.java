/*
 * Displays a single web page. The URL and the tab index arrive as intent extras, and onCreate sets
 * up a custom action bar with a back arrow. init then loads the URL into the injected WebView,
 * onResume re-selects the tab passed in, and the bar's home item acts as back.
 */
package it.jalrofen.roma.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.utility.Utility;

import roboguice.inject.InjectView;

public class WebViewActivity extends RoboActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	private ActionBar mActionBar;
	@InjectView(R.id.activity_web_view)
	private WebView mWebView;
	/**
	 * Taken from WEB_VIEW_URL; it stays null if the extra is absent and is passed as-is to
	 * loadUrl.
	 */
	private String mURL;
	/**
	 * Defaults to 0 when the TAB_POSITION extra is missing.
	 */
	private int mTabPosition;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.WEB_VIEW_URL")) {
				mURL = intent.getStringExtra("it.jalrofen.roma.IlJalrofen.WEB_VIEW_URL");
			}
			if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION")) {
				mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
			}
		}
		
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View actionBarView = inflater.inflate(R.layout.actionbar, null);
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		mActionBar.setCustomView(actionBarView, layoutParams);
		// The arrow icon replaces the up indicator. With the home button enabled, tapping it
		// delivers android.R.id.home to onOptionsItemSelected, which goes back.
		mActionBar.setIcon(R.drawable.arrow_back);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setTitle(null);
		Utility.centerAppIcon(actionBarView, this);

		String tracking = getResources().getString(R.string.tracking_webview);
		Utility.trackForGoogleAnalytics(this, tracking);
		Utility.trackForShinyStat(this, tracking, tracking, tracking);
		
		// Called last, after setContentView has made the injected WebView available.
		init();
	}
	
	private void init() {
		mWebView.loadUrl(mURL);
	}

	@Override
	public void onResume() {
		super.onResume();
		NavigationTabFragment navigationTabFragment = (NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab);
		// The layout must contain a NavigationTabFragment at R.id.navigation_tab, which is set to
		// the caller's tab each time the activity resumes.
		navigationTabFragment.setCurrentTab(mTabPosition);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so a menu is allowed, though nothing is added to it.
		return true;
	}

}
