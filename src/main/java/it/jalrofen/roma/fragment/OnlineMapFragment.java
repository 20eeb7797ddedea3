/*
 * Shows Entity markers on a clustered Google Map inside a fragment, reports map pans and
 * info-window taps to the host activity through MapCallbacks, and can also draw a route polyline.
 * Settings come from the newInstance argument bundle, which onCreate reads; onViewCreated then
 * sets up clustering, listeners, the starting zoom and centre, and starts loading markers when an
 * entity list was given. MarkerAsyncTask builds the markers off the UI thread, and
 * onMarkerAsyncTaskSuccess adds them, each carrying its Entity as data for the info window,
 * cluster icons and click handlers. A touch wrapper and the camera listener share the last
 * reported centre, so lifting a finger calls onMapUpdate only once the map has moved at least
 * mDistance.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.PolylineOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.MarkerAsyncTask;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Log;
import it.jalrofen.roma.utility.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnlineMapFragment extends SupportMapFragment implements MapFragment, GoogleMap.OnMapClickListener,
        com.androidmapsextensions.GoogleMap.OnMapClickListener, com.androidmapsextensions.GoogleMap.OnCameraChangeListener,
        com.androidmapsextensions.GoogleMap.OnMarkerClickListener,
        com.androidmapsextensions.GoogleMap.OnInfoWindowClickListener,
        MarkerAsyncTask.MarkerAsyncTaskCallbacks {

    /**
     * Argument-bundle keys written by the newInstance factories and read back in onCreate; a key
     * that is missing falls back to the default given there.
     */
    private static final String DISTANCE = "DISTANCE";
    private static final String START_ZOOM_TABLET = "START_ZOOM_TABLET";
    /**
     * Starting zoom used when the landscape boolean resource is false; when it is true,
     * mStartZoomTablet is used instead.
     */
    private static final float START_ZOOM_SMARTPHONE = 13.8F;
    private static final float START_ZOOM_TABLET_DEFAULT = 14.6F;

    private static final String CENTER_ON_ENTITY = "CENTER_ON_MARKER";

    private static final String ENABLE_BOUNDS = "ENABLE_BOUNDS";

    private static final String ENTITY_LIST = "ENTITY_LIST";

    private IlJalrofenSession session = IlJalrofenSession.getInstance();

    // Avvenimenti provocati con l'interazione con la mappa
    private MapCallbacks mMapCallbacks;

    // Lista dei marks aggiunti
    // key = marker
    // value = bitmap foto (o null se non ancora scaricata della singola entity nel marker).
    private HashMap<Marker, Bitmap> mMarkers;

    // Google Map
    private com.androidmapsextensions.GoogleMap mGoogleMap;

    // View di contenuto
    private View mOriginalContentView;

    // Flag per spostamento mappa
    private boolean mFingerIsUp;
    /**
     * Reference centre for pan detection: set by the first camera change, then moved only when
     * fingerUp reports a new centre, so small pans add up until they reach mDistance.
     */
    private LatLng mCurrentMapCenterPosition;
    /**
     * Kept up to date by onCameraChange and raised by 2 when a cluster is tapped, so the next
     * animation starts from the current zoom.
     */
    private float mCurrentZoom = 0f;

    // Distanza
    private float mDistance;

    /**
     * Clustering grid size given to ClusteringSettings; onViewCreated raises it to 250 when the
     * landscape resource is true.
     */
    private double clusterSize = 180;

    // Variabile flag per indicare se si tratta del primo avvio di acquisizione posizione
    private boolean primoAvvio = true;

    private Toast mToast;

    /**
     * Holds the default coordinates from onViewCreated until setCurrentLocation replaces them; the
     * fitted bounds in onMarkerAsyncTaskSuccess always include it.
     */
    private LatLng currentLocation;
    /**
     * When true, every cluster icon uses the all-categories colour, whatever its category colour
     * is.
     */
    private boolean mCusteringAllCategories;

    /**
     * Replaced in onCreate by the START_ZOOM_TABLET argument, or kept at 14.6 when that key is
     * absent.
     */
    private float mStartZoomTablet = START_ZOOM_TABLET_DEFAULT;

    private List<Entity> mEntityList;
    private boolean mCenterOnEntity;
    private boolean mEnableBounds;

    public OnlineMapFragment() {
    }

    /**
     * Same as newInstance(false): no entity list and no bounds fitting, so the map starts at the
     * default centre.
     */
    public static OnlineMapFragment newInstance() {
        return newInstance(false);
    }

    /**
     * Only the tablet zoom and the pan threshold are set; ENABLE_BOUNDS is absent, so onCreate
     * reads it as false.
     */
    public static OnlineMapFragment newInstance(float startZoomTablet, float distance) {
        OnlineMapFragment mapFragment = new OnlineMapFragment();
        Bundle bundle = new Bundle();
        bundle.putFloat(START_ZOOM_TABLET, startZoomTablet);
        bundle.putFloat(DISTANCE, distance);
        mapFragment.setArguments(bundle);
        return mapFragment;
    }

    public static OnlineMapFragment newInstance(boolean enableBounds) {
        OnlineMapFragment mapFragment = new OnlineMapFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ENABLE_BOUNDS, enableBounds);
        mapFragment.setArguments(bundle);
        return mapFragment;
    }

    public static OnlineMapFragment newInstance(List<Entity> entityList, boolean centerOnEntity) {
        return newInstance(entityList, centerOnEntity, false);
    }

    public static OnlineMapFragment newInstance(List<Entity> entityList, boolean centerOnEntity, boolean enableBounds) {
        OnlineMapFragment mapFragment = new OnlineMapFragment();
        Bundle bundle = new Bundle();
        // The list is cast to Serializable, so a List implementation that isn't Serializable
        // throws ClassCastException here; ArrayList passes.
        bundle.putSerializable(ENTITY_LIST, (Serializable) entityList);
        bundle.putBoolean(CENTER_ON_ENTITY, centerOnEntity);
        bundle.putBoolean(ENABLE_BOUNDS, enableBounds);
        mapFragment.setArguments(bundle);
        return mapFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the map view the superclass created and wraps it, so every touch goes through
        // TouchableWrapper.dispatchTouchEvent before the map sees it.
        mOriginalContentView = super.onCreateView(inflater, container, savedInstanceState);

        TouchableWrapper mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mOriginalContentView);

        return mTouchView;
    }

    @Override
    public View getView() {
        // Returns the inner map view rather than the TouchableWrapper that onCreateView handed to
        // the framework.
        return mOriginalContentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment was built with the bare constructor, there are no arguments: mDistance
        // stays 0, so every finger lift on a map that has moved at all reports a new centre.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mStartZoomTablet = bundle.getFloat(START_ZOOM_TABLET, START_ZOOM_TABLET_DEFAULT);
            // With a bundle that lacks DISTANCE (for example from newInstance(boolean)), the
            // threshold defaults to 1 in the units Utility.distFrom returns.
            mDistance = bundle.getFloat(DISTANCE, 1f);
            mEntityList = (List<Entity>) bundle.getSerializable(ENTITY_LIST);
            mCenterOnEntity = bundle.getBoolean(CENTER_ON_ENTITY, false);
            mEnableBounds = bundle.getBoolean(ENABLE_BOUNDS, false);
        }

        // Inizializzo la HashMap delle foto dei marker
        mMarkers = new HashMap<Marker, Bitmap>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // onAttach runs before onCreate and onViewCreated, so mMapCallbacks is set before any
            // map listener can fire; a host that doesn't implement MapCallbacks fails here.
            mMapCallbacks = (MapCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MapCallbacks");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The landscape resource picks both the wider cluster grid here and the tablet zoom
        // further down.
        if (getResources().getBoolean(R.bool.landscape)) {
            clusterSize = 250;
        }

        currentLocation = Utility.getDefaultCoordinates();

        mGoogleMap = getExtendedMap();
        if (mGoogleMap != null) {
            //Clustering mappa
            mGoogleMap.setClustering(new ClusteringSettings().
                    clusterSize(clusterSize).
                    enabled(true).
                    addMarkersDynamically(true).
                    clusterOptionsProvider(new IconMarkerProvider()));

            //Setto i listener per la mappa
            mGoogleMap.setOnMapClickListener(this);
            mGoogleMap.setOnCameraChangeListener(this);
            mGoogleMap.setOnMarkerClickListener(this);

            // Parametri iniziali
            mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            mGoogleMap.setMyLocationEnabled(true);

            //Ripristino la posizione alla partenza
            if (!getResources().getBoolean(R.bool.landscape)) {
                // Sets zoom only; the centre is set a few steps later, first to the default
                // coordinates and then, if it applies, to the single entity.
                mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(START_ZOOM_SMARTPHONE));
            } else {
                mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(mStartZoomTablet));
            }

            // Adapter infoWindow personalizzata
            mGoogleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

            // Listener marker click
            mGoogleMap.setOnMarkerClickListener(this);

            // Listener infoWindow click
            mGoogleMap.setOnInfoWindowClickListener(this);

            // Centro mappa
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(Utility.getDefaultCoordinates()));

            // Controllo se la lista è composta da un solo elemento
            if (mEntityList != null && mEntityList.size() == 1 && mCenterOnEntity) {
                // Prendo la entity dalla lista
                Entity entity = mEntityList.get(0);

                // Se i dati sono validi centro la mappa
                if (entity.getLng() != 0.0 && entity.getLat() != 0.0) {
                    // Centro la mappa sulla entity
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(entity.getLat(), entity.getLng())));

                    // Se ho la posizione corrente aggiorno la distanza
                    if (session.getCurrentLocation() != null) {
                        // Only a single-entity list with mCenterOnEntity reaches this block.
                        // Coordinates with a zero latitude or longitude count as unset and fall
                        // back to the default centre; otherwise the entity's distance is computed
                        // only when the session already has a position, so the info window can
                        // show it.
                        entity.setDistance(Utility.distFrom(session.getCurrentLocation().latitude, session.getCurrentLocation().longitude, entity.getLat(), entity.getLng()));
                    }
                } else {
                    // Se i dati della entity non sono stati valorizzati correttamente centro su posizione di default
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(Utility.getDefaultCoordinates()));
                }
            }

            //Aggiungo i marker alla mappa se sono previsti
            if (mEntityList != null && mEntityList.size() > 0) {
                // Marker loading is asynchronous, so the markers appear later, once
                // onMarkerAsyncTaskSuccess runs.
                addMarkers();
            }
        }
    }

    public void drawPolyline(Position partenza, Position destinazione, ArrayList<LatLng> points) {

        // Clearing removes every marker and polyline, including entity markers, so the map shows
        // only the route afterwards.
        mGoogleMap.clear();

        PolylineOptions rectOptions = new PolylineOptions();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        boolean builderBoolean = false;
        for (int i = 0; i < points.size(); i++) {
            LatLng point = points.get(i);
            rectOptions.add(point);
            Log.log(point.toString());
            builder.include(point);
            builderBoolean = true;
        }

        if (partenza != null) {
            // Start and end pins go into cluster groups -2 and -1, apart from ordinary entity
            // markers in group 0. They carry no Entity data.
            mGoogleMap.addMarker(new MarkerOptions().clusterGroup(-2).position(new LatLng(partenza.getLatitude(), partenza.getLongitude())));
        }

        if (destinazione != null) {
            mGoogleMap.addMarker(new MarkerOptions().clusterGroup(-1).position(new LatLng(destinazione.getLatitude(), destinazione.getLongitude())));
        }

        mGoogleMap.addPolyline(rectOptions.color(getResources().getColor(R.color.rosso_jalrofen)));

        if (builderBoolean) {

            // get screen margins in pixels
            int width = getResources().getDisplayMetrics().widthPixels;
            // getDimension already returns pixels, so the side panel width is subtracted directly.
            // Example: 1920 px wide minus a 600 px panel gives a 1320 px box for the bounds.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width -= (int) getResources().getDimension(R.dimen.left_fragment_landscape_width);
            }

            LatLngBounds bounds = builder.build();

            // Fits every route point into a box of that width and the full screen height with 10
            // px padding; this runs only when at least one point was given, because an empty
            // LatLngBounds.Builder cannot build.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, getResources().getDisplayMetrics().heightPixels, 10));
        }
    }

    // Metodo per stampare markers su mappa
    private void addMarkers() {
        // Rimuovo marker
        mGoogleMap.clear();

        boolean builderBoolean = false;
        if (mEntityList != null && mEntityList.size() > 0) {
            // The task gets this fragment as its callback; its result comes back through
            // onMarkerAsyncTaskSuccess, which adds the markers and may refit the camera.
            MarkerAsyncTask markerAsyncTask = new MarkerAsyncTask(getActivity(), mEntityList, OnlineMapFragment.this);
            markerAsyncTask.execute(new Void[1]);

            if (builderBoolean) {

                // get screen margins in pixels
                int width = getResources().getDisplayMetrics().widthPixels;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    width -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.left_fragment_landscape_width), getResources().getDisplayMetrics());
                }

                //Inserisco anche la mia posizione nei limiti della mappa
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(currentLocation);
                LatLngBounds bounds = builder.build();

                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                        width, // display width in pixels
                        getResources().getDisplayMetrics().heightPixels, // display height in pixels
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.padding_mappa), getResources().getDisplayMetrics()))); // padding in pixels
            }
        }
    }

    private Marker addMarker(MarkerOptions markerOptions, Entity entity) {
        // Called once for each entry of the async result, after addMarkers cleared the map, so
        // markers from an earlier list don't pile up.
        Marker marker = mGoogleMap.addMarker(markerOptions);

        // Entities with a positive priority go to cluster group -1, apart from the ordinary
        // markers in group 0 that cluster together.
        if (entity.getPriorita() > 0) {
            marker.setClusterGroup(-1);
        } else {
            marker.setClusterGroup(0);
        }

        // Stores the Entity on the marker; the info window adapter, cluster icon provider and
        // onInfoWindowClick all read it back with a cast.
        marker.setData(entity);

        // With mCenterOnEntity set, each added marker opens its info window; since a map shows one
        // info window at a time, the last marker added keeps it open.
        if (mCenterOnEntity) {
            marker.showInfoWindow();
        }

        return marker;
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        // Zoom is tracked on every camera move, but the centre is only seeded here the first time;
        // after that, fingerUp alone moves the reference centre.
        mCurrentZoom = cameraPosition.zoom;

        if (mCurrentMapCenterPosition == null) {
            mCurrentMapCenterPosition = cameraPosition.target;
        }

    }

    /**
     * Metodo richiamato al termine del touch sulla mappa
     */
    private void fingerUp() {

        // Calcolo la distanza tra il centro precedente e il centro attuale
        double distance = Utility.distFrom(
                mCurrentMapCenterPosition.latitude, mCurrentMapCenterPosition.longitude,
                mGoogleMap.getCameraPosition().target.latitude, mGoogleMap.getCameraPosition().target.longitude);

        // Se la distanza raggiunge quella impostata notifico il nuovo centro
        if (distance >= mDistance) {
            // Uses the distance from the reference centre to the live camera target. Example: with
            // mDistance 1, a pan of 0.4 reports nothing and keeps the old reference, so a further
            // pan of 0.7 in the same direction gives 1.1 and triggers onMapUpdate with the new
            // centre.
            mCurrentMapCenterPosition = mGoogleMap.getCameraPosition().target;
            // Callback
            mMapCallbacks.onMapUpdate(mCurrentMapCenterPosition);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        //Marker cluster
        if (marker.isCluster()) {
            // A cluster tap zooms in by 2 levels around the cluster, for example from 13.8 to
            // 15.8, animated over 800 ms; it does nothing when the zoom already equals the map's
            // maximum.
            if (mCurrentZoom != mGoogleMap.getMaxZoomLevel()) {
                mCurrentZoom += 2f;
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(), mCurrentZoom, 0, 0)), 800, null);
            }
        } else {
            // Show infoWindow
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
            }

            // Converts the marker to screen pixels, moves the point 50 dp up and converts it back.
            // Centring the camera there leaves the marker 50 dp below the middle of the screen,
            // with room for the info window above it.
            final Projection projection = mGoogleMap.getProjection();
            final Point markerPoint = projection.toScreenLocation(marker.getPosition());
            markerPoint.set(markerPoint.x, markerPoint.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            final LatLng centerPoint = projection.fromScreenLocation(markerPoint);
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(centerPoint, mCurrentZoom, 0, 0)), 500, null);
        }

        // Returning true tells the map the click was handled, so its default marker behaviour
        // (centring and opening the info window) does not run on top of the code above.
        return true;
    }

    /**
     * The host activity must implement this; onAttach enforces it. onMapUpdate receives the new
     * centre after a long enough pan, and onInfoWindowClick receives the tapped marker's Entity.
     */
    public interface MapCallbacks {
        public void onMapUpdate(LatLng latLng);

        public void onInfoWindowClick(Entity entity);
    }

    public Bitmap getClusterMapBitmap(String categoryColor, int numClusteredPlaces) {
        final float density = getResources().getDisplayMetrics().density;
        // The icon is a 60 dp square. Example: at density 2 the bitmap is 120 px and the circle
        // below has radius 60 px, filling it edge to edge.
        int bitmapCanvasSize = (int) (60 * density);
        Bitmap bitMap = Bitmap.createBitmap(bitmapCanvasSize, bitmapCanvasSize, Bitmap.Config.ARGB_8888);
        bitMap = bitMap.copy(bitMap.getConfig(), true);
        final Canvas canvas = new Canvas(bitMap);

        // Coloro il pin del colore previsto
        Paint paint = new Paint();
        // Colour precedence: the all-categories flag first, then the category's own colour string,
        // then the default pin colour. Color.parseColor throws IllegalArgumentException on a
        // string it cannot parse.
        if (mCusteringAllCategories) {
            paint.setColor(getResources().getColor(R.color.allCategories_pin_color));
        } else if (categoryColor != null && !categoryColor.equals("")) {
            paint.setColor(Color.parseColor(categoryColor));
        } else {
            paint.setColor(getResources().getColor(R.color.default_pin_color));
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        canvas.drawCircle(bitmapCanvasSize / 2, bitmapCanvasSize / 2, bitmapCanvasSize / 2, paint);

        // Disegno la scritta sul pin (numero dei cluster)
        paint.setColor(Color.WHITE);
        paint.setTextSize((int) (20 * density));
        Rect bounds = new Rect();
        paint.getTextBounds(String.valueOf(numClusteredPlaces), 0, String.valueOf(numClusteredPlaces).length(), bounds);
        float textWidth = paint.measureText(String.valueOf(numClusteredPlaces));
        // Text is centred horizontally with its measured width. Vertically, moving the baseline
        // down by half of -(ascent + descent) puts the glyphs' middle at the canvas centre.
        float x = canvas.getWidth() / 2f - (textWidth / 2f);
        float y = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        canvas.drawText(String.valueOf(numClusteredPlaces), x, y, paint);

        return bitMap;
    }

    /**
     * Listener touch schermo
     */
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        public TouchableWrapper(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TouchableWrapper(Context context, AttributeSet attrs,
                                int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Records the touch phase and, on lift, runs the pan check before passing the event
            // on. Returning super's result leaves the map's own gesture handling unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mFingerIsUp = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // Richiamo il finger up
                    mFingerIsUp = true;
                    fingerUp();
                    break;
            }

            return super.dispatchTouchEvent(event);
        }
    }

    private class CustomInfoWindowAdapter implements com.androidmapsextensions.GoogleMap.InfoWindowAdapter {

        private View view;

        public CustomInfoWindowAdapter() {
            // One view is inflated once and reused for every marker, so each call to getInfoWindow
            // must set every field again or it shows the previous marker's values.
            view = getActivity().getLayoutInflater().inflate(R.layout.infowindow, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here means the map uses only the full window from getInfoWindow.
            return null;
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            final Entity entity = (Entity) marker.getData();

            // Setto l'immagine (può esser presa da HashMap, da url o default)
            final ImageView iv = (ImageView) view.findViewById(R.id.fragment_infowindow_image);
            if (iv != null) {
                // Controllo se ho una foto per il marker
                Bitmap bm = mMarkers.get(marker);
                // A photo already stored for this marker is shown at once. Otherwise it is loaded,
                // and the map keeps showing what this call returned until the window is drawn
                // again.
                if (bm != null) {
                    // Se ho il bitmap lo setto direttamente
                    iv.setImageBitmap(bm);
                } else {
                    Utility.loadImage(entity.getImageUrl(), getActivity().getFilesDir().getAbsolutePath(),
                            "http://www.romagiornoenotte.it/?sez=JSON&p=getFoto&image=", iv, new Utility.LoadImageCallback() {

                        @Override
                        public void onLoadComplete(Bitmap bitmap) {
                            // Salvo l'immagine della foto
                            mMarkers.put(marker, bitmap);

                            //Show InfoWindow
                            try {
                                // Reopening the window makes the map call getInfoWindow again,
                                // which now finds the stored bitmap. An exception thrown here, for
                                // example because the marker is no longer on the map, is printed
                                // and the photo flag is still set.
                                marker.showInfoWindow();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            entity.setFotoPresente(true);
                        }

                        @Override
                        public void onLoadFailed() {
                            // When loading fails, nothing is stored for the marker, so the next
                            // time this window is drawn the load is tried again.
                            iv.setScaleType(ImageView.ScaleType.CENTER);
                            entity.setFotoPresente(false);
                        }
                    });
                }
            }

            // Set color
            View infoWindowLine = view.findViewById(R.id.fragment_infowindow_line);
            if (infoWindowLine != null && entity.getCategoryColor() != null && !entity.getCategoryColor().equals("")) {
                infoWindowLine.setBackgroundColor(Color.parseColor(entity.getCategoryColor()));
            }

            // Set Entity Name
            TextView tv = (TextView) view.findViewById(R.id.fragment_infowindow_entityname);
            if (tv != null) {
                tv.setText(entity.getNome());
            }

            // Set Entity Address
            tv = (TextView) view.findViewById(R.id.fragment_infowindow_entityaddress);
            if (tv != null) {
                tv.setText(entity.getIndirizzo() + " " + entity.getCitta());
            }

            // Set Entity Distance
            tv = (TextView) view.findViewById(R.id.fragment_infowindow_distance);
            // Aggiorno la distanza in base alla posizione corrente
            if (tv != null) {
                // Double.MAX_VALUE acts as the "no distance" marker alongside null; both hide the
                // line, so entities without a computed distance show none.
                if (entity.getDistance() != null && entity.getDistance() != Double.MAX_VALUE) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(String.format(getResources().getString(R.string.distanza), entity.getDistance()));
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            return view;
        }

    }

    private class IconMarkerProvider implements ClusterOptionsProvider {

        private HashMap<Integer, BitmapDescriptor> cacheClusterColor = new HashMap<Integer, BitmapDescriptor>();

        @Override
        public ClusterOptions getClusterOptions(List<Marker> markerList) {
            BitmapDescriptor icon = cacheClusterColor.get(((Entity) markerList.get(0).getData()).getCategoryColor());

            if (icon == null) {

                String categoryColor = ((Entity) markerList.get(0).getData()).getCategoryColor();

                // Builds the icon from the first marker's Entity: its category colour plus the
                // number of markers in the cluster. This needs every clustered marker to carry
                // Entity data.
                icon = BitmapDescriptorFactory.fromBitmap(getClusterMapBitmap(categoryColor, markerList.size()));
                cacheClusterColor.put(((Entity) markerList.get(0).getData()).getCategoryId(), icon);
            }
            ClusterOptions clusterOptions = new ClusterOptions().icon(icon);
            return clusterOptions;
        }
    }

    @Override
    public void setmEntityList(List<Entity> entityList, boolean custeringAllCategories) {

        // The flag is stored before markers are rebuilt, so the cluster icons made for the new
        // list already use it.
        mCusteringAllCategories = custeringAllCategories;

        mEntityList = entityList;

        // Before onViewCreated there is no map; the list is only stored, and onViewCreated loads
        // it when it is not empty.
        if (mGoogleMap != null) {
            addMarkers();
        }
    }

    @Override
    public void setmEntityList(List<Entity> entityList) {
        setmEntityList(entityList, false);
    }

    @Override
    public void setCurrentLocation(LatLng currentLatLng) {
        currentLocation = currentLatLng;
        // Only the first location animates the camera, so later updates never pull the map away
        // from where the user panned; they only change the point the bounds include.
        if (primoAvvio) {
            primoAvvio = false;
            centerMapOnLocation(currentLatLng);
        }
    }

    private void centerMapOnLocation(LatLng latLng) {
        if (mGoogleMap != null) {
            try {
                // Any exception from the animation is printed and ignored, and primoAvvio stays
                // false, so the centring is not tried again.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateMap() {
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(currentLocation.latitude, currentLocation.longitude)));
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The marker's data is the Entity attached in addMarker; it is passed to the host
        // unchanged.
        Entity entity = (Entity) marker.getData();
        mMapCallbacks.onInfoWindowClick(entity);
    }

    @Override
    public void onMarkerAsyncTaskSuccess(HashMap<MarkerOptions, Entity> result) {
        if (result != null) {
            try {
                Set<Map.Entry<MarkerOptions, Entity>> mapSet = result.entrySet();
                // The count starts at 1 to stand for currentLocation, already in the builder, so
                // count > 1 means at least one entity was also included. Example: two entities
                // give 3 and a fit around all three points.
                int count = 1;

                // get screen margins in pixels
                int width = getResources().getDisplayMetrics().widthPixels;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    width -= (int) getResources().getDimension(R.dimen.left_fragment_landscape_width);
                }

                //Inserisco anche la mia posizione nei limiti della mappa
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(currentLocation);

                for (Map.Entry<MarkerOptions, Entity> entry : mapSet) {
                    if (entry != null) {
                        addMarker(entry.getKey(), entry.getValue());
                        // Markers are added whatever the setting; only the camera fit depends on
                        // mEnableBounds.
                        if (mEnableBounds) {
                            builder.include(new LatLng(entry.getValue().getLat(), entry.getValue().getLng()));
                            count++;
                        }
                    }
                }

                //Centro la mappa se ha più di un elemento considerato da Bounds
                if (mEnableBounds && count > 1) {
                    LatLngBounds bounds = builder.build();

                    // Portrait passes an explicit screen size with padding_mappa padding.
                    // Landscape uses the form without a size, which takes its size from the map
                    // view's layout.
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                width, // display width in pixels
                                getResources().getDisplayMetrics().heightPixels, // display height in pixels
                                (int) getResources().getDimension(R.dimen.padding_mappa))); // padding in pixels
                    } else {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                (int) getResources().getDimension(R.dimen.padding_mappa))); // padding in pixels
                    }
                }
            } catch (Exception e1) {
                // Any exception part way through, including one from a camera update, is printed;
                // markers added before it stay on the map and the rest of the entries are skipped.
                e1.printStackTrace();
            }
        }
    }
}
