/*
 * Shows a list of entities and a matching map, side by side or switched in one view, for one of
 * four sources picked from the launching intent: favourites, a category and search filter, the
 * events of a date, or a parent category. onCreate reads the extras and builds the header and map
 * fragment. Once location services connect or fail, inizializzaListaSchedeBis loads the list
 * through a QueryAsyncTask behind a blocking progress dialog. onQueryAsyncTaskSuccess then hands
 * the list to both fragments and dismisses the dialog. Filtered results are deduplicated and
 * ranked by a weighted score of search-word matches, priority and distance.
 */
package it.jalrofen.roma.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.QueryAsyncTask;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.CarouselFragment;
import it.jalrofen.roma.fragment.EntityListFragment;
import it.jalrofen.roma.fragment.MapFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OfflineMapFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectFragment;

public class EntityListMapActivity extends LocationAwareFragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, EntityListFragment.EntityListCallbacks, OnlineMapFragment.MapCallbacks, OfflineMapFragment.MapCallbacks, View.OnClickListener, QueryAsyncTask.QueryAsyncTaskCallbacks, CarouselFragment.CarouselFragmentCallbacks {

	/**
	 * Shared singleton; it holds the connection state read in onCreate and the last location read
	 * in onEntityClick.
	 */
	private IlJalrofenSession session = IlJalrofenSession.getInstance();

	private NavigationDrawerFragment mNavigationDrawerFragment;
	private DrawerLayout mDrawerLayout;

	private ProgressDialog mProgressDialog;

	private DatabaseAccess databaseAccess;

	@InjectFragment(R.id.entitylist_fragment) private EntityListFragment mEntityListFragment;
	/**
	 * Stays null in landscape when offline, so every later use checks it first.
	 */
	private MapFragment mMapFragment;
	/**
	 * Child 0 is the list and child 1 the map, since starting on the map calls showNext once; it
	 * may be null in layouts without a switcher.
	 */
	private ViewSwitcher mViewSwitcher;

	private int mParentCategoryId;
	private String mParentCategoryName;

	private boolean mFavouriteEntities = false;
	
	private Toast mToast;

	private LatLng mCurrentLocation;

	private List<Entity> mEntityList;

	/**
	 * Category ids picked in the filter; besides real ids (0 or more) it may hold -1 for all
	 * categories and -2 for recommended ones only, as getFilteredEntity reads them.
	 */
	private List<Integer> mCheckedCategories;

	private Date mEventDate;
	
	private String mSearchText;
	
	private ActionBar mActionBar;

	private boolean mStartOnMap;
	
	/**
	 * Multipliers for calculateWeight: each search-word match in the name counts 6, in the type 3,
	 * in the address 2, and in variants or description 1; priority and the inverse distance are
	 * added with weight 1.
	 */
	private int mWeightNome = 6;
	private int mWeightTipologia = 3;
	private int mWeightIndirizzo = 2;
	private int mWeightVarianti = 1;
	private int mWeightDescrizione = 1;
	private int mWeightPriorita = 1;
	private int mWeightDistanza = 1;
	
	/**
	 * Tokens of mSearchText from the last filtered query; they are passed to the list fragment
	 * along with the results.
	 */
	private List<String> mWordList;
	
