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

/**
 * 
 * LocationPickerFragment displays a map that enables to pick a single location
 * 
 */
public class LocationPickerFragment extends SupportMapFragment implements GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener
{
  private boolean mEnableLocationPicker;

  private static final int START_ZOOM = 12;

  private GoogleMap mGoogleMap;

  private LatLng mCurrentLocation;

  private Marker mSelectedLocationMarker;

  private LatLng mSelectedLocation;

  private boolean mPrimoAvvio = true;

  private LocationPickerCallback mLocationPickerCallback;

  public static LocationPickerFragment newInstance()
  {
    final LocationPickerFragment mapFragment = new LocationPickerFragment();

    return mapFragment;
  }

  @Override
  public void onAttach(final Activity activity)
  {
    super.onAttach(activity);

    // The hosting activity must implement the callback
    try
    {
      mLocationPickerCallback = (LocationPickerCallback) activity;
    }
    catch (final ClassCastException e)
    {
      throw new ClassCastException("Activity must implement LocationPickerCallback");
    }
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState)
  {
    // On creation of the view we need to intialize all the fields because we need to interact with them
    super.onViewCreated(view, savedInstanceState);

    // Now we need to get the map
    mGoogleMap = getMap();
    // getMap can return null when the map is not ready; the listeners are then never set, and the
    // picker flag below is still enabled.
    if (mGoogleMap != null) // We need to make sure its not null just in case
    {
      mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true); // Show the my-location button
      // Zoom is set first, then the center, so the view starts at the default coordinates at level
      // 12.
      mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(START_ZOOM)); // Set zoom
      mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(Utility.getDefaultCoordinates())); // Set center of map to defaults

      // If user want to find out where they are
      mGoogleMap.setMyLocationEnabled(true);

      // Set listeners for user interaction
      mGoogleMap.setOnMapClickListener(this);
      mGoogleMap.setOnInfoWindowClickListener(this);
    }

    mEnableLocationPicker = true;
  }

  /**
   * Set the current position and then centers it on your location on map
   * 
   * @param point
   */
  private void setCurrentLocation(final LatLng point)
  {
    mCurrentLocation = point;

    // Later location updates are stored but don't move the camera, so they don't pull the view
    // away from where the user has panned.
    if (mPrimoAvvio) // Center the map only on the first location received
    {
      mPrimoAvvio = false;
      centerMapInLocation(point);
    }
  }

  /**
   * Centers the map on supplied coordinates
   * 
   * @param point
   */
  private void centerMapInLocation(final LatLng point)
  {
    if (mGoogleMap != null)
    {
      mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
    }
  }

  @Override
  public void onMapClick(final LatLng point)
  {
    if (mEnableLocationPicker)
    {
      mSelectedLocation = point;

      // Clearing the map removes the previous marker, so at most one selection is shown.
      mGoogleMap.clear();

      centerMapInLocation(point);

      // Add marker on user tapped place and open infowindow from which the user has to click to exit and pass the coordinates
      mSelectedLocationMarker = mGoogleMap.addMarker(new MarkerOptions().title("Posizione acquisita").snippet("Clicca per confermare questa posizione").position(point));
      mSelectedLocationMarker.showInfoWindow();

    }
  }

  @Override
  public void onInfoWindowClick(final Marker marker)
  {
    if (mEnableLocationPicker)
    {
      // The selected marker is the only marker, so the clicked marker is that one and the
      // selection matches the marker on screen.
      mSelectedLocationMarker.hideInfoWindow();

      mLocationPickerCallback.onLocationSelected(mSelectedLocation);
    }
  }

  /**
   * With this method we can turn the location picking on and off
   * 
   * @param enable
   */
  public void enableLocationPicker(final boolean enable)
  {
    // While disabled, map taps and info window clicks are ignored.
    mEnableLocationPicker = enable;
  }

  /**
   * Interface to pass information to parent activity
   * 
   *
   */
  public interface LocationPickerCallback
  {
    public void onLocationSelected(LatLng latLng);
  }
}
