/*
 * Shows the phone number taken from the fragment arguments along with a PIN field. Three buttons
 * forward the user's choice to the host activity: confirm with the typed PIN, edit the user data,
 * or resend the PIN. onAttach requires the activity to implement the callback and throws
 * ClassCastException if it does not. Each view creation also logs the screen to two analytics
 * services.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.utility.Utility;

/**
 * InserimentoPinFragment lets the user enter the PIN received for the given phone number
 * 
 */
public class InserimentoPinFragment extends RoboActionBarFragment
{
  private String mTelefono;

  private EditText mPin;

  private Button mConfermaButton;
  private Button mReinviaButton;
  // Callback to the hosting activity
  private InserimentoPinCallback mInserimentoPinCallback;

  /**
   * The phone number is stored in the arguments so it is available again when onCreateView runs
   * after recreation.
   */
  public static InserimentoPinFragment newInstance(final String telefono)
  {
    final InserimentoPinFragment inserimentoPinFragment = new InserimentoPinFragment();

    final Bundle args = new Bundle();
    args.putString("telefono", telefono);
    inserimentoPinFragment.setArguments(args);

    return inserimentoPinFragment;
  }

  @Override
  public void onAttach(final Activity activity)
  {
    super.onAttach(activity);
    // The hosting activity must implement the callback
    try
    {
      mInserimentoPinCallback = (InserimentoPinCallback) activity;
    }
    catch (final ClassCastException e)
    {
      // Replaces the cast failure with a message naming the interface the activity must implement.
      throw new ClassCastException("Activity must implement InserimentoPinCallback");
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    // On creation of the view we need to intialize all the fields because we need to interact with them
    final View rootView = inflater.inflate(R.layout.fragment_inserimento_pin, container, false);
    mTelefono = getArguments().getString("telefono");

    ((TextView) rootView.findViewById(R.id.inserimento_pin_tel)).setText(mTelefono);

    mPin = (EditText) rootView.findViewById(R.id.inserimento_pin_pin);

    // Pass the entered PIN to the activity
    rootView.findViewById(R.id.inserimento_pin_invia).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        // The PIN is passed exactly as typed, with no check here, so it can be an empty string.
        mInserimentoPinCallback.onConfermaPin(mPin.getText().toString());
      }
    });

    rootView.findViewById(R.id.inserimento_pin_modifica_dati).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        mInserimentoPinCallback.onModificaDatiUtente();
      }
    });

    rootView.findViewById(R.id.inserimento_pin_reinvia).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        mInserimentoPinCallback.onReinviaPin();
      }
    });

    // The same tracking string fills all three ShinyStat parameters. Tracking runs on every view
    // creation, including after a configuration change.
    final String tracking = getResources().getString(R.string.tracking_inserimento_pin);
    Utility.trackForGoogleAnalytics(getActivity(), tracking);
    Utility.trackForShinyStat(getActivity(), tracking, tracking, tracking);

    return rootView;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }

  // Interface to pass data to the Activity
  public interface InserimentoPinCallback
  {
    public void onConfermaPin(final String pin);

    public void onModificaDatiUtente();

    public void onReinviaPin();
  }
}
