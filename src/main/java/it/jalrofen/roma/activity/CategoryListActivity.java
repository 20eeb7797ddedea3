/*
 * Shows the subcategories of one parent category, whose id and name come from intent extras,
 * through a CategoryListFragment. In landscape with a connection, it also adds an
 * OnlineMapFragment of that category's entities. Map data waits for the location callback:
 * onConnected picks the device position or default coordinates and calls loadMap. loadMap queries
 * entities for that point, attaches each one's category colour and id, and hands the list to the
 * map; onMapUpdate reloads around a new centre. Category taps drill down or open
 * EntityListMapActivity, entity taps open EntityActivity, and each opened screen receives the same
 * tab position.
 */
package it.jalrofen.roma.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.CarouselFragment;
import it.jalrofen.roma.fragment.CategoryListFragment;
import it.jalrofen.roma.fragment.MapFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OfflineMapFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * State shared across callbacks: mEntityList stays null until loadMap fills it, onConnected loads
 * only while it is null, and onMapUpdate resets it to force a new query.
 */
public class CategoryListActivity extends LocationAwareFragmentActivity implements CategoryListFragment.CategoryListCallbacks,
        OnlineMapFragment.MapCallbacks, OfflineMapFragment.MapCallbacks, View.OnClickListener, View.OnKeyListener,
        CarouselFragment.CarouselFragmentCallbacks {

    @InjectView(R.id.activity_categorylist_parentcategoryname)
    private TextView mParentCategoryNameTextView;

    private ActionBar mActionBar;
    /**
     * Stays 0 unless the intent carries TAB_POSITION; it also selects the navigation tab in
     * onResume.
     */
    private int mTabPosition;

    /**
     * Null in portrait or without a connection, in which case loadMap queries nothing.
     */
    private MapFragment mMapFragment;

    private DatabaseAccess mDatabaseAccess;

    private List<Entity> mEntityList;
    /**
     * Centre for the entity query: the device location, default coordinates when none is known, or
     * the point from onMapUpdate.
     */
    private LatLng mCurrentLocation;
    /**
     * Process-wide session, read for the connection flag and for the last known location used for
     * entity distances.
     */
    private IlJalrofenSession session = IlJalrofenSession.getInstance();

    private int mParentCategoryId;
    private String mCategoryName;
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categorylist);
        /*
         * instantiate database access
         */
        mDatabaseAccess = DatabaseAccess.getInstance(this);

        /*
         * Get Params
         */
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION")) {
            mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
        }
        // Defaults apply when the extras are absent: id 0 and a null name.
        mParentCategoryId = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.PARENT_CATEGORY_ID", 0);
        mCategoryName = intent.getStringExtra("it.jalrofen.roma.IlJalrofen.CATEGORY_NAME");

        // A null name leaves the header text as the layout defines it.
        if (mCategoryName != null) {
            mParentCategoryNameTextView.setText(mCategoryName);
        }
        /*
         * populate listview with CategoryListFragment
         */
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        CategoryListFragment categoryListFragment = CategoryListFragment.newInstance(mParentCategoryId);
        // replace drops any fragment already in the container, including one restored after a
        // recreation, so a single list is shown.
        fragmentTransaction.replace(R.id.activity_categorylist_framelayout, categoryListFragment);
        fragmentTransaction.commit();

        // The landscape boolean resource decides whether a map is set up; in portrait the map is
        // skipped entirely.
        if (getResources().getBoolean(R.bool.landscape)) {
            /*
             * if map is used in landscape mode ( or tablet) setup OnlineMapFragment
             */
            if (session.getConnection()) {
                // a recreation keeps the restored map
                mMapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_categorylist_mapcarousellayout);
                if (mMapFragment == null) {
                    mMapFragment = OnlineMapFragment.newInstance();
                    // MapFragment is cast to Fragment to be added, so any implementation stored
                    // here must be a support Fragment.
                    getSupportFragmentManager().beginTransaction().add(R.id.activity_categorylist_mapcarousellayout, (Fragment) mMapFragment).commit();
                }
            }
        }

        /*
         * setup actionbar
         */
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = mInflater.inflate(R.layout.actionbar, null);
        ImageView actionBarImageView = (ImageView) v.findViewById(R.id.action_bar_image);
        if (actionBarImageView != null) {
            actionBarImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CategoryListActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        mActionBar.setCustomView(v, layoutParams);

        // The back arrow acts as the home button; its click reaches onOptionsItemSelected as
        // android.R.id.home and is treated as back.
        mActionBar.setIcon(R.drawable.arrow_back);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);
        // remove the title from the actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setTitle(null);

        Utility.centerAppIcon(v, this);

        mToast = Toast.makeText(this, R.string.no_risultati_mappa, Toast.LENGTH_SHORT);

        /*
         * Get tracker and start tracking
         */
        String trackResourccee = String.format(this.getResources().getString(R.string.tracking_categoria), mCategoryName);
        if (trackResourccee != null) {
            Utility.trackForGoogleAnalytics(this, trackResourccee);
            Utility.trackForShinyStat(this, trackResourccee, trackResourccee, trackResourccee);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationTabFragment navigationTabFragment = (NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab);
        // Highlights the tab passed in by the caller, or tab 0 by default.
        navigationTabFragment.setCurrentTab(mTabPosition);
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);

        LatLng location = getLocation();
        // With no fix, the default coordinates are used but not stored in the session, so
        // onEntityClick keeps whatever location the session already had.
        if (location == null) {
            mCurrentLocation = Utility.getDefaultCoordinates();
        } else {
            mCurrentLocation = location;
            session.setCurrentLocation(location);
        }

        // Once a list exists, a later reconnection does not reload; onMapUpdate is the path that
        // forces a new query.
        if (mEntityList == null) {
            loadMap();
        }
    }

    /**
     * Without a map fragment nothing is queried, so if this runs in landscape while offline,
     * mEntityList stays null and the no-results dialog appears.
     */
    private void loadMap() {
        if (mMapFragment != null) {
            mEntityList = mDatabaseAccess.getEntityListByCategoryIdBis(mParentCategoryId, mCurrentLocation);
            mMapFragment.setCurrentLocation(mCurrentLocation);
            for (Entity entity : mEntityList) {
                // Null entries are skipped; every other entity costs one more category lookup, and
                // the category returned must not be null.
                if (entity != null) {
                    Category category = mDatabaseAccess.getCategoryByEntityId(entity.getId());
                    entity.setCategoryColor(category.getColore());
                    entity.setCategoryId(category.getId());
                }
            }
            // The list is handed over only after the colours and category ids are set.
            mMapFragment.setmEntityList(mEntityList);
        }
        // Null or empty results show the dialog only in landscape, where the map would have
        // displayed them.
        if (mEntityList == null || mEntityList.size() == 0) {
            if (getResources().getBoolean(R.bool.landscape)) {
                showDialog(getString(R.string.no_risultati_mappa), null);
            }
        }
    }

    /**
     * Shows a single-button message dialog; pressing OK runs the optional runnable before
     * dismissing, and the negative callback does nothing.
     */
    private void showDialog(String msg, Runnable runnable) {
        final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
        dialog.setText(msg);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.categorylist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The filter and map-link items start their activity and then still return the superclass
        // result; home is consumed as back.
        switch (id) {
            case R.id.search_filter: {
                Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                startActivity(intent);
                break;
            }
            case R.id.menu_map_link: {
                Intent intent = new Intent(this, EntityListMapActivity.class);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.PARENT_CATEGORY_ID", mParentCategoryId);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.CATEGORY_NAME", mCategoryName);
                // START_ON_MAP is set only on this menu path, never on a category tap.
                intent.putExtra("it.jalrofen.roma.IlJalrofen.START_ON_MAP", true);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                startActivity(intent);
                break;
            }
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCategoryClick(Category category) {
        // The child count decides the target: a category with, say, 3 children opens another
        // CategoryListActivity with its id as the new parent, while one with 0 children opens
        // EntityListMapActivity.
        long categoryListSize = mDatabaseAccess.getCategoryListSizeByParentId(category.getId());
        if (categoryListSize > 0) {
            Intent intent = new Intent(this, CategoryListActivity.class);
            intent.putExtra("it.jalrofen.roma.IlJalrofen.PARENT_CATEGORY_ID", category.getId());
            intent.putExtra("it.jalrofen.roma.IlJalrofen.CATEGORY_NAME", category.getNome());
            intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, EntityListMapActivity.class);
            intent.putExtra("it.jalrofen.roma.IlJalrofen.PARENT_CATEGORY_ID", category.getId());
            intent.putExtra("it.jalrofen.roma.IlJalrofen.CATEGORY_NAME", category.getNome());
            intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
            startActivity(intent);
        }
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
        // when the map is updated, reload the entities in landscape
        if (getResources().getBoolean(R.bool.landscape)) {
            // The point becomes the centre for the next entity query.
            mCurrentLocation = point;
            // Clearing the list before loadMap keeps the rule that null means not yet loaded.
            mEntityList = null;
            loadMap();
        }
    }

    @Override
    public void onClick(View v) {
        // No view ids are handled, so every click falls to the empty default.
        int id = v.getId();

        switch (id) {

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the default handling.
        return false;
    }

    @Override
    public void onEntityClick(Entity entity) {
        Intent intent = new Intent(CategoryListActivity.this, EntityActivity.class);
        // The distance from the session's last known location to the entity is stored before the
        // entity is sent, so EntityActivity receives it with the extra.
        try {
            entity.setDistance(Utility.distFrom(session.getCurrentLocation().latitude, session.getCurrentLocation().longitude, entity.getLat(), entity.getLng()));
        } catch (Exception e) {
            // Any exception while computing the distance stores Double.MAX_VALUE instead.
            entity.setDistance(Double.MAX_VALUE);
        }
        // The entity is sent along with its photo flag and the tab position.
        intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
        startActivity(intent);
    }
}
