/*
 * Lets the user choose a start, a destination, transport modes and a departure time, then passes
 * the resolved request to the hosting activity through TrovaPercorsoCallback. Positions with
 * coordinates come from newInstance, from the device location through onPosition, or from reverse
 * geocoding, while the two text boxes hold what the user typed. Text watchers drop a stored
 * position as soon as its box is edited, and mPositionInverted records whether the boxes were
 * swapped, so the search click can map each box back to its stored position. Watchers are attached
 * in onViewStateRestored, after onCreateView has filled the boxes, and are detached around
 * programmatic text changes.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.GeocodeTask;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.GeocodeDetail;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.utility.Utility;
import it.jalrofen.roma.widget.GoogleAutoCompleteTextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Also receives the picked date and time through DateTimePickerCallback, after asking the activity
 * to show a picker through onScegliOrario.
 */
public class TrovaPercorsoFragment extends RoboActionBarFragment implements DateTimePickerFragment.DateTimePickerCallback {
    private TrovaPercorsoCallback mTrovaPercorsoCallback;
    private GoogleAutoCompleteTextView mPartenzaEditText;
    private GoogleAutoCompleteTextView mDestinazioneEditText;
    private ImageView mInvertiPercorso;
    private CheckBox mPiedi;
    private CheckBox mBus;
    private CheckBox mMetro;
    private CheckBox mFerrovia;
    private View mScegliOrario;
    private TextView mOrario;
    /**
     * Starts at the moment onCreateView runs, and only the fields set in onTimeSet change it
     * afterwards.
     */
    private Calendar mCalendar;
    private ProgressDialog mSpinnerProgressDialog;
    /**
     * Coordinates handed in by newInstance for the destination side; if it has no address,
     * onCreateView reverse-geocodes one into the destination box.
     */
    private Position mPositionEvento;
    private Position mPartenzaPosition;
    private Position mDestinazionePosition;
    /**
     * False while each box shows its own side. After an odd number of swaps, the start box shows
     * the destination-side text, so the watchers and the search click read the stored positions
     * the other way round.
     */
    private boolean mPositionInverted;
    private DatabaseAccess mDatabaseAccess;
    private TextWatcher mTextWatcherPartenza;
    private TextWatcher mTextWatcherDestinazione;
    /**
     * Device position set by onPosition. It is cleared together with mPartenzaPosition when the
     * start-side text is edited.
     */
    private Position mLocalPosition;

