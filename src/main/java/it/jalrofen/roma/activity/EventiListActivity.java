/*
 * Shows events from the local database one day per page, starting at the date given in the
 * launching intent, with prev/next buttons and a date header that follow the current page. In
 * landscape with a connection it also puts an online map in the detail container, and the map is
 * redrawn with the events of the page shown. Taps on the list, on related items and on the gallery
 * button swap entity or gallery fragments into that same container. onBackPressed unwinds those
 * swaps using mGalleryFragment, mEvent and mFirstStackEvent. The other callbacks hand the entity
 * to other activities or to system intents: dialer, share chooser, calendar insert and browser.
 */
package it.jalrofen.roma.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.adapter.EventiListPagerAdapter;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.CarouselFragment;
import it.jalrofen.roma.fragment.EntityFragment;
import it.jalrofen.roma.fragment.EventiListFragment;
import it.jalrofen.roma.fragment.GalleryFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

import roboguice.inject.InjectView;

/**
 * Acts as the listener for its own pager and buttons and as the callback target of the gallery,
 * drawer, list, entity, carousel and map fragments, so each of those fragments reaches the
 * activity through one of the methods below.
 */
public class EventiListActivity extends LocationAwareFragmentActivity implements GalleryFragment.GalleryCallbacks, NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener, ViewPager.OnPageChangeListener, EventiListFragment.EventiListCallbacks, EntityFragment.EntityCallbacks, CarouselFragment.CarouselFragmentCallbacks, OnlineMapFragment.MapCallbacks {

    /**
     * Shared instance from DatabaseAccess.getInstance, used for the list of dates and for the
     * events drawn on the map.
     */
    private DatabaseAccess databaseAccess;
    //fragment con le foto di un evento specifico
    private GalleryFragment mGalleryFragment;
    //fragment con i dati di un evento specifico
    private EntityFragment mEntityFragment;
    //lista delle date che hanno eventi nel db
    private List<Date> mDatesWithEventsList;
    //prende la mappa online e chiede quali eventi disegnare
    private OnlineMapFragment mMapFragment;
    // prende la data da far vedere all'utente per gli eventi da mostrare
    private Date mInitialDate;
    private Toast mToast;
    /**
     * Built over the sorted date list; the buttons and the scroll listener treat size minus one as
     * the last page index.
     */
    private EventiListPagerAdapter mEventiListPagerAdapter;
    /**
     * These views are read in onCreate right after setContentView, so their ids must exist in
     * activity_eventi_list.
     */
    @InjectView(R.id.viewPager)
    private ViewPager mEventiListViewPager;

    @InjectView(R.id.activity_eventi_list_datetext)
    private TextView mDateTextView;
    @InjectView(R.id.activity_eventi_list_nextbutton)
    private ImageButton mNextButton;
    @InjectView(R.id.activity_eventi_list_prevbutton)
    private ImageButton mPrevButton;
    @InjectView(R.id.activity_eventi_list_header)
    private TextView mHeaderTextView;

    //indica la tab corrente
    private int mTabPosition;

    //mi dice se stiamo inserendo il primo evento
    private boolean mFirstStackEvent;
    /**
     * Related entity currently open in the detail area, set by onRelatedItemClick; onBackPressed
     * uses it to reopen that entity after the gallery closes, then clears it.
     */
    private Entity mEvent;
    //fragment drawer
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private ActionBar mActionBar;
    private DrawerLayout mDrawerLayout;
    /**
     * Last page index seen by onPageScrolled; the date header click uses it to find the fragment
     * on screen.
     */
    private int mCurrentPagerPosition;
    //gli eventi della data iniziale vengono disegnati sulla mappa solo al primo scorrimento
    boolean mDrawInitialEvents = true;

