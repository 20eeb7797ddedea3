/*
 * Shows the detail page of one Entity taken from the launching Intent: an EntityFragment with its
 * details, a header with its category name and, unless in landscape without a connection, a
 * single-entity map. In landscape the map sits in a side frame, where the gallery can replace it;
 * in portrait it sits behind a ViewSwitcher that the menu item and info-window clicks flip.
 * Fragment callbacks arrive here and become Intents for sharing, dialing, calendar insertion,
 * navigation, filtering, galleries and further entity pages. onCreate must run first, since it
 * reads the extras the handlers rely on.
 */
package it.jalrofen.roma.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.CarouselFragment;
import it.jalrofen.roma.fragment.EntityFragment;
import it.jalrofen.roma.fragment.GalleryFragment;
import it.jalrofen.roma.fragment.MapFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OfflineMapFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

public class EntityActivity extends RoboActionBarActivity implements EntityFragment.EntityCallbacks, OnlineMapFragment.MapCallbacks, OfflineMapFragment.MapCallbacks, View.OnClickListener, View.OnKeyListener, GalleryFragment.GalleryCallbacks, CarouselFragment.CarouselFragmentCallbacks {

    /**
     * Filled by the roboguice view injection, so it is usable only after setContentView has run in
     * onCreate.
     */
    @InjectView(R.id.activity_entity_header)
    private TextView mHeaderTextView;
    /**
     * Null when the layout has no such frame; onGalleryButtonClick uses that null to choose
     * between an in-place gallery and a separate GalleryActivity.
     */
    private FrameLayout mFrameLayout;
    /**
     * Non-null only while the gallery occupies the frame in place of the map; onBackPressed checks
     * it to put a map back instead of leaving.
     */
    private GalleryFragment mGalleryFragment;
    private Entity mEntity;
    /**
     * Looked up only in the portrait branch of onCreate; its two children are flipped by the map
     * menu item and by info-window clicks.
     */
    private ViewSwitcher mViewSwitcher;
    private MapFragment mMapFragment;
    /**
     * Defaults to true when the launching Intent omits the extra, and is passed on to
     * EntityFragment.
     */
    private boolean mFotoPresente;
    private DatabaseAccess mDatabaseAccess;
    private ActionBar mActionBar;

    /**
     * Stays 0 unless the Intent carries the tab extra; forwarded to the filter, gallery,
     * navigation and entity screens and applied to the navigation tabs in onResume.
     */
    private int mTabPosition;