	/**
	 * Tab to select on the navigation tab bar; it is forwarded in every intent this activity
	 * starts, so the next screen keeps the same tab.
	 */
	protected int mTabPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_entitylist_map);
		
		// Created once and reused, so show and cancel act on the same toast when the user switches
		// between list and map.
		mToast = Toast.makeText(this, R.string.no_risultati_mappa, Toast.LENGTH_SHORT);

		databaseAccess = DatabaseAccess.getInstance(this);

		mViewSwitcher = (ViewSwitcher) findViewById(R.id.activity_maplist_viewswitcher);

		//Setto i dati passati come extra agli attributi corrispondenti:
		String headerText = "";
		Intent intent = getIntent();
		// Set when a search text opens the header, so that only the first real category name after
		// it is preceded by " - ".
		boolean inserireTrattinoIniziale = false; 
		if (intent != null){
			// Header precedence follows the order of the checks: a category name replaces
			// everything, a search text replaces the favourites label, and category names are
			// appended after the search text.
			mParentCategoryId = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.PARENT_CATEGORY_ID", 0);
			if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.FAVOURITE_ENTITIES")){
				mFavouriteEntities = intent.getBooleanExtra("it.jalrofen.roma.IlJalrofen.FAVOURITE_ENTITIES", false);	
				headerText = getString(R.string.preferiti);
			}
			if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.SEARCH_TEXT")){
				// Concatenating with "" means mSearchText is never null once this extra is
				// present, so later null checks on it only tell whether a search was made.
				mSearchText = "" + intent.getStringExtra("it.jalrofen.roma.IlJalrofen.SEARCH_TEXT");
				if (mSearchText == null || mSearchText.equals("")){
					mSearchText = "";
				}
				headerText = "\"" + mSearchText + "\"";
				inserireTrattinoIniziale = true;
			}
			if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.DATE")){
				mEventDate = (Date) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.DATE");
			}
			if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.RESULT_LIST")){
				mCheckedCategories = (List<Integer>) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.RESULT_LIST");
				Category category;
				// Example: search "pizza" with categories 3 and 5 gives "pizza" in quotes, then "
				// - NameOf3-NameOf5". A "-" follows a name only if it is not last and its id is 0
				// or more. Ids the database cannot resolve add nothing.
				for (int i=0; i < mCheckedCategories.size(); i++){
					category = databaseAccess.getCategoryById(mCheckedCategories.get(i));
					if (category != null){
						if (inserireTrattinoIniziale && category.getId() >= 0){
							headerText += " - ";
							inserireTrattinoIniziale = false;
						}
						headerText += category.getNome();
						if (i < mCheckedCategories.size() - 1 && category.getId() >= 0) headerText += "-";
					}					
				}
			}
			if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.CATEGORY_NAME")){				
				mParentCategoryName = intent.getStringExtra("it.jalrofen.roma.IlJalrofen.CATEGORY_NAME");
				headerText = mParentCategoryName;
			}

			mStartOnMap = intent.getBooleanExtra("it.jalrofen.roma.IlJalrofen.START_ON_MAP", false);
			
			if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION")){
				mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
			}
		}

		mEntityListFragment.setEmptyViewText(mFavouriteEntities);
		// Falls back to the app name when no extra produced a header.
		if (headerText == null || headerText.equals("") || headerText.equals("null")){
			headerText = getString(R.string.app_name);
		}
		mEntityListFragment.setHeaderText(headerText);

		// The online map is created when connected; offline, portrait layouts get the offline map.
		// A recreation keeps the restored map.
		if (session.getConnection() || !getResources().getBoolean(R.bool.landscape)) {
			// Map bounds are enabled only when the activity opens on the list.
			boolean enableBounds = (mStartOnMap? false : true); 
			// Looked up first so that a recreated activity reuses the fragment restored by the
			// manager instead of adding a second one.
			mMapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_entitylist_map_framelayout);
			if (mMapFragment == null) {
				mMapFragment = session.getConnection() ? OnlineMapFragment.newInstance(enableBounds) : OfflineMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.activity_entitylist_map_framelayout, (Fragment) mMapFragment).commit();
			}
		}

		if (mViewSwitcher != null){
			// The map is shown first only when online; offline the list stays visible even if
			// START_ON_MAP was requested.
			if (mStartOnMap && session.getConnection() ){
				mViewSwitcher.showNext();
			}
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);
		if (mDrawerLayout != null) {
			mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
			// The drawer is set up even though it stays locked, since the fragment expects setUp
			// before use.
			mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);
			// Locked closed, so the drawer cannot be swiped open here.
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View v = layoutInflater.inflate(R.layout.actionbar, null);

		ImageView actionBarImageView = (ImageView) v.findViewById(R.id.action_bar_image);
		if (actionBarImageView != null){
			// The custom action-bar image returns to HomeActivity; CLEAR_TOP removes the
			// activities stacked above it.
			actionBarImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EntityListMapActivity.this, HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		mActionBar.setCustomView(v, layoutParams);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setTitle(null);
		// Favourites show a menu icon, other lists a back arrow; onOptionsItemSelected treats the
		// home button the same way.
		if (mFavouriteEntities){
			mActionBar.setIcon(R.drawable.menu_icon);
		} else{
			mActionBar.setIcon(R.drawable.arrow_back);
		}
		Utility.centerAppIcon(v, this);
		tracking(R.string.tracking_schede_categoria_default);

		// Not cancelable by back or touch, so the user waits until onQueryAsyncTaskSuccess
		// dismisses it after the list loads.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(false);

		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getResources().getString(R.string.recupero_dati));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
	}

	/**
	 * Metodo per il TRACKING
	 */
	public void tracking(int resourceId){
		// Tracking must never break the screen, so every failure while building or sending the
		// label is only printed.
		try{
			String trackingListaSchede;
			if (mFavouriteEntities){
				trackingListaSchede = getResources().getString(R.string.tracking_schede_preferite);
			} else {
				// Filtered lists are labelled with the Italian names of the picked categories,
				// each followed by " / ", then the search text. Otherwise the label is the
				// formatted category name plus the text of resourceId.
				if (mCheckedCategories != null){
					trackingListaSchede = getString(R.string.tracking_filtro) + " / ";
					Category category;
					for (int i=0; i < mCheckedCategories.size(); i++){
						category = databaseAccess.getCategoryById(mCheckedCategories.get(i));
						if (category != null){
							trackingListaSchede += category.getNomeIta() + " / ";
						}
					}
					if (mSearchText != null){
						trackingListaSchede += mSearchText;
					}
				} else {
					trackingListaSchede = String.format(getResources().getString(R.string.tracking_schede_categoria),  mParentCategoryName ) + getString(resourceId);
				}
			}

			Utility.trackForGoogleAnalytics(this, trackingListaSchede);
			Utility.trackForShinyStat(this, trackingListaSchede, trackingListaSchede, trackingListaSchede);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	private void inizializzaListaSchedeBis(){
		// Loads only the first time or for favourites, which are reloaded on every call; setting
		// mEntityList to null, as onMapUpdate does, forces a new load.
		if (mEntityList == null || mFavouriteEntities){
		// The work runs inside the QueryAsyncTask; the task is built with this activity as its
		// callbacks, and the results are published in onQueryAsyncTaskSuccess.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {		
				inizializzaListaSchede();
				// Null entries are removed in place; i-- makes the loop re-examine the index the
				// next entry shifted into.
				if (mCurrentLocation != null && mEntityList != null){
					for (int i=0; i < mEntityList.size(); i++){
						Entity entity= mEntityList.get(i); 
						if (entity != null){
							entity.calculateDistance(mCurrentLocation);
						} else{
							mEntityList.remove(i);
							i--;
						}
					}
				}	
			}

		};

		QueryAsyncTask queryAsyncTask = new QueryAsyncTask(this);
		// Shown before execute so the dialog is already visible while the query runs.
		mProgressDialog.show();
		queryAsyncTask.execute(runnable, null);
		} 
	}

	private List<Entity> inizializzaListaSchede(){
		// Repeats the caller's guard because this method itself assigns mEntityList.
		if (mEntityList == null || mFavouriteEntities){
			mEntityList = getEntityList();
			if (mEntityList != null){
				for (Entity entity : mEntityList){
					if (entity != null) {
						// Each entity gets the colour and id of its category from the database,
						// one lookup per entity.
						Category category = databaseAccess.getCategoryByEntityId(entity.getId());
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

	@Override
	public void onConnectionFailed(ConnectionResult result) {		
		super.onConnectionFailed(result);
		// Without location services, fall back to the default coordinates so distances and sorting
		// still work. The list is built with them when none is loaded yet, as onConnected would
		// have built it; favourites are reloaded as always.
		mCurrentLocation = Utility.getDefaultCoordinates();
		if (mEntityList == null || mFavouriteEntities){
			inizializzaListaSchedeBis();
		}
	}

	@Override
	public void onResume(){
		super.onResume();

        // Done on every resume so the tab bar reflects mTabPosition after returning from another
        // screen.
        NavigationTabFragment navigationTabFragment = ((NavigationTabFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_tab));
        navigationTabFragment.setCurrentTab(mTabPosition);
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {		
		super.onConnected(connectionHint);
		// Location updates start before getLocation is read; the reading may still be null, and
		// then the session keeps its previous location.
		this.startUserLocationUpdates();
		LatLng currentLocation = getLocation();
		mCurrentLocation = currentLocation;

		if (mCurrentLocation != null){
			session.setCurrentLocation(mCurrentLocation);			
		}

		// Called unconditionally; inizializzaListaSchedeBis itself skips the load when a
		// non-favourite list already exists.
		inizializzaListaSchedeBis();

		if (mEntityList != null) {
		}
	}

	private List<Entity> getFilteredEntity(){
		// Requires mCheckedCategories to be non-null; getEntityList only calls this method when it
		// is.
		boolean recommended = mCheckedCategories.contains(-2);

		List<Entity> entityList = new LinkedList<Entity>();
		
		mWordList = null;
		
		//Salvataggio parole da cercare
		if (mSearchText != null){
			mWordList = Utility.stringTokenizer(mSearchText);
		}
		
		// tutte le categorie: riepiloga in un'unica lista tutti gli elementi presenti nelle categorie
		if(mCheckedCategories.contains(-1)){
			entityList = databaseAccess.getEntityListByCategoryIdBis(0, recommended, mWordList);
			// filtro suggerite:
		} else if(mCheckedCategories.contains(-2) && mCheckedCategories.size() == 1) {
			entityList = databaseAccess.getEntityListByCategoryIdBis(0, true, mWordList);
		} else {
			for (Integer categoryId : mCheckedCategories) {
				if (categoryId >= 0){
					entityList.addAll(databaseAccess.getEntityListByCategoryIdBis(categoryId, recommended, mWordList));
				}
			}
		}		
		
		//Rimuovo tutti gli elementi duplicati
		Set<Entity> hs = new HashSet<Entity>();
		hs.addAll(entityList);
		entityList.clear();
		entityList.addAll(hs);
		
		return sortEntities(entityList, mWordList);
	}
	
	private List<Entity> sortEntities(List<Entity> entityList, List<String> wordList){
		// IndexWeight pairs a position in entityArrayList with its score, so the entities can be
		// reordered after sorting only the scores.
		ArrayList<IndexWeight> indexWeightList = new ArrayList<IndexWeight>(entityList.size());
		List<Entity> list = new ArrayList<Entity>(entityList.size());
		// An ArrayList copy gives constant-time get(i); the incoming list may be a LinkedList.
		List<Entity> entityArrayList = new ArrayList<Entity>(entityList.size());
				
		ListIterator<Entity> listIt = entityList.listIterator(); 
		
		while (listIt.hasNext()){
			entityArrayList.add(listIt.next());
		}
		
		
		for (int i=0; i < entityList.size(); i++){
				indexWeightList.add(new IndexWeight(i, calculateWeight(entityArrayList.get(i), wordList)));		
		}					
		
		// Sorts by weight, highest first. Collections.sort is stable, so equal weights keep their
		// relative order; without a search every score comes out 0 and the set order is kept.
		Collections.sort(indexWeightList, new Comparator<IndexWeight>() {
	        @Override
	        public int compare(IndexWeight l1, IndexWeight l2)
	        {
	            return l1.getWeight() > l2.getWeight() ? -1 : (l1.getWeight() == l2.getWeight() ? 0 : 1);
	        }
	    });
		
		
		
		for (int i=0; i < indexWeightList.size(); i++){
			list.add(entityArrayList.get(indexWeightList.get(i).getIndex()));
		}	
		
		return list;
	}
	
	/**
	 * Holds a position and a score; only the constructor and the getters are used here.
	 */
	private class IndexWeight {
		private int index;
		private float weight; 
		
		
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public float getWeight() {
			return weight;
		}
		public void setWeight(float weight) {
			this.weight = weight;
		}
		private IndexWeight(int i, float fl){
			index = i;
			weight = fl;
		}
	}
	
	/**
	 * Returns 0 when there are no search words. Example: one word found once in the name and once
	 * in the description, priority 2, distance 0: 6 + 1 + 2 + 1/(0+1) = 10.
	 */
	private float calculateWeight(Entity entity, List<String> wordList){
		float retVal = 0;
		if (entity != null && wordList != null){
			int wordFound;
			
	
			wordFound = 0;
			for (int i=0; i < wordList.size(); i++) {
				wordFound += count(entity.getNome().toLowerCase(), wordList.get(i).toLowerCase());
			}
			int valueNome = wordFound * mWeightNome;
			
			wordFound = 0;
			for (int i=0; i < wordList.size(); i++) {
				wordFound += count(entity.getTipologia().toLowerCase(), wordList.get(i).toLowerCase());
			}
			int valueTipologia = wordFound * mWeightTipologia;
	
			wordFound = 0;
			for (int i=0; i < wordList.size(); i++) {
				wordFound += count(entity.getIndirizzo().toLowerCase(), wordList.get(i).toLowerCase());
			}
			int valueIndirizzo = wordFound * mWeightIndirizzo;
			
			wordFound = 0;
			for (int i=0; i < wordList.size(); i++) {
				wordFound += count(entity.getVarianti_fulltext().toLowerCase(), wordList.get(i).toLowerCase());
			}
			int valueVarianti = wordFound * mWeightVarianti;
	
			wordFound = 0;
			for (int i=0; i < wordList.size(); i++) {
				wordFound += count(entity.getDescrizione().toLowerCase(), wordList.get(i).toLowerCase());
			}
			int valueDescrizione = wordFound * mWeightDescrizione;
				
			int valuePriorita = 0;
			valuePriorita = mWeightPriorita * entity.getPriorita();
			
			// This sets the entity's stored distance from mCurrentLocation as a side effect of
			// scoring; the distance term is always greater than 0 and at most 1, so it ranks near
			// entities higher only among otherwise equal matches.
			entity.calculateDistance(mCurrentLocation);			
			float valueDistanza = mWeightDistanza * (1.0f / (entity.getDistance().floatValue() + 1.0f));
	
			retVal = valueNome + valueTipologia + valueIndirizzo + valueVarianti + valueDescrizione + valuePriorita + valueDistanza;
		}
		return retVal;
	}
	
	/**
	 * Counts non-overlapping matches, because find resumes after the end of the previous match:
	 * "aa" in "aaaa" counts 2, not 3.
	 */
	private int count(String valuesInStr, String comp) {		
		// la parola cercata va confrontata letteralmente, non come espressione regolare
		Pattern pattern = Pattern.compile(Pattern.quote(comp));
		Matcher matcher = pattern.matcher(valuesInStr);
		int count = 0;
		while(matcher.find())
		
		    count++;

		return count;
	}

	private List<Entity> getEntityList() {
		List<Entity> entityList;
		// The first matching source wins, in this order: favourites, then the filter, then the
		// event date, then the parent category.
		if (mFavouriteEntities) { //FILTRO SCHEDE PREFERITE
			entityList = databaseAccess.getFavouriteEntityList();
		} else if (mCheckedCategories != null) { // FILTERED ENTITY (da applicare a lista e mappa)
			entityList = getFilteredEntity();
		} else if (mEventDate != null) { // EVENTI DELLA DATA
			entityList = databaseAccess.getEventsInDate(mEventDate);
		} else {
			// conto le sottocategorie dell'elemento padre
			if (databaseAccess.getCategoryListSizeByParentId(mParentCategoryId) == 0) { // mostro la lista degli Entity
				entityList = databaseAccess.getEntityListByCategoryIdBis(mParentCategoryId);
			} else if (mCurrentLocation != null){
				entityList = databaseAccess.getEntityListByCategoryIdBis(mParentCategoryId, mCurrentLocation); 
			} else {							
				entityList = databaseAccess.getEntityListByCategoryIdBis(mParentCategoryId, Utility.getDefaultCoordinates());
			}
		}
		return entityList;
	}

	/**
	 * Fills entityList in place instead of returning a new list. Leaf categories add their
	 * entities in the coordinate range of mCurrentLocation, and parent categories recurse into
	 * each subcategory.
	 */
	private void getEntityListAroundMeByCategoryId(List<Entity> entityList,
			boolean hasSubcategories, int mParentCategoryId) {
		if (!hasSubcategories) {
			entityList.addAll(databaseAccess.getEntityListInCoordsRangeByCategoryId(mParentCategoryId, mCurrentLocation));
		} else {
			List<Category> categoryList = databaseAccess.getCategoryListByParentId(mParentCategoryId);
			for (Category subcategory : categoryList) {
				if (databaseAccess.getCategoryListSizeByParentId(subcategory.getId()) == 0) {
					// mostro la lista degli Entity di quella categoria
					getEntityListAroundMeByCategoryId(entityList, false, subcategory.getId());
				} else {
					getEntityListAroundMeByCategoryId(entityList, true, subcategory.getId());
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// In portrait the single menu item toggles list and map; it is hidden for date and search
		// lists. Its icon shows the view the user will switch to.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { 
			getMenuInflater().inflate(R.menu.maplist, menu);
			MenuItem mapListItem = menu.findItem(R.id.menu_map); 
			if (getIntent().hasExtra("it.jalrofen.roma.IlJalrofen.DATE")){
				mapListItem.setVisible(false);
			} 
			if (mStartOnMap){
				setListaMenuImg(mapListItem);
			} else{
				setMappaMenuImg(mapListItem);
			}
			if (mSearchText != null){
				menu.findItem(R.id.menu_map).setVisible(false);
			} 
			return true;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			getMenuInflater().inflate(R.menu.maplist, menu);
			return true;	
		} else {
			return super.onCreateOptionsMenu(menu);
		}
	}

	private void setMappaMenuImg(MenuItem item){
		item.setIcon(R.drawable.ic_map_icon);
	}

	private void setListaMenuImg(MenuItem item){
		item.setIcon(R.drawable.list_icon);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_map:
			// ViewSwitcher wraps around, so showPrevious from child 0 moves to child 1, the map,
			// and the toast warns when it has no entities to show. From the map, showNext wraps
			// back to the list and cancels any pending toast.
			int mViewSwitcherCurrent = mViewSwitcher.getDisplayedChild();
			if (mViewSwitcherCurrent == 0) {
				mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
				mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
				mViewSwitcher.showPrevious();
				setListaMenuImg(item);
				if (mEntityList != null && mEntityList.size() != 0){
					// nulla
				} else if (mToast != null){
					mToast.show();
				}
			} else {
				mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
				mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
				mViewSwitcher.showNext();
				setMappaMenuImg(item);
				if (mToast != null){
					mToast.cancel();
				}
			}
			break;
		case R.id.search_filter:
			Intent intent = new Intent(this, FilterActivity.class);
			intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
			startActivity(intent);
			return super.onOptionsItemSelected(item);
		// With favourites the icon is a menu, so the event goes to the superclass instead of going
		// back.
		case android.R.id.home:
			if (!mFavouriteEntities){
				onBackPressed();
			} else{
				return super.onOptionsItemSelected(item);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {		   	
		super.onBackPressed();
	}

	@Override
	public void onEntityListItemSelected(Entity entity) {
		Intent intent = new Intent(this, EntityActivity.class);
		// The entity is passed as an extra, together with its photo flag and the current tab.
		intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
		startActivity(intent);
	}

	@Override
	public void onFilterButtonClick() {
		Intent intent = new Intent(this, FilterActivity.class);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
		startActivity(intent);		
	}

	@Override
	public void onEsploraButtonClick() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}

	@Override
	public void onInfoWindowClick(Entity entity) {
		Intent intent = new Intent(this, EntityActivity.class);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
		startActivity(intent);		
	}

	@Override
	public void onMapUpdate(LatLng point) {
		// Only parent categories with subcategories load entities by location, so only they are
		// reloaded when the map moves. Clearing mEntityList makes inizializzaListaSchedeBis run
		// the query again around the new point.
		if (databaseAccess.getCategoryListSizeByParentId(mParentCategoryId) != 0 ){			
			if (mCheckedCategories == null){
				mCurrentLocation = point;
				mEntityList = null;
				inizializzaListaSchedeBis();
			}
		}
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	@Override
	public void onQueryAsyncTaskSuccess() {
		// può succedere che la lista non sia ancora stata creata. In questo caso non si inizializza nulla
		
		if (mEntityList != null) {
			if (mEntityListFragment != null){
				// The search words go with the list so the fragment receives the same tokens that
				// ranked it.
				mEntityListFragment.setmEntityList(mEntityList, mWordList);
				
				if (mEntityList.size() == 0){
					if(getResources().getBoolean(R.bool.landscape)){
						}					
				}
			}
			if (mMapFragment != null){
				// The map always gets a location, falling back to the default coordinates before
				// any fix.
				if (mCurrentLocation != null){
					mMapFragment.setCurrentLocation(mCurrentLocation);
				}else{
					mMapFragment.setCurrentLocation(Utility.getDefaultCoordinates());
				}
				
				// Parent id 0, which is the default for filtered, favourite and date lists, uses
				// the two-argument overload with true; a specific category uses the one-argument
				// form.
				if (mParentCategoryId == 0) {

					mMapFragment.setmEntityList(mEntityList, true);


				} else {

					mMapFragment.setmEntityList(mEntityList);


				} 
			}
			}
		
		// Dismissed even when mEntityList is null, so the blocking dialog never stays up after a
		// query.
		if (mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		
		// When the screen opened on the map, an empty or missing result is reported at once, since
		// the list is not visible.
		if ((mEntityList == null || mEntityList.size() == 0) && mStartOnMap && mToast != null){
			mToast.show();
		}
	}

	@Override
	public void onEntityClick(Entity entity) {
		Intent intent = new Intent(this, EntityActivity.class);
		try {
			// Distance is recomputed from the location stored in the session. If that fails, for
			// example when the session holds no location, it is set to Double.MAX_VALUE, so the
			// entity counts as farthest.
			entity.setDistance(Utility.distFrom(session.getCurrentLocation().latitude, session.getCurrentLocation().longitude, entity.getLat(), entity.getLng()));
		} catch (Exception e) {
			entity.setDistance(Double.MAX_VALUE);
		}
		intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
		intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
		startActivity(intent);		
	}
	

}
