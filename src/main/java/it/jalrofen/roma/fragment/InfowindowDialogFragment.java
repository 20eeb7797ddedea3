/*
 * Builds an alert dialog showing an entity's name, its address and, when known, its distance. The
 * entity is given through setmEntity before the dialog is shown, saved into instance state, and
 * read back from there when the system recreates the dialog.
 */
package it.jalrofen.roma.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.Entity;

/**
 * This fragment displays infos when a user clicks on a marker on the map.
 * 
 */
public class InfowindowDialogFragment extends DialogFragment
{
  private TextView mNameTextview;
  private TextView mAddressTextview;
  private TextView mDistanceTextview;

  private Entity mEntity;

  private static final String ENTITY = "ENTITY";

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState)
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Get the layout inflater
    final LayoutInflater inflater = getActivity().getLayoutInflater();
    final View view = inflater.inflate(R.layout.infowindow, null);
    // A dialog that the system made again takes its entity back from the saved state.
    if (savedInstanceState != null)
      mEntity = (Entity) savedInstanceState.getSerializable(ENTITY);
    mNameTextview = (TextView) view.findViewById(R.id.fragment_infowindow_entityname);
    mAddressTextview = (TextView) view.findViewById(R.id.fragment_infowindow_entityaddress);
    mDistanceTextview = (TextView) view.findViewById(R.id.fragment_infowindow_distance);

    mNameTextview.setText(mEntity.getNome_ita());
    mAddressTextview.setText(mEntity.getIndirizzo());
    // The distance text is set only when a distance is present and is not Double.MAX_VALUE.
    // Otherwise the view keeps whatever its layout defines.
    if (mEntity.getDistance() != null && mEntity.getDistance() != Double.MAX_VALUE)
      mDistanceTextview.setText(String.format(getResources().getString(R.string.distanza), mEntity.getDistance()));

    builder.setView(view);

    return builder.create();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putSerializable(ENTITY, mEntity);
  }

  /**
   * onCreateDialog reads mEntity directly, so this must be called before the dialog is shown for
   * the first time.
   */
  public void setmEntity(final Entity mEntity)
  {
    this.mEntity = mEntity;
  }
}