    /**
     * Shared singleton supplying the connection state and the current location.
     */
    private IlJalrofenSession session = IlJalrofenSession.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entity);
        mDatabaseAccess = DatabaseAccess.getInstance(this);
        Intent intent = getIntent();
        if (intent != null) {
            // Another instance of this activity builds the same three extras in onRelatedItemClick
            // and onEntityClick.
            if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.ENTITY")) {
                mEntity = (Entity) intent.getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY");
            }
            mFotoPresente = intent.getBooleanExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", true);
            if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION"))
              mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION",0);
        }

        String header = "";
        // A category id of 0 leaves the header empty with no database lookup, and so does a lookup
        // that finds no category.
        if (mEntity.getCategoryId() != 0) {
            // metto come header la categoria dell'entity
            Category category = mDatabaseAccess.getCategoryById(mEntity.getCategoryId());
            if (category != null) {
                header = category.getNome();
            }
        }
        mHeaderTextView.setText(header);
        mFrameLayout = (FrameLayout) findViewById(R.id.activity_entity_framelayout);
        //set the scheda
        if (savedInstanceState == null) {
            EntityFragment entityFragment = EntityFragment.newInstance(mEntity, mFotoPresente);
            getSupportFragmentManager().beginTransaction().add(R.id.activity_entity_container, entityFragment).commit();
        }

        // The maps take a list, so the single entity is wrapped in a one-element list.
        List<Entity> entityList = new LinkedList<>();
        entityList.add(mEntity);

        // faccio vedere la mappa se c'è la connessione ad internet oppure se l'orientamento non è landscape
        // (a recreation keeps the restored map, or gallery)
        if (session.getConnection() || (!session.getConnection() && !getResources().getBoolean(R.bool.landscape))) {
            // The outer condition reduces to connection or portrait, so only landscape without a
            // connection gets no map. In landscape the map is added only while the frame is empty,
            // which keeps a restored map or gallery.
            if (getResources().getBoolean(R.bool.landscape)) {
                if (getSupportFragmentManager().findFragmentById(R.id.activity_entity_framelayout) == null) {
                    mMapFragment = OnlineMapFragment.newInstance(entityList, true);
                    getSupportFragmentManager().beginTransaction().add(R.id.activity_entity_framelayout, (Fragment) mMapFragment).commit();
                }
            } else {
                mMapFragment = OnlineMapFragment.newInstance(entityList, true);
                mViewSwitcher = (ViewSwitcher) findViewById(R.id.activity_entity_viewswitcher);
                if (getSupportFragmentManager().findFragmentById(R.id.activity_entity_map_container) == null)
                    getSupportFragmentManager().beginTransaction().add(R.id.activity_entity_map_container, (Fragment) mMapFragment).commit();
            }
        }

        // setto la actionbar
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the FILL_PARENT params given to setCustomView below make it
        // span the action bar.
        View v = inflator.inflate(R.layout.actionbar, null);
        ImageView actionBarImageView = (ImageView) v.findViewById(R.id.action_bar_image);
        // Tapping the image returns to HomeActivity; CLEAR_TOP removes the activities above an
        // existing HomeActivity instead of stacking another one.
        if (actionBarImageView != null) {
            actionBarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EntityActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mActionBar.setCustomView(v, layoutParams);
        // The home button shows the back arrow icon instead of the up indicator; its clicks reach
        // onOptionsItemSelected as android.R.id.home and go to onBackPressed.
        mActionBar.setIcon(R.drawable.arrow_back);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setTitle(null);

        Utility.centerAppIcon(v, this);

        // tracciamento della scheda
        try {
            Category category = mDatabaseAccess.getCategoryByEntityId(mEntity.getId());
            // The category's name fills the placeholder. A missing category is printed as "null".
            String trackingScheda = String.format(getResources().getString(R.string.tracking_scheda),mEntity.getNome(),category == null ? null : category.getNome());
            Utility.trackForGoogleAnalytics(this, trackingScheda);
            // The same string is passed for all three text arguments of the second tracking
            // helper.
            Utility.trackForShinyStat(this, trackingScheda, trackingScheda, trackingScheda);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reselects the tab the user came from every time the activity returns to the foreground;
        // the layout must contain the navigation tab fragment.
        NavigationTabFragment fragment = (NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab);
        fragment.setCurrentTab(mTabPosition);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.entity, menu);
        // Kept so onInfoWindowClick can change the icon of this item even before the user has
        // touched it.
        mMapMenuItem = menu.findItem(R.id.menu_map);
        return true;
    }

    private void setMappaMenuImg(MenuItem item) {
        item.setIcon(R.drawable.ic_map_icon);
    }

    private void setListaMenuImg(MenuItem item) {
        item.setIcon(R.drawable.list_icon);
    }

    private MenuItem mMapMenuItem;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Starts FilterActivity with the tab position, then still returns the superclass
            // result rather than true.
            case R.id.search_filter: {
                Intent i = new Intent(this, FilterActivity.class);
                i.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
                startActivity(i);
            }
            return super.onOptionsItemSelected(item);
            case R.id.menu_map:
                // This item is remembered so onInfoWindowClick can swap its icon; the menu's
                // creation remembers it first.
                mMapMenuItem = item;

                // With two children the switcher wraps: from child 0, showPrevious moves to child
                // 1 and the list icon is set; from child 1, showNext wraps to child 0 and the map
                // icon is set.
                int mViewSwitcherCurrent = mViewSwitcher.getDisplayedChild();
                if (mViewSwitcherCurrent == 0) {
                    mViewSwitcher.showPrevious();
                    setListaMenuImg(item);
                } else {
                    mViewSwitcher.showNext();
                    setMappaMenuImg(item);
                }
                break;
            // The back arrow set as the action bar icon arrives here and follows the same back
            // logic as the hardware key.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // While the gallery is shown, back swaps a map into the frame and clears the gallery
        // reference, so a second back leaves the activity.
        if (mGalleryFragment != null) {
            List<Entity> entityList = new ArrayList<>();
            entityList.add(mEntity);
            // A fresh map instance is built rather than reusing the one the gallery replaced.
            mMapFragment = OnlineMapFragment.newInstance(entityList, true);
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_entity_framelayout, (Fragment) mMapFragment).commit();
            mGalleryFragment = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onGalleryButtonClick(String entityName, int entityId) {
        if (mFrameLayout == null) {
            // senza frame layout apro la galleria in una nuova activity
            Intent intent = new Intent(EntityActivity.this, GalleryActivity.class);
            intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY_NAME", entityName);
            intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY_ID", entityId);
            intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
            startActivity(intent);
        } else {
            // metto il fragment della galleria al posto della mappa
            mGalleryFragment = GalleryFragment.newInstance(mEntity.getNome(), mEntity.getId());
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_entity_framelayout, mGalleryFragment).commit();
        }

    }

    @Override
    public void onRelatedItemClick(Entity entity) {
        // Category id and colour are filled from the database before the entity is sent to the new
        // page, whose header looks the category up by this id; without a category the entity keeps
        // its own values.
        DatabaseAccess databaseAccess = DatabaseAccess.getInstance(this);
        Category category = databaseAccess.getCategoryByEntityId(entity.getId());
        if (category != null) {
            entity.setCategoryId(category.getId());
            entity.setCategoryColor(category.getColore());
        }
        Intent intent = new Intent(EntityActivity.this, EntityActivity.class);

        intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
        startActivity(intent);
    }

    @Override
    public void onURIClick(String uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(i);
    }

    @Override
    public void onShareButtonClick(Entity entity) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, entity.getNome());
        // The description's HTML is reduced to plain text; blank lines separate prefix, name,
        // description with the address on the next line, site and suffix.
        String extra_text = getString(R.string.condivisione_pre_testo) + "\n\n" + entity.getNome() + "\n\n" +
                Html.fromHtml(entity.getDescrizione()).toString() + "\n" + entity.getIndirizzo() + "\n\n" + entity.getSito() + "\n\n" + getString(R.string.condivisione_post_testo);
        sendIntent.putExtra(Intent.EXTRA_TEXT, extra_text);
        startActivity(Intent.createChooser(sendIntent, "Dialog title text"));
    }

    @Override
    public void onNavigationButtonClick(Entity entity) {
        Intent intent = new Intent(this, SelezioneOpzioniViaggioActivity.class);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
        startActivity(intent);
    }

    @Override
    public void onPhoneButtonClick(String phoneNumber) {
        String uriFormat = "tel:%1$s";
        // A number starting with neither 00 nor + gets the +39 prefix: 061234 becomes
        // tel:+39061234, while +44123 or 0044123 are dialed as given.
        Uri uri = Uri.parse(String.format(uriFormat, !phoneNumber.startsWith("00") && !phoneNumber.startsWith("+") ? "+39" + phoneNumber : phoneNumber));
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(uri);

        // Started only when some app can handle the dial Intent; otherwise the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCalendarioButtonClick(Entity event) {
        // Begin and end become epoch milliseconds from the event's start and end dates; the
        // location is added only when an address exists, with the city after a space.
        Calendar beginTime = Calendar.getInstance();
        beginTime.setTime(event.getEventoDal());
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(event.getEventoAl());
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(Uri.parse("content://com.android.calendar/events"))
                .putExtra("beginTime", beginTime.getTimeInMillis())
                .putExtra("endTime", endTime.getTimeInMillis())
                .putExtra("title", event.getNome());
        if (event.getIndirizzo() != null) {
            intent.putExtra("eventLocation", event.getIndirizzo() + " " + event.getCitta());
        }
        intent.putExtra("availability", CalendarContract.Events.AVAILABILITY_BUSY);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onEntityClick(Entity entity) {
        Intent intent = new Intent(EntityActivity.this, EntityActivity.class);
        // distanza dalla posizione corrente, massima se non disponibile
        try {
            // Any exception while computing, for instance from a missing current location, lands
            // in the catch; the distance then travels inside the serialized entity extra.
            entity.setDistance(Utility.distFrom(session.getCurrentLocation().latitude,
                    session.getCurrentLocation().longitude, entity.getLat(), entity.getLng()));
        } catch (Exception e) {
            entity.setDistance(Double.MAX_VALUE);
        }
        intent.putExtra("it.jalrofen.roma.IlJalrofen.ENTITY", entity);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.FOTO_PRESENTE", entity.isFotoPresente());
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
        startActivity(intent);
    }

    @Override
    public void onInfoWindowClick(Entity entity) {
        // Only portrait has the switcher; the click flips it exactly as the map menu item does and
        // updates that item's icon, which requires the menu to have been created.
        if (!getResources().getBoolean(R.bool.landscape)) {
            int mViewSwitcherCurrent = mViewSwitcher.getDisplayedChild();
            if (mViewSwitcherCurrent == 0) {
                mViewSwitcher.showPrevious();
                setListaMenuImg(mMapMenuItem);
            } else {
                mViewSwitcher.showNext();
                setMappaMenuImg(mMapMenuItem);
            }
        }
    }

    @Override
    public void onMapUpdate(LatLng point) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

        }
        return false;
    }

    @Override
    public void onCloseGalleryButtonClick() {
        // With the gallery shown this restores the map in the frame; otherwise the activity is
        // left as on a normal back press.
        onBackPressed();
    }
}