    /**
     * The three positions are stored only in fields, not in an arguments bundle, so a fragment
     * that is rebuilt through the empty constructor starts with all of them null.
     */
    public static TrovaPercorsoFragment newInstance(Position positionEvento, Position partenza, Position destinazione) {
        TrovaPercorsoFragment trovaPercorsoFragment = new TrovaPercorsoFragment();
        trovaPercorsoFragment.mPositionEvento = positionEvento;
        trovaPercorsoFragment.mPartenzaPosition = partenza;
        trovaPercorsoFragment.mDestinazionePosition = destinazione;

        return trovaPercorsoFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement TrovaPercorsoCallback; otherwise the cast fails and
            // is rethrown with a clearer message.
            mTrovaPercorsoCallback = (TrovaPercorsoCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TrovaPercorsoCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_trova_percorso, container, false);

        mDatabaseAccess = DatabaseAccess.getInstance(getActivity());
        mPartenzaEditText = (GoogleAutoCompleteTextView) rootView.findViewById(R.id.trova_percorso_partenza);
        mDestinazioneEditText = (GoogleAutoCompleteTextView) rootView.findViewById(R.id.trova_percorso_destinazione);
        mInvertiPercorso = (ImageView) rootView.findViewById(R.id.trova_percorso_inverti);
        mPiedi = (CheckBox) rootView.findViewById(R.id.trova_percorso_piedi);
        // Tapping the label toggles its checkbox and colours the label blue when checked and black
        // when not; the bus, metro and rail labels below repeat this pattern.
        rootView.findViewById(R.id.trova_percorso_piedi_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPiedi.setChecked(!mPiedi.isChecked());
                if (mPiedi.isChecked()) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.blu));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                }
            }
        });
        mBus = (CheckBox) rootView.findViewById(R.id.trova_percorso_bus);
        rootView.findViewById(R.id.trova_percorso_bus_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBus.setChecked(!mBus.isChecked());
                if (mBus.isChecked()) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.blu));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                }
            }
        });
        mMetro = (CheckBox) rootView.findViewById(R.id.trova_percorso_metro);
        rootView.findViewById(R.id.trova_percorso_metro_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMetro.setChecked(!mMetro.isChecked());
                if (mMetro.isChecked()) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.blu));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                }
            }
        });
        mFerrovia = (CheckBox) rootView.findViewById(R.id.trova_percorso_ferrovia);
        rootView.findViewById(R.id.trova_percorso_ferrovia_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFerrovia.setChecked(!mFerrovia.isChecked());
                if (mFerrovia.isChecked()) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.blu));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                }
            }
        });
        mScegliOrario = rootView.findViewById(R.id.trova_percorso_sceltaOra);
        mOrario = (TextView) rootView.findViewById(R.id.trova_percorso_orario);

        mPartenzaEditText.init();
        mDestinazioneEditText.init();
        mPartenzaEditText.setOnTextViewClickListener(new GoogleAutoCompleteTextView.OnTextViewClickListener() {

            @Override
            public void onTextViewClickListener(String item) {
                // Keeps the first comma part and appends the second only if it is just a number.
                // For "Via Roma, 12, Roma", items[1] is " 12", which matches, so the box gets "Via
                // Roma 12". For "Piazza Navona, Roma" it gets "Piazza Navona". An item made only
                // of commas splits into an empty array, so items[0] throws, the catch swallows it
                // and the text is set to null.
                String[] items = item.split(",");
                String address = null;
                try {
                    address = items[0];
                    if (items.length > 1) {
                        if (items[1].matches("^ *\\d+ *$")) {
                            address = address + items[1];
                        }
                    }
                } catch (Exception e) {

                }
                mPartenzaEditText.setText(address);
                mPartenzaEditText.dismissDropDown();
            }
        });
        mDestinazioneEditText.setOnTextViewClickListener(new GoogleAutoCompleteTextView.OnTextViewClickListener() {

            @Override
            public void onTextViewClickListener(String item) {
                // Same trimming as for the start box, using the destination suggestion.
                String[] items = item.split(",");
                String address = null;
                try {
                    address = items[0];
                    if (items.length > 1) {
                        if (items[1].matches("^ *\\d+ *$")) {
                            address = address + items[1];
                        }
                    }
                } catch (Exception e) {

                }
                mDestinazioneEditText.setText(address);
                mDestinazioneEditText.dismissDropDown();
            }
        });

        mInvertiPercorso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watchers come off before the texts are swapped; otherwise each setText would
                // clear the stored positions of the side it now shows.
                mPartenzaEditText.removeTextChangedListener(mTextWatcherPartenza);
                mDestinazioneEditText.removeTextChangedListener(mTextWatcherDestinazione);

                // Flipping the flag instead of swapping the position fields keeps each stored
                // position with its original side; the search click uses the flag to pair them
                // with the boxes.
                mPositionInverted = !mPositionInverted;
                String tmp = mPartenzaEditText.getText().toString();
                mPartenzaEditText.setText(mDestinazioneEditText.getText().toString());
                mDestinazioneEditText.setText(tmp);

                mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
                mDestinazioneEditText.addTextChangedListener(mTextWatcherDestinazione);
            }
        });
        mScegliOrario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTrovaPercorsoCallback.onScegliOrario();
            }
        });

        mTextWatcherPartenza = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPartenzaEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An edit to the start box clears whichever side that box currently shows. Not
                // inverted, that is the start side: mLocalPosition and mPartenzaPosition.
                // Inverted, it is the destination side: mPositionEvento and mDestinazionePosition.
                if (!mPositionInverted) {
                    mLocalPosition = null;
                    mPartenzaPosition = null;
                } else {
                    mPositionEvento = null;
                    mDestinazionePosition = null;
                }
            }
        };

        mTextWatcherDestinazione = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mDestinazioneEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirror of the start watcher: not inverted, clears the destination side;
                // inverted, clears the start side.
                if (!mPositionInverted) {
                    mPositionEvento = null;
                    mDestinazionePosition = null;
                } else {
                    mLocalPosition = null;
                    mPartenzaPosition = null;
                }
            }
        };

        mSpinnerProgressDialog = new ProgressDialog(getActivity());
        mSpinnerProgressDialog.setIndeterminate(false);
        mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be dismissed by the user, so it stays up until a geocode callback
        // calls stopProgressDialog.
        mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
        mSpinnerProgressDialog.setCancelable(false);

        // The dialog is created above this point because getAddressDestinazione shows it at once.
        if (mPositionEvento != null) {
            if (mPositionEvento.getAddress() == null) {
                getAddressDestinazione(mPositionEvento);
            }
        }

        // Both boxes are filled only when both positions were given. The watchers are not attached
        // yet, so this setText does not clear the positions.
        if (mPartenzaPosition != null && mDestinazionePosition != null) {
            mPartenzaEditText.setText(mPartenzaPosition.getAddress());
            mDestinazioneEditText.setText(mDestinazionePosition.getAddress());
        }

        mCalendar = Calendar.getInstance();

        mOrario.setText(getString(R.string.trova_percorso_adesso));

        rootView.findViewById(R.id.trova_percorso_cerca).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The or operator stops early, so when both boxes are blank only the start box
                // gets focus and the error.
                boolean error = checkBlankField(mPartenzaEditText) || checkBlankField(mDestinazioneEditText);

                if (error) return;
                // Positions built only from the typed text get the coordinates 1000, 1000
                Position partenza, destinazione;
                // The branches are tried in order of precedence: the two explicit positions first,
                // then either one alone, then the event and device positions. The first matching
                // branch decides. Any side left without a stored position is built from the text
                // of the box that side currently shows, and mPositionInverted decides which box
                // that is.
                if (mPartenzaPosition != null && mDestinazionePosition != null) {
                    if (!mPositionInverted) {
                        partenza = mPartenzaPosition;
                        destinazione = mDestinazionePosition;
                    } else {
                        partenza = mDestinazionePosition;
                        destinazione = mPartenzaPosition;
                    }
                } else if (mPartenzaPosition != null) {
                    if (!mPositionInverted) {
                        partenza = mPartenzaPosition;
                        destinazione = new Position(mDestinazioneEditText.getText().toString(), 1000, 1000);
                    } else {
                        partenza = new Position(mPartenzaEditText.getText().toString(), 1000, 1000);
                        destinazione = mPartenzaPosition;
                    }
                } else if (mDestinazionePosition != null) {
                    if (!mPositionInverted) {
                        partenza = new Position(mPartenzaEditText.getText().toString(), 1000, 1000);
                        destinazione = mDestinazionePosition;
                    } else {
                        partenza = mDestinazionePosition;
                        destinazione = new Position(mDestinazioneEditText.getText().toString(), 1000, 1000);
                    }
                } else if (mPositionEvento != null && mLocalPosition != null) {
                    if (!mPositionInverted) {
                        partenza = mLocalPosition;
                        destinazione = mPositionEvento;
                    } else {
                        partenza = mPositionEvento;
                        destinazione = mLocalPosition;
                    }
                } else if (mPositionEvento != null) {

                    if (!mPositionInverted) {
                        partenza = new Position(mPartenzaEditText.getText().toString(), 1000, 1000);
                        destinazione = mPositionEvento;
                    } else {
                        partenza = mPositionEvento;
                        destinazione = new Position(mDestinazioneEditText.getText().toString(), 1000, 1000);
                    }
                } else if (mLocalPosition != null) {
                    if (!mPositionInverted) {
                        partenza = mLocalPosition;
                        destinazione = new Position(mDestinazioneEditText.getText().toString(), 1000, 1000);
                    } else {
                        partenza = new Position(mPartenzaEditText.getText().toString(), 1000, 1000);
                        destinazione = mLocalPosition;
                    }
                } else {
                    partenza = new Position(mPartenzaEditText.getText().toString(), 1000, 1000);
                    destinazione = new Position(mDestinazioneEditText.getText().toString(), 1000, 1000);
                }

                // Order of the mode flags handed to the callback: mPiedi, mBus, mMetro, mFerrovia.
                boolean mezzi[] = new boolean[]{mPiedi.isChecked(), mBus.isChecked(), mMetro.isChecked(), mFerrovia.isChecked()};
                // The full date and time with seconds goes to the callback, unlike the shorter
                // format shown in mOrario.
                String orario = Utility.formatHour(mCalendar.getTime(), "yyyy-MM-dd HH:mm:ss");
                mTrovaPercorsoCallback.onCercaClick(partenza, destinazione, orario, mezzi);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Watchers are attached here, after the view and any saved text have been restored, so
        // restored or preset text does not null the stored positions.
        mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
        mDestinazioneEditText.addTextChangedListener(mTextWatcherDestinazione);
    }

    private void startProgressDialog() {
        mSpinnerProgressDialog.setMessage(getResources().getString(R.string.trova_percorso_recupero_posizione));
        mSpinnerProgressDialog.show();
    }

    private void stopProgressDialog() {
        mSpinnerProgressDialog.dismiss();
    }

    /**
     * Reverse-geocodes the device position into the start box. The watcher is removed first so the
     * text set from the result does not clear mLocalPosition, and put back whatever the result.
     */
    private synchronized void getAddressPartenza(Position position) {
        // The spinner is shown before the request starts and is dismissed in both the success and
        // the error callbacks.
        startProgressDialog();
        mPartenzaEditText.removeTextChangedListener(mTextWatcherPartenza);
        new GeocodeTask().setRestriction(false).setCallback(new GeocodeTask.GeocodeDetailListener() {

            @Override
            public void onGeocodeDetailTaskCompleted(GeocodeDetail result) {

                stopProgressDialog();
                String address = null;
                try {
                    // Keeps the first two comma parts of the first result's formatted address,
                    // joined by a space. For "Via del Corso, 1, Roma, Italia" that gives "Via del
                    // Corso" plus a space and " 1". A missing result or a null field throws, the
                    // catch swallows it, and address stays null.
                    String[] strings = result.getResults().get(0).getFormatted_address().split(",");
                    address = strings[0];
                    if (strings.length > 1) address += " " + strings[1];

                } catch (Exception e) {

                }
                if (address != null) {
                    // mLocalPosition is the object onPosition just created, so the device position
                    // now carries the readable address shown in the box.
                    mLocalPosition.setAddress(address);
                    mPartenzaEditText.removeTextChangedListener(mTextWatcherPartenza);
                    mPartenzaEditText.setText(address);
                    mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
                } else {
                    // With no usable address, the box keeps its text and only the watcher is put
                    // back.
                    mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
                }
            }

            @Override
            public void onGeocodeDetailTaskError() {
                stopProgressDialog();
                mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
            }
        }).execute(position.getLatitude() + "," + position.getLongitude());
    }

    /**
     * Reverse-geocodes the event position into the destination box, in the same way
     * getAddressPartenza fills the start box, and stores the address on mPositionEvento.
     */
    private synchronized void getAddressDestinazione(Position position) {
        startProgressDialog();
        mDestinazioneEditText.removeTextChangedListener(mTextWatcherDestinazione);
        new GeocodeTask().setRestriction(false).setCallback(new GeocodeTask.GeocodeDetailListener() {

            @Override
            public void onGeocodeDetailTaskCompleted(GeocodeDetail result) {

                stopProgressDialog();
                String address = null;
                try {
                    String[] strings = result.getResults().get(0).getFormatted_address().split(",");
                    address = strings[0];
                    if (strings.length > 1) address += " " + strings[1];

                } catch (Exception e) {

                }
                if (address != null) {
                    mPositionEvento.setAddress(address);
                    mDestinazioneEditText.removeTextChangedListener(mTextWatcherDestinazione);
                    mDestinazioneEditText.setText(address);
                    mDestinazioneEditText.addTextChangedListener(mTextWatcherDestinazione);
                }
            }

            @Override
            public void onGeocodeDetailTaskError() {
                stopProgressDialog();

            }
        }).execute(position.getLatitude() + "," + position.getLongitude());
    }

    /**
     * Fills the start box from the device location only when no start position was given and the
     * box is still empty, so text the user typed is never replaced.
     */
    public void onPosition(LatLng latLng) {
        if (mPartenzaPosition == null && mPartenzaEditText.getText().toString().equals("")) {
            mLocalPosition = new Position(null, latLng.latitude, latLng.longitude);
            getAddressPartenza(mLocalPosition);
        }
    }

    @Override
    public void onTimeSet(int year, int month, int day, int hourOfDay, int minute) {
        // Calendar months are zero-based, so month must already use that numbering. Seconds and
        // milliseconds keep the values from Calendar.getInstance.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCalendar.set(Calendar.MINUTE, minute);
        // The label shows the chosen time in day-first order without seconds.
        mOrario.setText(getString(R.string.trova_percorso_partenza) + " " + Utility.formatHour(mCalendar.getTime(), "dd-MM-yyyy HH:mm"));
    }


    /**
     * Returns true and marks the box when its text is empty; a box holding only spaces counts as
     * filled.
     */
    private boolean checkBlankField(EditText editText) {
        boolean error;
        if (editText.getText().toString().equals("")) {
            editText.requestFocus();
            editText.setError(getString(R.string.edittext_vuoto));
            error = true;
        } else {
            error = false;
        }
        return error;
    }


    /**
     * The activity gets the search request through onCercaClick and must show a time picker
     * through onScegliOrario, later answering through onTimeSet.
     */
    public interface TrovaPercorsoCallback {
        void onCercaClick(Position partenza, Position destinazione, String orario, boolean[] mezzi);

        void onScegliOrario();
    }

    /**
     * Reverse-geocodes a position with the platform Geocoder off the main thread and writes the
     * result into mPositionEvento and the destination box.
     */
    private class GetAddressDestinazioneTask extends AsyncTask<Position, Void, String> {

        Context mContext;

        public GetAddressDestinazioneTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Position... params) {
            String msg = "";
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            Position loc = params[0];

            List<Address> addresses = null;
            try {
                // Asks for at most one address for the position's coordinates.
                addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            } catch (IOException ioException) {
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                ioException.printStackTrace();
                // On an I/O failure or invalid coordinates the empty string is returned, so
                // onPostExecute sets an empty address.
                return msg;
            } catch (IllegalArgumentException illegalArgumentException) {
                String errorString = "Illegal arguments " +
                        Double.toString(loc.getLatitude()) + " , " +
                        Double.toString(loc.getLongitude()) +
                        " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                illegalArgumentException.printStackTrace();
                return msg;
            }
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                // Uses the first address line only when the address has more than one line (index
                // above 0); otherwise the result is empty.
                msg = String.format("%s", (address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : ""));
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            stopProgressDialog();

            // Commas are removed, so "Via Appia, 5" becomes "Via Appia 5".
            result = result.replace(",", "");
            mPositionEvento.setAddress(result);
            // The watcher is detached so that setting the text does not clear mPositionEvento
            // again.
            mDestinazioneEditText.removeTextChangedListener(mTextWatcherDestinazione);
            mDestinazioneEditText.setText(result);
            mDestinazioneEditText.addTextChangedListener(mTextWatcherDestinazione);
        }
    }

    /**
     * Same lookup as GetAddressDestinazioneTask, but the result goes into mLocalPosition and the
     * start box.
     */
    private class GetAddressPartenzaTask extends AsyncTask<Position, Void, String> {

        Context mContext;

        public GetAddressPartenzaTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Position... params) {
            String msg = "";
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            Position loc = params[0];

            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            } catch (IOException ioException) {
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                ioException.printStackTrace();
                return msg;
            } catch (IllegalArgumentException illegalArgumentException) {
                String errorString = "Illegal arguments " +
                        Double.toString(loc.getLatitude()) + " , " +
                        Double.toString(loc.getLongitude()) +
                        " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                illegalArgumentException.printStackTrace();
                return msg;
            }
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                msg = String.format("%s", (address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : ""));
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            stopProgressDialog();

            // Commas are stripped as in the destination task, and the start watcher is detached
            // around setText so mLocalPosition survives.
            result = result.replace(",", "");
            mLocalPosition.setAddress(result);
            mPartenzaEditText.removeTextChangedListener(mTextWatcherPartenza);
            mPartenzaEditText.setText(result);
            mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
        }
    }
}
