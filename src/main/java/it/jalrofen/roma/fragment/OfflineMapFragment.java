/*
 * Shows a list of entities as markers on an osmdroid map view, grouped into one clusterer overlay
 * per category id. Arguments given to newInstance are read in onCreateView, then onViewCreated
 * sets up tiles, listeners and the start position in initMap before it builds the shared info
 * window. Marker data comes from OfflineMarkerAsyncTask, whose success callback wraps each result
 * in a Marker, files it under its category's clusterer and adds every clusterer to the overlays. A
 * zoom listener caps the zoom and changes clusterer grid sizes when offline, and clicks in the
 * info window reach the hosting activity through MapCallbacks.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.OfflineMarkerAsyncTask;
import it.jalrofen.roma.customofflinemaps.CustomGridMarkerClusterer;
import it.jalrofen.roma.customofflinemaps.CustomInfoWindow;
import it.jalrofen.roma.customofflinemaps.OfflineMarkerOptions;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Log;
import it.jalrofen.roma.utility.Utility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.MapView.Projection;

import roboguice.inject.InjectView;

public class OfflineMapFragment extends RoboActionBarFragment implements MapFragment,
        OfflineMarkerAsyncTask.MarkerAsyncTaskCallbacks, CustomInfoWindow.CustomInfoWindowCallbacks {

    /**
     * Highest zoom allowed without a data connection; reaching it offline triggers the grid change
     * in onZoom.
     */
    private static final int MAX_AVAILABLE_ZOOM = 13;
    private static final int MAX_ZOOM = 18;
    private static final int START_ZOOM = 12;
    /**
     * Grid size given to every clusterer after markers load and again when leaving the offline
     * maximum zoom.
     */
    private static final int CLUSTERER_GRID_SIZE = 150;
    private static final String ENTITY_LIST = "ENTITY_LIST";
    private static final String CENTER_ON_ENTITY = "CENTER_ON_ENTITY";

    @InjectView(R.id.mapview)
    private MapView mMapView;

    private List<Entity> mEntityList;
    private MapCallbacks mMapCallbacks;
    private CustomInfoWindow mCustomInfoWindow;
    /**
     * Keyed by entity category id, so each category gets exactly one clusterer overlay.
     */
    private Map<Integer, CustomGridMarkerClusterer> mMarkerClustersHashMap = new HashMap<>();
    private boolean mCenterOnEntity;
    /**
     * True while the clusterers hold grid size 1, so onZoom knows to restore 150 on the next zoom
     * change.
     */
    private boolean mExplodedCluster = false;
    private IlJalrofenSession session = IlJalrofenSession.getInstance();

    /**
     * The hosting activity must implement this, or onAttach throws.
     */
    public interface MapCallbacks {
        void onInfoWindowClick(Entity entity);
    }

    public static OfflineMapFragment newInstance() {
        OfflineMapFragment offlineMapFragment = new OfflineMapFragment();
        return offlineMapFragment;
    }

    /**
     * The list is cast to Serializable to store it in the arguments, so a list type that does not
     * implement it fails here with a ClassCastException.
     */
    public static OfflineMapFragment newInstance(List<Entity> entityList, boolean centerOnEntity) {

        OfflineMapFragment offlineMapFragment = new OfflineMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(ENTITY_LIST, (Serializable) entityList);
        args.putBoolean(CENTER_ON_ENTITY, centerOnEntity);
        offlineMapFragment.setArguments(args);
        return offlineMapFragment;
    }

    public OfflineMapFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offlinemap, container, false);

        // Arguments are read here because onViewCreated runs next and initMap already needs
        // mEntityList and mCenterOnEntity.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ENTITY_LIST))
                mEntityList = (List<Entity>) args.getSerializable(ENTITY_LIST);
            if (args.containsKey(CENTER_ON_ENTITY)) {
                mCenterOnEntity = args.getBoolean(CENTER_ON_ENTITY);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initMap();
        mCustomInfoWindow = new CustomInfoWindow(R.layout.infowindow, mMapView, getActivity(), this);
    }

    private void initMap() {
        // Tiles are 256 pixels, zoom 0 to 18, fetched in turn from four mirror hosts.
        mMapView.setTileSource(new XYTileSource("MapQuest",
                ResourceProxy.string.mapquest_osm, 0, MAX_ZOOM, 256, ".jpg",
                new String[]{"http://otile1.mqcdn.com/tiles/1.0.0/map/",
                        "http://otile2.mqcdn.com/tiles/1.0.0/map/",
                        "http://otile3.mqcdn.com/tiles/1.0.0/map/",
                        "http://otile4.mqcdn.com/tiles/1.0.0/map/"}));

        // support for map multi touch controls
        mMapView.setMultiTouchControls(true);
        mMapView.setUseDataConnection(true);
        // Scroll events are not consumed; only zoom changes are handled.
        mMapView.setMapListener(new MapListener() {

            @Override
            public boolean onScroll(ScrollEvent arg0) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {

                int zoomLevel = event.getZoomLevel();

                // The cap applies only at exactly zoom 13: online, the ceiling is lifted to 18;
                // offline, it stays at 13 and every clusterer's grid shrinks to 1.
                if (zoomLevel == MAX_AVAILABLE_ZOOM) {
                    if (Utility.isNetworkOnline(getActivity()) && mMapView.useDataConnection()) {
                        mMapView.setMaxZoomLevel(MAX_ZOOM);
                    } else {
                        mMapView.setMaxZoomLevel(MAX_AVAILABLE_ZOOM);

                        Set<Entry<Integer, CustomGridMarkerClusterer>> customGridMarkerClusterers = mMarkerClustersHashMap
                                .entrySet();

                        for (Entry<Integer, CustomGridMarkerClusterer> customGridMarkerClusterer : customGridMarkerClusterers) {
                            customGridMarkerClusterer.getValue().setGridSize(1);

                            if (!mExplodedCluster)
                                mExplodedCluster = true;
                        }
                    }

                } else if (mExplodedCluster) {
                    Set<Entry<Integer, CustomGridMarkerClusterer>> customGridMarkerClusterers = mMarkerClustersHashMap
                            .entrySet();

                    for (Entry<Integer, CustomGridMarkerClusterer> customGridMarkerClusterer : customGridMarkerClusterers) {
                        customGridMarkerClusterer.getValue().setGridSize(CLUSTERER_GRID_SIZE);
                    }
                    mExplodedCluster = false;
                }

                // Redraw so the new grid sizes show at once; an open info window is closed because
                // its marker may have moved or merged.
                mMapView.invalidate();
                if (mCustomInfoWindow != null && mCustomInfoWindow.isOpen())
                    mCustomInfoWindow.close();
                return true;
            }
        });

        mMapView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {

                if (mCustomInfoWindow != null && mCustomInfoWindow.isOpen())
                    mCustomInfoWindow.close();

                // Returning false lets the map still handle the touch as a pan or zoom after the
                // window closes.
                return false;
            }
        });

        IMapController mapController = mMapView.getController();

        LatLng latLng = Utility.getDefaultCoordinates();

        double latitude = latLng.latitude;
        double longitude = latLng.longitude;

        GeoPoint startPoint = new GeoPoint(latitude, longitude);
        // The map first opens at zoom 12 on the default coordinates, whatever the entity list
        // holds.
        mapController.setZoom(START_ZOOM);
        mapController.setCenter(startPoint);

        // Centering on an entity happens only when exactly one entity was passed and centering was
        // requested.
        if (mEntityList != null && mEntityList.size() == 1) {

            if (mCenterOnEntity) {
                Entity entity = mEntityList.get(0);

                // A latitude or longitude of exactly 0.0 counts as missing, and the map stays on
                // the default point.
                if (entity.getLng() != 0.0d && entity.getLat() != 0.0d) {
                    mapController.setCenter(new GeoPoint(entity.getLat(), entity.getLng()));
                    mapController.animateTo(new GeoPoint(entity.getLat(), entity.getLng()));
                    // The entity's distance is filled in only when the session already knows the
                    // user's position.
                    if (session.getCurrentLocation() != null) {
                        entity.setDistance(Utility.distFrom(session.getCurrentLocation().latitude,
                                session.getCurrentLocation().longitude, entity.getLat(), entity.getLng()));
                    }
                } else {
                    mapController.setCenter(startPoint);
                    mapController.animateTo(startPoint);
                }
            }
        }

        // An empty or null list starts no marker task, so the map shows no markers.
        if (mEntityList != null && mEntityList.size() > 0) {
            addMarkers();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see it.jalrofen.roma.fragment.MapFragment#setmEntityList(java.util.List)
     */
    @Override
    public void setmEntityList(List<Entity> entityList) {
        setmEntityList(entityList, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see it.jalrofen.roma.fragment.MapFragment#setmEntityList(java.util.List, boolean)
     */
    @Override
    public void setmEntityList(List<Entity> entityList, boolean allCategories) {
        // Before the view exists mMapView is null, so the list is only stored and initMap draws it
        // later.
        this.mEntityList = entityList;

        if (mMapView != null) {
            addMarkers();
        }
    }

    private void addMarkers() {
        // Every overlay is removed before the background task runs, so the old clusterers leave
        // the map, and the category map with them; onMarkerAsyncTaskSuccess adds new ones holding
        // only the new markers.
        mMapView.getOverlays().clear();
        mMarkerClustersHashMap.clear();

        // With an empty list the overlays stay cleared and no task runs, which removes all
        // markers.
        if (mEntityList != null && mEntityList.size() > 0) {
            OfflineMarkerAsyncTask mOfflineMarkerAsyncTask = new OfflineMarkerAsyncTask(
                    getActivity(), mEntityList, OfflineMapFragment.this);
            mOfflineMarkerAsyncTask.execute((Void) null);
        }
    }

    /**
     * Called once per loaded entry; a null map view drops the marker.
     */
    private void addMarker(OfflineMarkerOptions offlineMarkerOptions, Entity entity) {
        if (mMapView != null) {
            final Marker marker = new Marker(mMapView);
            marker.setPosition(offlineMarkerOptions.getPosition());
            marker.setIcon(offlineMarkerOptions.getIcon());
            // Anchoring the bottom centre puts the pin's tip on the coordinate.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setRelatedObject(entity);
            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {

                    Log.log("CLICK ON MARKER");
                    Point markerPoint = pointFromGeoPoint(marker.getPosition(), mMapView);
                    if (markerPoint != null) {
                        // Moves the target 50 dp above the marker; at density 2.0 a marker at
                        // (200, 300) gives (200, 200). Centering there leaves the marker 50 dp
                        // below the centre, with room for its window above.
                        markerPoint.set(markerPoint.x, markerPoint.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
                        GeoPoint reverseGeoPoint = geoPointFromScreenCoords(markerPoint.x, markerPoint.y, mMapView);
                        // No animation when the marker or the shifted point falls outside the
                        // view, since both helpers then return null.
                        if (reverseGeoPoint != null)
                            mMapView.getController().animateTo(reverseGeoPoint);
                    }
                    marker.showInfoWindow();

                    return true;
                }
            });

            marker.setInfoWindow(mCustomInfoWindow);

            // The first entity of a category creates its clusterer, tinted with that entity's
            // category color; later ones reuse it.
            CustomGridMarkerClusterer mMarkerClusterer = mMarkerClustersHashMap.get(entity.getCategoryId());

            // The marker cluster for this category is not found, so create a
            // new one
            if (mMarkerClusterer == null) {
                mMarkerClusterer = new CustomGridMarkerClusterer(getActivity(), entity.getCategoryColor());
                mMarkerClustersHashMap.put(entity.getCategoryId(), mMarkerClusterer);
            }

            mMarkerClusterer.add(marker);

            // With centering on, every marker opens its window as it is added; with a single
            // entity this shows that entity's window at once.
            if (mCenterOnEntity)
                marker.showInfoWindow();
        }
    }

    @Override
    public void setCurrentLocation(LatLng latLng) {
        if (mMapView != null) {
            // Calls made before the view exists are ignored.
            GeoPoint geo = new GeoPoint(latLng.latitude, latLng.longitude);
            mMapView.getController().setCenter(geo);
            mMapView.getController().animateTo(geo);
        }
    }

    @Override
    public void onMarkerAsyncTaskSuccess(HashMap<OfflineMarkerOptions, Entity> offlineMarkersHashMap) {
        // A null result adds nothing, and the overlays stay empty after the clear in addMarkers.
        if (offlineMarkersHashMap != null) {
            Set<Entry<OfflineMarkerOptions, Entity>> mOfflineMarkers = offlineMarkersHashMap.entrySet();

            for (Entry<OfflineMarkerOptions, Entity> entry : mOfflineMarkers) {
                if (entry != null) {
                    addMarker(entry.getKey(), entry.getValue());
                }
            }

            // Clusterers join the overlays only after all markers are filed, each reset to grid
            // size 150.
            Set<Entry<Integer, CustomGridMarkerClusterer>> customGridMarkerClusterers = mMarkerClustersHashMap
                    .entrySet();

            for (Entry<Integer, CustomGridMarkerClusterer> customGridMarkerClusterer : customGridMarkerClusterers) {
                if (customGridMarkerClusterer != null) {
                    CustomGridMarkerClusterer mMarkerClusterer = customGridMarkerClusterer.getValue();
                    mMarkerClusterer.setGridSize(CLUSTERER_GRID_SIZE);
                    mMapView.getOverlays().add(mMarkerClusterer);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The cast is wrapped so a wrong host fails with a message naming the interface.
        try {
            mMapCallbacks = (MapCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MapCallbacks");
        }
    }

    @Override
    public void onCustomInfoWindowClick(Entity entity) {
        // The host is set in onAttach, so clicks before attach are dropped.
        if (mMapCallbacks != null)
            mMapCallbacks.onInfoWindowClick(entity);
    }

    // From GeoPoint to screen coordinates relative to the map view, null if outside of it
    private Point pointFromGeoPoint(GeoPoint gp, MapView mapView) {
        Point rtnPoint = new Point();
        Projection pj = mapView.getProjection();
        pj.toPixels(gp, rtnPoint);
        // Projection pixels are not view coordinates; subtracting the pixel position of the view's
        // top-left corner converts them. For example, a marker at (1200, 900) with the corner at
        // (1000, 800) gives (200, 100).
        GeoPoint upperGeoPoint = (GeoPoint) pj.fromPixels(0, 0);
        Point origPoint = new Point();
        pj.toPixels(upperGeoPoint, origPoint);
        rtnPoint.x -= origPoint.x;
        rtnPoint.y -= origPoint.y;
        // The edges count as inside; a result such as x 500 in a 480-pixel-wide view returns null.
        if (rtnPoint.x > mapView.getWidth() || rtnPoint.y > mapView.getHeight() || rtnPoint.x < 0 || rtnPoint.y < 0) {
            rtnPoint = null;
        }
        return rtnPoint;
    }

    // From screen coordinates to GeoPoints 
    private GeoPoint geoPointFromScreenCoords(int x, int y, MapView mapView) {
        GeoPoint rtnGeoPoint = null;
        // Coordinates outside the view's bounds return null before the projection is used.
        if ((x < 0) || (y < 0) || (x > mapView.getWidth()) || (y > mapView.getHeight())) {
            return rtnGeoPoint;
        } else {
            final Projection pj = mapView.getProjection();
            final GeoPoint upperGeoPoint = (GeoPoint) pj.fromPixels(0, 0);
            final Point origPoint = new Point();
            pj.toPixels(upperGeoPoint, origPoint);
            // The projection maps view pixels straight to a point on the map.
            rtnGeoPoint = (GeoPoint) pj.fromPixels(x, y);
        }
        return rtnGeoPoint;
    }
}
