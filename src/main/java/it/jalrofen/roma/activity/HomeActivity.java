/*
 * Home screen of the app. On creation it sets up a local broadcast receiver, the navigation
 * drawer, a custom action bar and analytics tracking. It may also show a pending notification or
 * open the trip list, and it warns when the data is old and there is no connection. In landscape
 * layouts it also loads nearby entities from the local database. Location callbacks and map pans
 * set mCurrentLocation and call inizializzaListaSchedeBis, which queues a QueryAsyncTask and shows
 * a progress dialog; onQueryAsyncTaskSuccess then passes the list to the map. A null mEntityList
 * marks the list as not loaded, and a reload happens only after it is reset to null. Clicks on
 * categories, entities and menu items start other activities with extras keyed under one shared
 * prefix.
 */
package it.jalrofen.roma.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.JsonGet;
import it.jalrofen.roma.asynctask.QueryAsyncTask;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.CarouselFragment;
import it.jalrofen.roma.fragment.HomeFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.gcm.Notification;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.Taxi;
import it.jalrofen.roma.service.UpdateDBReceiver;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class HomeActivity extends LocationAwareFragmentActivity implements HomeFragment.HomeCallbacks,
		NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener, View.OnKeyListener,
		CarouselFragment.CarouselFragmentCallbacks, OnlineMapFragment.MapCallbacks,
		QueryAsyncTask.QueryAsyncTaskCallbacks {

	private ActionBar mActionBar;	
	@InjectView(R.id.drawer_menu_rootlayout)
	DrawerLayout mDrawerLayout;
	private IlJalrofenSession mSession = IlJalrofenSession.getInstance();
	
	private NavigationDrawerFragment mNavigationDrawerFragment;
	
	private DatabaseAccess mDatabaseAccess;
	
	/**
	 * Blocking dialog for the entity query; it is shown in inizializzaListaSchedeBis and dismissed
	 * in onQueryAsyncTaskSuccess.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Second spinner dialog; its message is set each time startProgressDialog shows it.
	 */
	private ProgressDialog mSpinnerProgressDialog;
	
	/**
	 * Set by onConnected (possibly null), onConnectionFailed (default coordinates) and onMapUpdate
	 * (the map point); when it is null, getEntityList and onQueryAsyncTaskSuccess fall back to the
	 * default coordinates.
	 */
	private LatLng mCurrentLocation;
	private OnlineMapFragment mMapFragment;
	/**
	 * Null means not loaded yet; both inizializzaListaSchede methods load only while it is null,
	 * so onMapUpdate clears it to force a new query.
	 */
	private List<Entity> mEntityList;
	
	private Toast mToast;
	/**
	 * Root category id, used both for the subcategory count and for the entity queries in
	 * getEntityList and onMapUpdate.
	 */
	final int mParentCategoryId = 0;
	private UpdateDBReceiver mUpdateDBReceiver;
	
	public HomeActivity() {
		super();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		mToast = Toast.makeText(this, R.string.no_risultati_mappa, Toast.LENGTH_SHORT);
		
		// Set up the broadcast receiver
		IntentFilter updateIntentFilter = new IntentFilter("it.jalrofen.roma.IlJalrofen.BROADCAST_ACTION");
		// The receiver registered here must be the same object unregistered in onDestroy, so it is
		// kept in a field.
		mUpdateDBReceiver = new UpdateDBReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateDBReceiver, updateIntentFilter);
		
		mDatabaseAccess = DatabaseAccess.getInstance(this);

		Notification notification = mSession.getNotification();
		if (notification != null) {
			showDialogForNotification(notification);
		}
		
		mSpinnerProgressDialog = new ProgressDialog(this);
		mSpinnerProgressDialog.setIndeterminate(false);
		mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
		mSpinnerProgressDialog.setCancelable(false);
				
		// When the session holds an abs value, the trip list activity is started right away on top
		// of this screen.
		String abs = mSession.getAbs(); 
		if (abs != null) {
			showDettaglioCorsa(abs);
		}
		
		// The drawer is locked closed, so it cannot be opened by swiping.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.actionbar, null);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		mActionBar.setCustomView(v,lp);
		mActionBar.setHomeButtonEnabled(false);
		Utility.centerAppIcon(v,this);

		String trtackingString = this.getResources().getString(R.string.tracking_home);
		Utility.trackForGoogleAnalytics(this, trtackingString);
		Utility.trackForShinyStat(this, trtackingString, trtackingString, trtackingString);
		
		// The landscape layout puts a map next to the list. With no connection the right-hand
		// panel is shown instead, and mMapFragment stays null. A recreation keeps the restored map.
		if (getResources().getBoolean(R.bool.landscape)) {
			if (session.getConnection()) {
				mMapFragment = (OnlineMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
				if (mMapFragment == null) {
					mMapFragment = OnlineMapFragment.newInstance(16.1f, 0.5f);
					getSupportFragmentManager().beginTransaction().add(R.id.map, mMapFragment).commit();
				}
			}else {
				findViewById(R.id.tablet_rightside).setVisibility(View.VISIBLE);
			}
		}
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getResources().getString(R.string.recupero_dati));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
	
		// Runs last, so any old-data dialog appears after the layout, drawer and action bar are
		// set up.
		checkAgeUpdate();
	}
	
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateDBReceiver);
		super.onDestroy();
	}

    @Override
	public void onResume() {
    	super.onResume();
		
    	NavigationTabFragment mNavigationFragment = 
				(NavigationTabFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_tab);
		// Every resume selects the first tab again, including when returning from activities
		// opened with other tab positions.
		mNavigationFragment.setCurrentTab(0);
	}
	
	
	private void checkAgeUpdate() {
       // The age is measured in milliseconds; 24 * 3600 * 1000 = 86,400,000, one day. Data updated
       // 30 hours ago gives 108,000,000, so the dialog shows, but only while offline.
       long currenDate =Calendar.getInstance().getTime().getTime() ;
       long lastUpdate = IlJalrofenSession.getInstance().getDataLastUpdate().getTime().getTime();
		if (!IlJalrofenSession.getInstance().getConnection()
				&& (currenDate - lastUpdate) >= 24 * 3600 * 1000)  {
			
			showDialog(getString(R.string.dati_vecchi),null);
			
		}
	}


	@Override
	protected void buildAlertMessageNoGps() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	
    	// Create and show the dialog.
    	Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
    	if (prev != null) {
    		ft.remove(prev);
    	}

    	// The transaction goes on the back stack, so Back pops the dialog.
    	ft.addToBackStack(null);
    	YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance(YesNoDialogFragment.MessageType.GPS);
    	yesNoDialog.setCallback(new YesNoDialogFragment.Callback() {
			@Override
			public void onPositiveButtonClick() {
				// Both answers clear the flag, so the alert counts as handled whichever button is
				// pressed.
				session.setShowEnableGPSAlert(false);
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			
			@Override
			public void onNegativeButtonClick() {
				session.setShowEnableGPSAlert(false);
				// With no GPS there will be no fix, so in landscape the list is built now from
				// whatever location is held, falling back to the default coordinates.
				if (getResources().getBoolean(R.bool.landscape)){
					inizializzaListaSchedeBis();	
				}
			}
    	});
    	yesNoDialog.setText(getResources().getString(R.string.gps_spento));
    	yesNoDialog.setPositiveButton(getResources().getString(R.string.ok));
    	yesNoDialog.setNegativeButton(getResources().getString(R.string.non_addesso));
        yesNoDialog.show(ft, "dialog");
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);
		LatLng loc = getLocation();
		mCurrentLocation = loc;
		// The session keeps its previous location when this connection gives no fix.
		if (mCurrentLocation != null) {
			IlJalrofenSession session = IlJalrofenSession.getInstance();
			session.setCurrentLocation(loc);
		}
		// The entity list and map are loaded only in the landscape layout.
		if (getResources().getBoolean(R.bool.landscape)){
			inizializzaListaSchedeBis();	
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		super.onConnectionFailed(connectionResult);		
		// With no location service, the default coordinates are used. The list is built around
		// them when none exists yet, as onConnected would have built it.
		mCurrentLocation = Utility.getDefaultCoordinates();
		if  (mEntityList == null) {
			if (getResources().getBoolean(R.bool.landscape)){
				inizializzaListaSchedeBis();
			}
		}
	}

	private void inizializzaListaSchedeBis() {
		// Only the first call while the list is unloaded starts a query; later calls do nothing
		// until mEntityList is set back to null.
		if ( mEntityList == null) {
			//riparte query
	 		Runnable mRunnable = new Runnable() {			
				public void run() {
					inizializzaListaSchede();
					if (mCurrentLocation != null) {
						// Distances are computed only with a known location; null entries are
						// removed as they are met.
						for (int i = 0; i < mEntityList.size(); i++) {
							Entity entity = mEntityList.get(i);						
							// controllo null, perche' puo' capitare
							if (entity != null) {
								entity.calculateDistance(mCurrentLocation);
							} else {
								// The i-- makes the next element, now shifted into slot i, get
								// checked. For [A, null, B], i=1 removes null, i goes 0 then 1,
								// and B is processed.
								mEntityList.remove(i--);						
							}
						}
					}
				}
			};
	 		QueryAsyncTask query = new QueryAsyncTask(this);
			// The dialog is shown before execute, so it is already up when the success callback
			// dismisses it.
			mProgressDialog.show();
			query.execute(mRunnable,null);
		}
	}
	
	/**
	 * Loads the list once and adds each non-null entity's category colour and id through one
	 * database lookup per entity. Entities with no category keep their defaults, and the cached
	 * field is returned.
	 */
	private List<Entity> inizializzaListaSchede() {
		if (mEntityList == null) {
			mEntityList = getEntityList();
			if (mEntityList != null) {
				for (Entity entity : mEntityList) {
					if (entity != null) {
					Category category = mDatabaseAccess.getCategoryByEntityId(entity.getId());
					if (category != null) {
						entity.setCategoryColor(category.getColore());
						entity.setCategoryId(category.getId());
					}
					}
				}
			}
		}
		return mEntityList;
	}
	
	private List<Entity> getEntityList() {
		List<Entity> entityList = null;		
		// With no subcategories under the root, every entity of the root is fetched with no area
		// filter. Otherwise the query is limited to a 0.005 by 0.005 window around the current
		// location, or around the default coordinates when none is known.
		if (mDatabaseAccess.getCategoryListSizeByParentId(mParentCategoryId) == 0
				) {
			entityList = mDatabaseAccess
					.getEntityListByCategoryIdBis(mParentCategoryId);
		} else {
			if (mCurrentLocation != null) {
				entityList = mDatabaseAccess.getEntityListByCategoryIdBis(
						mParentCategoryId, mCurrentLocation,
						0.005,
						0.005);
			} else {
				entityList = mDatabaseAccess.getEntityListByCategoryIdBis(
						mParentCategoryId, Utility.getDefaultCoordinates(), 0.005,
						0.005);
			}
		}
		return entityList;
	}
	
	

	/**
	 * Called back by QueryAsyncTask. mMapFragment is null in portrait or in offline landscape, and
	 * then the list is only kept.
	 */
	public void onQueryAsyncTaskSuccess() {
		try {
			
			if (mEntityList != null) {
				if (mMapFragment !=null) {						
						mMapFragment.setmEntityList(mEntityList, true);
						
						if (mCurrentLocation != null) {
							mMapFragment.setCurrentLocation(mCurrentLocation);
						}else {
							mMapFragment.setCurrentLocation(Utility.getDefaultCoordinates());								
						}
				}
			}
			
			if ((mProgressDialog != null) && mProgressDialog.isShowing() ) {
				// The dismiss has its own try, so a failure there still lets the empty-result
				// toast run.
				try {
					mProgressDialog.dismiss();			
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// An empty result shows the reused "no results on map" toast.
			if ( (mEntityList == null || mEntityList.size() == 0) && mToast != null){
				mToast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
    @Override
	protected void onSaveInstanceState( Bundle outState) {
		// Nothing beyond the superclass state is saved, so after recreation mEntityList and
		// mCurrentLocation start null and the list is queried again.
		super.onSaveInstanceState(outState);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu mMenu) {
		getMenuInflater().inflate(R.menu.home, mMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mItem) {
		// Handle item selection
		switch (mItem.getItemId()) {
		case R.id.search_filter:
			// Each extra key is the shared prefix plus a suffix; the receiving activity must read
			// the same full key.
			Intent mIntent = new Intent(this, FilterActivity.class);
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", -666);
			startActivity(mIntent);
			break;
		case R.id.menu_map_link:
			mIntent = new Intent(this, EntityListMapActivity.class);
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "START_ON_MAP", true);
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", -666);
			startActivity(mIntent);
			break;
		}
		// After starting an activity, the item is still passed to the superclass.
		return super.onOptionsItemSelected(mItem);
	}

	/**
	 * Gestisce il click sulle categorie, visualizzando un' eventuale sotto-lista
	 * di categorie cliccate, oppure le entita' di quella categoria.
	 * 
	 * @param category la categoria cliccata
	 */
	public void onCategoryClick(Category category) {
		// Negative ids pick fixed screens: -6 opens events for today on tab 1, while -3, -4 and -5
		// open route planning, timetables and taxi on tab 3, all clearing activities above the
		// target.
		if (category.getId() == -6) {
			Intent mIntent = new Intent(this, EventiListActivity.class);
			Date currentDate = (Calendar.getInstance()).getTime();
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "DATE", currentDate);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", 1);
			startActivity(mIntent);
		}else if (category.getId() == -3) {
			Intent mIntent = new Intent(this, PianificaPercorsoActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// cancella eventuali attivita' che sono sopra
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", 3);
			startActivity(mIntent);
		}else if (category.getId() == -4) {
			Intent mIntent = new Intent(this, OrariActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// cancella eventuali attivita' che sono sopra
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", 3);
			startActivity(mIntent);
		}else if (category.getId() == -5) {
			Intent mIntent = new Intent(this, TaxiActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// cancella eventuali attivita' che sono sopra
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", 3);
			startActivity(mIntent);
		}
		else if (mDatabaseAccess.getCategoryListSizeByParentId(category
				.getId()) == 0) {
			Intent mIntent = new Intent(this, EntityListMapActivity.class);
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "PARENT_CATEGORY_ID", category.getId());
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "CATEGORY_NAME", category.getNome());
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", -666);
			startActivity(mIntent);
		} else {
			Intent mIntent = new Intent(this, CategoryListActivity.class);
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "PARENT_CATEGORY_ID", category.getId());
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "CATEGORY_NAME", category.getNome());
			mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", -666);
			startActivity(mIntent);
		}
	}

	@Override
	public void onClick(View mView) {
		mView.getId();
	}

	@Override
	public boolean onKey(View mView, int mKeyCode, KeyEvent mEvent) {
		
		// Returning false leaves every key event to default handling.
		return false;
	}
	
	private void showDialogForNotification(Notification notification) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		final YesNoDialogFragment dialog = new YesNoDialogFragment();
		dialog.setText(notification.getMessage());
		
		String idScheda = notification.getIdScheda();
		Integer tmpId = null;
		
		try {
			// A null or non-numeric id makes valueOf throw, so tmpId stays null and the dialog
			// offers only a close button.
			tmpId = Integer.valueOf(idScheda);
		} catch (Exception e) {
			tmpId = null;
		}
		if (tmpId != null) {
			final int id = tmpId.intValue();
			try {
				dialog.setPositiveButton(getResources().getString(R.string.vai_scheda));
				dialog.setNegativeButton(getResources().getString(R.string.annulla));
		
		    	dialog.setCallback(new YesNoDialogFragment.Callback() {
					@Override
					public void onPositiveButtonClick() {
						Entity entity = mDatabaseAccess.getEntity(id);
						if (entity != null){
							Category category = mDatabaseAccess.getCategoryByEntityId(id);
							if (category != null) {
								entity.setCategoryColor(category.getColore());
								entity.setCategoryId(category.getId());
							}
							LatLng coord = mSession.getCurrentLocation();
							// A zero latitude or longitude counts as unknown, so the distance is
							// set only when both are non-zero and a current location exists.
							if (coord != null && entity.getLng() != 0&& entity.getLat() != 0) {
								double distanceFromEntity = Utility.distFrom(coord.latitude,
										coord.longitude, entity.getLat(), entity.getLng());
								entity.setDistance(distanceFromEntity);
							}
							
							Intent mIntent = new Intent(HomeActivity.this, EntityActivity.class);
							mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "ENTITY", entity);
							mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", -666);
							startActivity(mIntent);
						}else {
							// The notified entity is not in the local database, so an info dialog
							// is shown instead.
							showDialog(getString(R.string.scheda_non_trovata),null);
						}
					}
					
					@Override
					public void onNegativeButtonClick() {
						dialog.dismiss();
					}
		    	});
			
			} catch (NumberFormatException e) {
			
				e.printStackTrace();
			}
		} else {// tmpid == null senza vai a scheda
			// Without a valid id the dialog can be cancelled and shows only the close button; the
			// positive callback does nothing.
			dialog.setCancelable(true);
			dialog.setNegativeButton(getResources().getString(R.string.chiudi));
			
			dialog.setCallback(new YesNoDialogFragment.Callback() {
				@Override
				public void onPositiveButtonClick() {
				}
				
				@Override
				public void onNegativeButtonClick() {
					dialog.dismiss();
				}
	    	});
		}
		// The same "dialog" tag as the other dialogs is used.
		dialog.show(ft, "dialog");
	}


	private void startProgressDialog(){
    	mSpinnerProgressDialog.setMessage(getResources().getString(R.string.attendere_prego));
    	mSpinnerProgressDialog.show();
	}
	
	private void stopProgressDialog() {
		mSpinnerProgressDialog.dismiss();
	}
	
	/**
	 * Builds a one-level JSON request for trip details from stored phone, first and last name, app
	 * id and language. It returns "" if any put fails.
	 */
	private String genJson(String abs){
		SharedPreferences settings = getSharedPreferences("it.jalrofen.roma.IlJalrofen."+"SHARED_PREFERENCES", MODE_PRIVATE);
		String numTel = settings.getString("NUM_TEL", ""); 
		String nome = settings.getString("NOME", ""); 
		String cognome = settings.getString("COGNOME", ""); 
		String language = "it";
		 String lang = IlJalrofenSession.getInstance().getLanguage();
          if (lang != null){
        		// Only "EN" maps to "en"; "IT", any other value and a null language all give "it".
        		if (lang.equals("IT")) {
					    	
					language = "it";	
        		} else if (lang.equals("EN")){
        			language = "en";
        		}else {
        			language = "it";
        		}
           }
		JSONObject jObjId, jObjVer, jObjLang, jObjNumTel, jObjUid, jObjTipo, jObjOauth, jObjAbs ;
			
				jObjId = new JSONObject();
				jObjVer = new JSONObject();
				jObjLang = new JSONObject();
				jObjNumTel = new JSONObject();
				jObjUid = new JSONObject();
				jObjTipo = new JSONObject();
				jObjOauth = new JSONObject();	
				jObjAbs = new JSONObject();
				
		
		try {	
			//{"id":"xxx","ver":"xxxx","lang":"it","mittente":"xxxx","username":"xxxx","oauth":"xxxxxxxxxxxxx","tipo":"dettaglioCorsa","abs":"xxxx"}
		jObjId.put("id", Utility.getId(this));
        jObjVer.put("ver","1.0");
	    jObjLang.put("lang",language);
		jObjNumTel.put("mittente", numTel);
		jObjUid.put("username", nome + " " + cognome);
		jObjOauth.put("oauth","YOUR_OAUTH_TOKEN");
		jObjTipo.put("tipo", "dettaglioCorsa");
		jObjAbs.put("abs",abs) ;
						
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		
		JSONObject joMeta = new JSONObject();
		try {
			// Each single-key object gives up its only key through keys().next() and is copied
			// into joMeta, so joMeta ends up with all eight fields.
			joMeta.put(jObjId.keys().next(), jObjId.get(jObjId.keys().next()));
			joMeta.put(jObjVer.keys().next(), jObjVer.get(jObjVer.keys().next()));
			joMeta.put(jObjLang.keys().next(), jObjLang.get(jObjLang.keys().next()));
			joMeta.put(jObjNumTel.keys().next(), jObjNumTel.get(jObjNumTel.keys().next()));
			joMeta.put(jObjUid.keys().next(), jObjUid.get(jObjUid.keys().next()));
			joMeta.put(jObjOauth.keys().next(), jObjOauth.get(jObjOauth.keys().next()));
			joMeta.put(jObjTipo.keys().next(), jObjTipo.get(jObjTipo.keys().next()));
			joMeta.put(jObjAbs.keys().next(), jObjAbs.get(jObjAbs.keys().next()));
			 
					 			
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		String jsonString = "";
		if (joMeta != null) {
			// Spaces are encoded as %20 in the whole string. A first name "A" and last name "B"
			// give username "A%20B".
			jsonString = joMeta.toString().replace(" ", "%20");
		}
		return jsonString;
	}
	
	private void showDettaglioCorsa(String abs) {
		Intent mIntent = new Intent(HomeActivity.this, ElencoViaggiActivity.class);
		mIntent.putExtra("abs", abs);
		mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", -666);
		startActivity(mIntent);
	}			
			
	/**
	 * Every path except an HTTP 200 body starting with {"esito" and a true esito ends in the
	 * generic error dialog.
	 */
	private void onShowDettaglioCorsaFinish(JsonGet.HttpResponse response) {
		if (response == null) {
			showDownloadError();
		}else if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
			String jsonString = response.getResponse();
			// The prefix is checked before parsing with Gson, so error pages and other payloads
			// are never mapped into DettaglioCorsa.
			if (jsonString.startsWith("{\"esito\"")) {
				Gson gson = new GsonBuilder().create();
				Taxi.DettaglioCorsa dettaglio = gson.fromJson(jsonString, Taxi.DettaglioCorsa.class);
								
				if (dettaglio.isEsito() == true) {
					
					// The success message puts title, address, locality and status on separate
					// lines.
					String msg = dettaglio.getParametri().getTitle() + "\n" + 
							dettaglio.getParametri().getIndirizzo() + "\n" +
							dettaglio.getParametri().getLocalita()  + "\n" +
							dettaglio.getParametri().getStato() ;
					
				showDialog(msg,null);
			
				}else {
					showDownloadError();
				}
			}else {
				showDownloadError();
			}
		}else {
			showDownloadError();
		}
	}
	
	private void showDownloadError() {
		showDialog(getString(R.string.errore_generico),null);
	}
	
	private void showDialog(String msg,Runnable runnable) {
	   	// Plain information dialog with only an OK button; the negative callback does nothing.
	   	final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
	   	dialog.setText(msg);
	   	dialog.setPositiveButton(getResources().getString(R.string.ok));

	   	
	   	
	   	
	   	dialog.setCallback(new YesNoDialogFragment.Callback() {
			@Override
			public void onPositiveButtonClick() {	
				// The optional runnable runs before the dialog is dismissed.
				if (runnable !=null) {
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
	public void onEntityClick(Entity entity) {
		Intent mIntent = new Intent(this, EntityActivity.class);
		try {
			// A null session location throws when its fields are read; that exception, or any
			// other, is caught, and the entity gets Double.MAX_VALUE as its distance.
			entity.setDistance(Utility.distFrom(session.getCurrentLocation().latitude,
					session.getCurrentLocation().longitude, entity.getLat(),
					entity.getLng()));
		} catch (Exception ex) {
			entity.setDistance(Double.MAX_VALUE);
		}
		mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "ENTITY", entity);
		mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "FOTO_PRESENTE", entity.isFotoPresente());
		mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", -666);
		startActivity(mIntent);
		
	}

	@Override
	public void onInfoWindowClick(Entity entity) {
		// Unlike onEntityClick, the entity's distance is not recomputed here; the entity is
		// forwarded as it comes from the map.
		Intent mIntent = new Intent(this, EntityActivity.class);
		mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "ENTITY", entity);
		mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "FOTO_PRESENTE", entity.isFotoPresente());
		mIntent.putExtra("it.jalrofen.roma.IlJalrofen." + "TAB_POSITION", -666);
		startActivity(mIntent);
		
	}



	@Override
	public void onMapUpdate(LatLng point) {
		// A pan reloads only when subcategories exist, which is the same case where getEntityList
		// filters by location. The point becomes the new centre and the list is cleared so the
		// query can run again.
		if (mDatabaseAccess.getCategoryListSizeByParentId(mParentCategoryId) != 0) {
			mCurrentLocation = point;
			mEntityList = null;
			inizializzaListaSchedeBis();
		}
	}

	

	
}
