/*
 * Shows a Google map that, once its view exists, is zoomed to level 12, centred on the default
 * coordinates and given the my-location layer and button. The fragment registers itself for map
 * and info-window clicks. Other code fills the map through clearMap and addMarker, which use
 * mGoogleMap directly, so they need onViewCreated to have obtained a map first.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.jalrofen.roma.utility.Utility;

public class OrariMapFragment extends SupportMapFragment implements GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener {

	private GoogleMap mGoogleMap;

	private static final int START_ZOOM = 12;
	private boolean mPrimoAvvio = true;

	public static OrariMapFragment newInstance() {
		OrariMapFragment mapFragment = new OrariMapFragment();

		return mapFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getMap can return null when the map is not ready, and then all the setup below is
		// skipped.
		mGoogleMap = getMap();
		
		if (mGoogleMap != null) {
			mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
			mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(START_ZOOM));
			// newLatLng changes only the target, so the zoom set just before is kept.
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(Utility.getDefaultCoordinates()));
			
			mGoogleMap.setMyLocationEnabled(true);
			mGoogleMap.setOnMapClickListener(this);
			mGoogleMap.setOnInfoWindowClickListener(this);
		}
	}

	private void centerMapInLocation(LatLng posizione) {
		if (mGoogleMap != null) {
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(posizione));
		}
	}

	@Override
	public void onMapClick(LatLng point) {
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}
	
	public void clearMap() {
		mGoogleMap.clear();
	}
	
	public void addMarker(String title, String snippet, LatLng position){
		MarkerOptions markerOptions = new MarkerOptions().title(title).snippet(snippet).position(position);
		Marker marker = mGoogleMap.addMarker(markerOptions);
		
		// The map shows one info window at a time, so after several calls only the last marker's
		// window stays open.
		marker.showInfoWindow();
		
	}
}