    /**
     * The order of steps matters: the dates are loaded and sorted before the adapter is built, and
     * the adapter is set before setCurrentItem so the pager knows its page count. The page
     * listener is attached only after the initial setCurrentItem, so the first map drawing is left
     * to onPageScrolled through mDrawInitialEvents.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventi_list);

        databaseAccess = DatabaseAccess.getInstance(this);
        Intent intent = getIntent();
        // mInitialDate comes only from the DATE extra; the header title and the search for the
        // starting page below both read it.
        if (intent != null) {
            if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.DATE")) {
                mInitialDate = (Date) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.DATE");
            }
            if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION")) {
                mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
            }
        }

        // In landscape the tab position is forced to 1 and overrides any TAB_POSITION extra.
        if (getResources().getBoolean(R.bool.landscape)) {
            mTabPosition = 1;
        }
        //mette in mFirstStackEvent che stiamo intervenendo nel primo evento della lista
        mFirstStackEvent = true;
        //in landscape e con connessione fa vedere la mappa
        if ((getResources().getBoolean(R.bool.landscape)) && session.getConnection()) {
            // The map is only created here; while it exists, the page callbacks push events to it.
            mMapFragment = OnlineMapFragment.newInstance(true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_eventi_list_dettagliolayout, mMapFragment).commit();
        }
        //scrive nel giusto header
        mHeaderTextView.setText(R.string.eventi);
        //scrive la data del titolo
        mDateTextView.setText(getDateTitle(mInitialDate));


        //Ottengo tutte le date che hanno eventi attivi
        mDatesWithEventsList = databaseAccess.getAllDatesWithEvents();
        //ordino la lista
        Collections.sort(mDatesWithEventsList);

        mEventiListPagerAdapter = new EventiListPagerAdapter(getSupportFragmentManager(), mDatesWithEventsList);

        // The loop keeps the last index whose date falls on the same day as mInitialDate and stays
        // 0 when none does. For example, with sorted dates 3, 5 and 9 May and an initial date of 5
        // May the pager opens at index 1, while 6 May opens at index 0, the first date.
        int indiceIniziale = 0;
        for (int i = 0; i < mDatesWithEventsList.size(); i++) {
            if (DateUtils.isSameDay(mDatesWithEventsList.get(i), mInitialDate)) {
                indiceIniziale = i;
            }
        }
        mEventiListViewPager.setAdapter(mEventiListPagerAdapter);
        mEventiListViewPager.setCurrentItem(indiceIniziale);
        //il listener è implementato
        mEventiListViewPager.setOnPageChangeListener(this);

        //dice ai bottoni che questo activity è il loro listener (implementato)
        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        //setto un nuovo drawerlayout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);


        // The custom bar view is inflated without a parent and then given MATCH_PARENT params
        // below, so it fills the whole action bar.
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // ottengo la view personalizzata dell'action bar
        View v = mInflater.inflate(R.layout.actionbar, null);
        // recupero l'immagine dell'app nell'action bar
        ImageView actionBarImageView = (ImageView) v.findViewById(R.id.action_bar_image);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing HomeActivity and closes the activities
        // above it instead of stacking a new one.
        if (actionBarImageView != null) {
            // alla pressione dell'immagine apre la HomeActivity
            actionBarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EventiListActivity.this,  HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        mActionBar = getSupportActionBar();
        //permette di fare un nuovo actionBar view
        mActionBar.setDisplayShowCustomEnabled(true);
        //la view occupa tutto lo spazio dell'action bar
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(v, layoutParams);
        //se il layout ha il drawer
        if (mDrawerLayout != null) {
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // Without a drawer the app icon becomes a back arrow; onOptionsItemSelected turns its
            // press into back only in portrait.
            mActionBar.setIcon(R.drawable.arrow_back);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setTitle(null);
        }
        Utility.centerAppIcon(v, this);
        // The date header opens the calendar only in portrait; onClick also checks R.bool.portrait
        // before acting.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDateTextView.setOnClickListener(this);

        }

        //traccia la schermata in Google Analytics e ShinyStat
        String code=getResources().getString(R.string.tracking_lista_eventi);
        // The same tracking string is passed as every argument to both trackers.
        Utility.trackForGoogleAnalytics(EventiListActivity.this,code);
        Utility.trackForShinyStat(EventiListActivity.this,code,code,code);
    }


    /**
     * Every resume re-selects mTabPosition in the NavigationTabFragment, which must be present at
     * navigation_tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((NavigationTabFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_tab)).setCurrentTab(mTabPosition);
    }

    /**
     * Builds "day month year" with the month name taken from month_names at Calendar.MONTH, which
     * counts from 0, so the array needs twelve names starting from January. For example, 5 May
     * 2015 gives MONTH 4, so the result is "5 " + month_names[4] + " 2015", with the day not
     * zero-padded. onPageScrolled later rewrites the header with Utility.formatDate instead.
     */
    private String getDateTitle(Date date) {
        //ritorna la stringa con giorno mese anno
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        String month = getResources().getStringArray(R.array.month_names)[cal.get(Calendar.MONTH)];
        String year = String.valueOf(cal.get(Calendar.YEAR));
        return day + " " + month + " " + year;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eventi_list, menu);
        return true;
    }


    /**
     * Home acts as back only in portrait; in landscape it falls through to the superclass. The
     * filter screen receives the current tab position.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    onBackPressed();
                    return true;
                }
                break;
            case R.id.search_filter:
                Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                startActivity(intent);
                break;

        }


        // Both handled cases still reach the superclass here unless home was consumed in portrait.
        return super.onOptionsItemSelected(item);
    }

    /**
     * dalla galleria o da un evento correlato torna al dettaglio precedente,
     * altrimenti torna indietro
     */
    @Override
    public void onBackPressed() {
        if (mGalleryFragment != null) {
            mGalleryFragment = null;
            if (mEvent == null)
            {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.activity_eventi_list_dettagliolayout, mEntityFragment)
                        .commit();

            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.activity_eventi_list_dettagliolayout, EntityFragment.newInstance(mEvent, true))
                        .commit();
                // Cleared here so the next back from this entity follows the mEntityFragment path.
                mEvent = null;
            }
        } else if (mEntityFragment != null && !mFirstStackEvent) {

            mEvent = null;
            mFirstStackEvent = true;
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_eventi_list_dettagliolayout, mEntityFragment)
                    .commit();
        } else {
            super.onBackPressed();
        }


    }
    //gestisce i 2 bottoni e la data per aprire il calendario
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_eventi_list_nextbutton:
                if (mEventiListViewPager.getCurrentItem() == (mDatesWithEventsList.size() - 1)) {
                    showMessage(getResources().getString(R.string.no_eventi));
                } else {
                    mEventiListViewPager.setCurrentItem(mEventiListViewPager.getCurrentItem() + 1);
                }
                break;
            case R.id.activity_eventi_list_prevbutton:
                if (mEventiListViewPager.getCurrentItem() == 0) {
                    showMessage(getResources().getString(R.string.no_eventi));
                } else {
                    mEventiListViewPager.setCurrentItem(mEventiListViewPager.getCurrentItem() - 1);
                }
                break;
            case R.id.activity_eventi_list_datetext:
                if (getResources().getBoolean(R.bool.portrait)) {
                    // Opens the calendar at the month and year of the date on the current page;
                    // the month is passed as Calendar.MONTH, so it counts from 0.
                    final EventiListFragment eventiListFragment = mEventiListPagerAdapter.getCurrentFragment(mCurrentPagerPosition);
                    if (eventiListFragment != null) {
                        Date mDateToDisplay = eventiListFragment.getmDateToDisplay();
                        final Calendar calendar = Calendar.getInstance();
                        calendar.setTime(mDateToDisplay);
                        Intent intent = new Intent(this, CalendarioActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("it.jalrofen.roma.IlJalrofen.MONTH_FOR_CALENDAR", calendar.get(Calendar.MONTH));
                        intent.putExtra("it.jalrofen.roma.IlJalrofen.YEAR_FOR_CALENDAR", calendar.get(Calendar.YEAR));
                        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog with just an OK button.
     */
    private void showMessage(String message) {
        showDialog(message, null);
    }

    /**
     * runnable is read inside the anonymous callback, so it must stay effectively final. Only a
     * positive button is set, and the negative callback does nothing.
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


    /**
     * This runs many times during a swipe, so the header and mCurrentPagerPosition follow the page
     * under the finger. The map block runs at most once, because mDrawInitialEvents is cleared
     * first. It loads the events of mInitialDate, not of the scrolled page.
     */
    @Override
    //SE STO' SCORRENDO LA TAB
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //ricevo l'indice su cui sono
        final EventiListFragment eventiListFragment = mEventiListPagerAdapter.getCurrentFragment(position);
        //scrivo la data di quella tab quando scorro
        mDateTextView.setText(Utility.formatDate(eventiListFragment.getmDateToDisplay(), "dd MMMM yyyy"));
        mCurrentPagerPosition = position;
        //chiedo al db gli eventi della data iniziale

        if ((mMapFragment!=null)&&(mDrawInitialEvents))
        {
            mDrawInitialEvents=false;
            //che in realtà si chiamano entity
            List<Entity> mEventList = this.databaseAccess.getEventsInDate(mInitialDate);
            if (mEventList!=null)
                for  (Entity entity : mEventList)
                    if (entity!=null)
                    {
                        // One category query per entity gives each marker its color and category
                        // id; entities without a category keep their current values.
                        Category category=this.databaseAccess.getCategoryByEntityId(entity.getId());
                        //dalla categoria prendo il colore dei marker
                        //aggiungo l'id della categoria all'entità
                        if (category!=null)
                        {
                            entity.setCategoryColor(category.getColore());
                            entity.setCategoryId(category.getId());
                        }
                    }
            //disegno gli eventi sulla mappa
            mMapFragment.setmEntityList(mEventList, true);
        }
    }

    /**
     * Any pending toast is cancelled unless the new page is the last one. The map then gets the
     * event list already held by the selected fragment instead of querying the database again.
     */
    @Override
    public void onPageSelected(int position) {
        if (position != mDatesWithEventsList.size() - 1) {
            if (mToast != null) {
                mToast.cancel();
            }
        }
        //ottengo il fragment selezionato
        final EventiListFragment eventiListFragment = mEventiListPagerAdapter.getCurrentFragment(position);
        //disegno la map

        if (mMapFragment != null) {

            mMapFragment.setmEntityList(eventiListFragment.getEventList(), true);
        }
    }

    /**
     * The message appears when a drag starts while the last page is current, the same check the
     * next button makes.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            if (mEventiListViewPager.getCurrentItem() == (mDatesWithEventsList.size() - 1)) {
                showMessage(getResources().getString(R.string.no_eventi));
            }
        }
    }

    /**
     * A null mEntityFragment means no detail fragment is open here, so the entity opens in
     * EntityActivity. Otherwise it replaces the detail area and resets the related-item state,
     * because a fresh selection is the first entity again.
     */
    @Override
    public void onItemClick(Entity entity) {
        //se non esiste l'entityFragment nella vista
        if (mEntityFragment == null) {
            final Intent intent = new Intent(this, EntityActivity.class);
            intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
            intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
            intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
            startActivity(intent);

        } else {
            //seleziono l'evento quindi il primo evento
            mFirstStackEvent = true;
            mEvent = null;
            mEntityFragment = EntityFragment.newInstance(entity, entity.isFotoPresente());
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.activity_eventi_list_dettagliolayout, mEntityFragment)
                    .commit();
        }
    }

    /**
     * A non-null mGalleryFragment is what tells onBackPressed that the gallery is open.
     */
    @Override
    public void onGalleryButtonClick(String entityName, int entityId) {
        mGalleryFragment = GalleryFragment.newInstance(entityName, entityId);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_eventi_list_dettagliolayout, mGalleryFragment)
                .commit();
    }


    /**
     * Works only while a detail fragment exists. Setting mFirstStackEvent to false makes the next
     * back return to mEntityFragment, and the related entity is kept in mEvent for returning from
     * its gallery.
     */
    @Override
    public void onRelatedItemClick(Entity entity) {
        if (mEntityFragment != null) {
            mFirstStackEvent = false;
            mEvent = entity;
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_eventi_list_dettagliolayout, EntityFragment.newInstance(mEvent, true))
                    .commit();
        }
    }


    /**
     * Closing the gallery follows the same unwinding as the back key.
     */
    @Override
    public void onCloseGalleryButtonClick() {
        onBackPressed();
    }


    /**
     * Hands the link to whatever app handles ACTION_VIEW for its URI.
     */
    @Override
    public void onURIClick(String mLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
        startActivity(intent);
    }

    /**
     * Shares only the entity name as plain text through a chooser.
     */
    @Override
    public void onShareButtonClick(Entity mEntity) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, mEntity.getNome());
        startActivity(Intent.createChooser(sendIntent, "Dialog title text"));
    }

    /**
     * Passes the entity and the tab position on to the travel options screen.
     */
    @Override
    public void onNavigationButtonClick(Entity mEntity) {
        Intent intent = new Intent(this, SelezioneOpzioniViaggioActivity.class);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", mEntity);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
        startActivity(intent);

    }

    /**
     * The number is placed into a tel: URI through %1$s. The dialer is started only if some
     * activity can resolve the intent, so a device without one does nothing.
     */
    @Override
    public void onPhoneButtonClick(String mPhoneNumber) {
        final String uriString = "tel:%1$s";
        Uri uri = Uri.parse(String.format(uriString, mPhoneNumber));
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(uri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }

    }

    /**
     * Start and end are the entity's eventoDal and eventoAl dates in milliseconds. The location,
     * address plus a space plus city, is added only when the address is not null. Tracking runs
     * only if a calendar app was started.
     */
    @Override
    public void onCalendarioButtonClick(Entity event) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(event.getEventoDal());
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(event.getEventoAl());

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(Uri.parse("content://com.android.calendar/events"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal2.getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, event.getNome());
        if (event.getIndirizzo() != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getIndirizzo() + " " + event.getCitta());
        }
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            Utility.trackForGoogleAnalyticsEvent(this, R.string.tracking_calendario, R.string.tracking_calendario_add, R.string.tracking_calendario_add);
        }
    }

    /**
     * The distance from the session's current location is computed before opening the entity. Any
     * exception in reading the location or computing the distance stores Double.MAX_VALUE instead.
     */
    @Override
    public void onEntityClick(Entity entity) {
        final Intent intent = new Intent(this, EntityActivity.class);
        try {
            entity.setDistance(Utility.distFrom(session.getCurrentLocation().latitude, session.getCurrentLocation().longitude, entity.getLat(), entity.getLng()));
        } catch (Exception e) {
            entity.setDistance(Double.MAX_VALUE);
        }
        intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION",mTabPosition);
        startActivity(intent);
    }

    /**
     * Same extras as onEntityClick, but no distance is set.
     */
    @Override
    public void onInfoWindowClick(Entity entity) {
        final Intent intent = new Intent(this, EntityActivity.class);
            intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
            intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
            intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION",mTabPosition);
            startActivity(intent);

    }

    @Override
    public void onMapUpdate(LatLng location) {

    }
}
