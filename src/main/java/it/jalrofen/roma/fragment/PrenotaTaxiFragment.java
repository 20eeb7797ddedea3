/*
 * Drives a taxi booking form whose host activity must implement PrenotaTaxiCallback; the host
 * receives every navigation request and the finished booking. The user's name and phone come from
 * shared preferences. The departure street and house number come from typing, autocomplete picks,
 * a map pick, or reverse geocoding of a given or current position, and the time comes from a
 * date-time picker or defaults to now. Each geocoding call shows a blocking spinner and detaches
 * the departure text watcher, and the success callbacks fill the fields and re-attach it, so only
 * the user's own edits clear the stored positions. Pressing book validates the form, builds a JSON
 * request and passes it, with the plain fields, to the host.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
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
import it.jalrofen.roma.gcm.GcmSettingsActivity;
import it.jalrofen.roma.model.GeocodeDetail;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;
import it.jalrofen.roma.widget.GoogleAutoCompleteTextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PrenotaTaxiFragment extends RoboActionBarFragment implements LocationPickerFragment.LocationPickerCallback, DateTimePickerFragment.DateTimePickerCallback{

    /**
     * Name of the preferences file that loadData reads and saveData writes, holding the phone,
     * first name and surname under fixed keys.
     */
    private static final String SHARED_PREFERENCES = "it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES";

    /**
     * Snapshot made in onPause and read back in onCreateView; it lives only in this fragment
     * object, so it restores the chosen time when the same instance rebuilds its view.
     */
    private Bundle mState;
    private ProgressDialog mSpinnerProgressDialog;
    private DatabaseAccess mDatabaseAccess;
    private TextView mOrario;
    private CheckBox mPrivacyCheckBox;
    private GoogleAutoCompleteTextView mPartenzaEditText;
    private ImageView mScegliOrario, mScegliServizi, mScegliPartenza;
    private EditText mNumCivico;
    /**
     * mLocalPosition comes from onPosition and mPositionEvento from newInstance;
     * mTextWatcherPartenza sets both to null as soon as the departure text is edited.
     */
    private Position mLocalPosition, mPositionEvento;

    /**
     * mIsNewDateSelected turns true in onTimeSet; while false the form shows "now" and the JSON
     * carries empty time and day. isPartenza makes map picks fill the departure field.
     */
    private boolean mIsNewDateSelected, isPartenza;
    private PrenotaTaxiCallback mPrenotaTaxiCallback;
    private Calendar mCalendar;
    private EditText[] mEditTexts;

    /**
     * Kept in a field so this exact instance can be removed before programmatic text changes and
     * added again afterwards.
     */
    private TextWatcher mTextWatcherPartenza;

    private String mTelefono, mNome, mCognome;

    /**
     * Request built by the last successful genJson call and handed to onPrenotaClick.
     */
    private String mJson;

    /**
     * The event position is stored straight into the field; onCreateView reverse-geocodes it into
     * the departure fields when it is non-null.
     */
    public static PrenotaTaxiFragment newInstance(Position positionEvento){
        PrenotaTaxiFragment prenotaTaxiFragment = new PrenotaTaxiFragment();
        prenotaTaxiFragment.mPositionEvento = positionEvento;
        return prenotaTaxiFragment;
    }

    /**
     * Fails fast with ClassCastException if the host activity does not implement
     * PrenotaTaxiCallback, because every button forwards to it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            mPrenotaTaxiCallback = (PrenotaTaxiCallback) activity;
        }catch(ClassCastException cce){
            throw new ClassCastException("Activity must implement PrenotaTaxiCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prenota_taxi, container, false);
        mDatabaseAccess = DatabaseAccess.getInstance(getActivity());

        // Must run before the name and phone views are filled; with nothing stored, the name view
        // shows a single space.
        loadData();

        TextView nome = (TextView) rootView.findViewById(R.id.prenota_taxi_nome_cognome);
        nome.setText(mNome + " " + mCognome);

        TextView telefono = (TextView) rootView.findViewById(R.id.prenota_taxi_telefono);
        telefono.setText(mTelefono);

        View modifica = rootView.findViewById(R.id.prenota_taxi_modifica);
        modifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUserInfo();
            }
        });

        mPartenzaEditText = (GoogleAutoCompleteTextView) rootView.findViewById(R.id.prenota_taxi_partenza);
        mScegliPartenza = (ImageView) rootView.findViewById(R.id.prenota_taxi_scegli_partenza);
        mNumCivico = (EditText) rootView.findViewById(R.id.prenota_taxi_num_civico);

        mOrario = (TextView) rootView.findViewById(R.id.prenota_taxi_orario);
        mScegliOrario = (ImageView) rootView.findViewById(R.id.prenota_taxi_scegli_orario);
        mScegliServizi = (ImageView) rootView.findViewById(R.id.prenota_taxi_scegli_servizi);

        mPrivacyCheckBox = (CheckBox) rootView.findViewById(R.id.prenota_taxi_privacy_check);

        View privacy = rootView.findViewById(R.id.prenota_taxi_privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrenotaTaxiCallback.onPrivacyClick();
            }
        });

        mPartenzaEditText.init();

        // Splits a picked suggestion on commas. For example "Via Nazionale, 10, Roma" gives the
        // street "Via Nazionale" and the house number " 10". With no comma, the whole text becomes
        // the street and the number field is emptied.
        mPartenzaEditText.setOnTextViewClickListener(new GoogleAutoCompleteTextView.OnTextViewClickListener() {
            @Override
            public void onTextViewClickListener(String address) {

                String [] arry = address.split(",");
                String indirizzo = null;
                String numCivico = null;
                try{
                    indirizzo = arry[0];

                    // the second part is taken as the house number only when it is all digits
                    if (arry.length > 1 && (arry[1].matches("^ *\\d+ *$"))) {
                        numCivico = arry[1];
                    }
                }catch(Exception e){
                }

                mPartenzaEditText.setText(indirizzo);
                mNumCivico.setText(numCivico);
                mPartenzaEditText.dismissDropDown();
            }
        });

        mScegliPartenza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isPartenza = true;
                mPrenotaTaxiCallback.onScegliPosizione();
            }
        });

        // In landscape the map picker is shown beside the form, so picks always go to the
        // departure and the separate picker button is hidden.
        if(getResources().getBoolean(R.bool.landscape)) {
            isPartenza = true;
            mPrenotaTaxiCallback.enableLocationPicker(true);
            mScegliPartenza.setVisibility(View.GONE);
        }

        mScegliOrario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrenotaTaxiCallback.onScegliOrario();
            }
        });

        // Any edit to the departure text makes the known coordinates stale, so both positions are
        // dropped.
        mTextWatcherPartenza = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                mPositionEvento = null;
                mLocalPosition = null;
            }
        };

        // The spinner cannot be dismissed by the user, so each geocode callback, success or error,
        // closes it through stopProgressDialog.
        mSpinnerProgressDialog = new ProgressDialog(getActivity());
        mSpinnerProgressDialog.setIndeterminate(false);
        mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
        mSpinnerProgressDialog.setCancelable(false);

        // Fills the departure from the event position passed to newInstance, before the user has
        // typed anything.
        if(mPositionEvento !=null){
            getAddress(mPositionEvento, new GeocodeTask.GeocodeDetailListener() {
                @Override
                public void onGeocodeDetailTaskCompleted(GeocodeDetail geocodeDetail) {
                    stopProgressDialog();
                    String indirizzo = null;
                    String indirizzo_ = null;
                    String numCivico = null;
                    try{
                        // Takes the first result's formatted address. For example "Via Roma, 12,
                        // 00100 Roma" splits into "Via Roma", " 12" and " 00100 Roma"; " 12"
                        // matches the digits-only pattern, so indirizzo becomes "Via Roma 12" and
                        // indirizzo_ stays "Via Roma". A failure or empty result leaves indirizzo
                        // null and changes nothing.
                        String [] arry = geocodeDetail.getResults().get(0).getFormatted_address().split(",");
                        indirizzo = arry[0];

                        indirizzo_ = indirizzo;
                        int length = arry.length;

                        if (length > 1 && (arry[1].matches("^ *\\d+ *$"))){
                            indirizzo = indirizzo + arry[1];
                            numCivico = arry[1];
                        }
                    }catch(Exception e){
                    }

                    if(indirizzo!=null){
                        // The position keeps street plus number, while the text field gets the
                        // street alone and the number goes to its own field.
                        mPositionEvento.setAddress(indirizzo);

                        // The watcher is attached by now (onViewStateRestored), so it comes off first.
                        mPartenzaEditText.removeTextChangedListener(mTextWatcherPartenza);
                        mPartenzaEditText.setText(indirizzo_);
                        mNumCivico.setText(numCivico);

                        mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
                    }
                }

                @Override
                public void onGeocodeDetailTaskError() {
                    stopProgressDialog();
                }

            });
        }

        // Defaults to the current time, replaced by the saved calendar when mState exists.
        mCalendar = Calendar.getInstance();
        if (mState != null) {
            mIsNewDateSelected = mState.getBoolean("mIsNewDateSelected");
            mCalendar = (Calendar) mState.getSerializable("mCalendar");
        }

        if (mIsNewDateSelected) mOrario.setText(Utility.formatHour(mCalendar.getTime(), "dd/MM/yyyy HH:mm"));
        else mOrario.setText(getString(R.string.trova_percorso_adesso));

        rootView.findViewById(R.id.prenota_taxi_prenota).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {

                // genJson marks the first empty field or the unchecked privacy box and returns
                // false; only on true is mJson fresh.
                if(genJson()){

                    // Built the same way as the JSON "indirizzo": street, space, house number,
                    // then ", Roma".
                    String partenza = mPartenzaEditText.getText().toString() +" "+mNumCivico.getText().toString()+", Roma";
                    String destinazione = "";
                    String telefono = mTelefono;

                    // In landscape the map picker is switched off before handing over the booking.
                    if(getResources().getBoolean(R.bool.landscape)) mPrenotaTaxiCallback.enableLocationPicker(false);

                    mPrenotaTaxiCallback.onPrenotaClick(partenza, destinazione, mCalendar, telefono, mJson);
                }
            }
        });

        // The order sets which empty field checkBlankField reports first: street, then house
        // number.
        mEditTexts = new EditText[]{mPartenzaEditText, mNumCivico};

        for(int i=0; i<mEditTexts.length; i++){
            final int index = i;

            mEditTexts[i].addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clears the error mark as soon as the user types into the flagged field.
                    mEditTexts[index].setError(null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Attached only after the view state is restored, so restoring the saved text does not
        // clear the positions.
        mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The date choice is snapshotted on every pause so a rebuilt view shows the same time.
        saveInstanceState();
    }

    private void saveInstanceState() {
        mState = new Bundle(1);

        mState.putBoolean("mIsNewDateSelected", mIsNewDateSelected);
        mState.putSerializable("mCalendar", mCalendar);
    }

    /**
     * commit writes synchronously, so the values are on disk when the method returns.
     */
    private void saveData(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SHARED_PREFERENCES, getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NUM_TEL", mTelefono);
        editor.putString("NOME", mNome);
        editor.putString("COGNOME", mCognome);

        editor.commit();
    }

    private void loadData(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SHARED_PREFERENCES, getActivity().MODE_PRIVATE);
        // Missing keys read as empty strings, never null.
        mTelefono = sharedPreferences.getString("NUM_TEL", "");
        mNome = sharedPreferences.getString("NOME", "");
        mCognome = sharedPreferences.getString("COGNOME", "");
    }

    /**
     * The spinner message always says the position is being retrieved, for every geocoding path.
     */
    private void startProgressDialog(){
        mSpinnerProgressDialog.setMessage(getResources().getString(R.string.trova_percorso_recupero_posizione));
        mSpinnerProgressDialog.show();
    }

    private void stopProgressDialog(){
        mSpinnerProgressDialog.dismiss();
    }

    /**
     * Reverse-geocodes one Position with the platform Geocoder off the UI thread and delivers a
     * comma-free address string on the UI thread.
     */
    private class GetAddressTask extends AsyncTask<Position, Void, String> {

        private Context mContext;
        private OnAddressRetrive mOnAddressRetrive;

        public GetAddressTask(Context context, OnAddressRetrive onAddressRetrive) {
            super();
            mContext = context;
            mOnAddressRetrive = onAddressRetrive;
        }

        @Override
        protected String doInBackground(Position... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            // Get the current location from the input parameter list
            Position loc = params[0];
            // Create a list to contain the result address
            List<Address> addresses = null;
            try {
                // Request at most 1 address
                addresses = geocoder.getFromLocation(loc.getLatitude(),loc.getLongitude(), 1);
            } catch (IOException e1) {
                Log.e("LocationSampleActivity","IO Exception in getFromLocation()");
                e1.printStackTrace();
                return ("");
            } catch (IllegalArgumentException e2) {
                // Error message to post in the log
                String errorString = "Illegal arguments " +
                        Double.toString(loc.getLatitude()) +
                        " , " +
                        Double.toString(loc.getLongitude()) +
                        " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                e2.printStackTrace();
                return "";
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
                // Format the first line of the address
                String addressText = String.format(
                        "%s",
                        address.getMaxAddressLineIndex() > 0 ?
                                address.getAddressLine(0) : "");
                // Return the text
                return addressText;
            } else {
                return "";
            }
        }
        @Override
        protected void onPostExecute(String address) {
            stopProgressDialog();

            // Commas are stripped, so "Via Roma, 12" reaches the listener as "Via Roma 12".
            address = address.replace(",", "");
            if(mOnAddressRetrive != null) mOnAddressRetrive.onAddressRetrive(address);

        }

    }

    /**
     * Receives the comma-free address produced by GetAddressTask.
     */
    private interface OnAddressRetrive{
        void onAddressRetrive(String address);
    }

    /**
     * Runs only when the Geocoder service exists on the device; otherwise nothing starts, no
     * spinner shows and the listener is never called.
     */
    private void getAddress(Position position, OnAddressRetrive onAddressRetrive){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
            startProgressDialog();
            mPartenzaEditText.removeTextChangedListener(mTextWatcherPartenza);
            (new GetAddressTask(getActivity(), onAddressRetrive)).execute(position);
        }
    }

    /**
     * Sends the coordinates as a "lat,lng" string to GeocodeTask. The watcher is removed first so
     * the listener can set text without clearing positions, and the listener must close the
     * spinner.
     */
    private void getAddress(Position position, GeocodeTask.GeocodeDetailListener geocodeDetailListener){
        startProgressDialog();
        mPartenzaEditText.removeTextChangedListener(mTextWatcherPartenza);
        new GeocodeTask().setRestriction(false).setCallback(geocodeDetailListener)
                .execute(position.getLatitude() +","+ position.getLongitude());
    }

    /**
     * Everything the form cannot do itself: showing the privacy text, editing user data, opening
     * the position and time pickers, submitting, and toggling the landscape map picker.
     */
    public interface PrenotaTaxiCallback{

        void onPrivacyClick();
        void onModificaDatiUtente();

        void onScegliPosizione();
        void onScegliOrario();

        void onPrenotaClick(String indirizzoPartenza, String indirizzoArrivo, Calendar calendar, String telefono, String json);

        void enableLocationPicker(boolean b);
    }

    private void changeUserInfo(){
        mPrenotaTaxiCallback.onModificaDatiUtente();
    }

    /**
     * Returns true on the first field whose text is exactly empty, after focusing it and setting
     * an error; whitespace counts as filled.
     */
    private boolean checkBlankField(){
        for(int i=0; i<mEditTexts.length; i++){
            if(mEditTexts[i].getText().toString().equals("")){

                mEditTexts[i].requestFocus();
                mEditTexts[i].setError(getString(R.string.edittext_vuoto));
                return true;
            }
        }
        return false;
    }

    /**
     * Validates in order (blank fields, then the privacy box), then builds the order request into
     * mJson. Returns false on any validation or JSON failure, leaving the previous mJson
     * unchanged.
     */
    private boolean genJson(){

        String nome_ = mNome;
        String cognome = mCognome;
        String destinazione = "";
        String indirizzo = mPartenzaEditText.getText().toString();
        String numeroCivico = mNumCivico.getText().toString();
        String numero = mTelefono;
        String orario = "";
        String giorno = "";
        // Time and day are sent only for a chosen time; empty strings stand for "now".
        if(mIsNewDateSelected){
            orario = Utility.formatHour(mCalendar.getTime(), "HH:mm");
            giorno = Utility.formatHour(mCalendar.getTime(), "dd/MM/yyyy");
        }

        JSONObject json = null;

        if(checkBlankField()){
            return false;

        }else{
            if(!mPrivacyCheckBox.isChecked()){
                mPrivacyCheckBox.requestFocus();
                mPrivacyCheckBox.setError(getString(R.string.edittext_checkbox_privacy));
                return false;

            }else{
                mPrivacyCheckBox.setError(null);

                // For example "Via Roma" with number "12" becomes "Via Roma 12, Roma".
                indirizzo = indirizzo+" "+ numeroCivico+", Roma";
                // An empty destination stays empty; a non-empty one such as "Termini" would become
                // "Termini, Roma".
                destinazione = destinazione+(destinazione.equals("")?"": ", Roma");
                String lingua = "it";
                // Session language "EN" maps to "en"; "IT", any other value or null map to "it".
                String language = IlJalrofenSession.getInstance().getLanguage();
                if(language != null){
                    if(language.equals("IT")) lingua = "it";
                    else if(language.equals("EN")) lingua = "en";
                    else lingua = "it";
                }

                try {
                    json = new JSONObject();
                    json.put("id", Utility.getId(getActivity()));
                    json.put("ver", "1.0");
                    json.put("lang", lingua);
                    json.put("mittente", numero);
                    json.put("username", nome_+" "+cognome);
                    json.put("oauth", "YOUR_OAUTH_TOKEN");
                    json.put("tipo", "inserimentoOrdine");
                    json.put("indirizzo", indirizzo);
                    json.put("orario", orario);
                    json.put("giorno", giorno);
                    json.put("arrivo", destinazione);
                    json.put("platform", "Android");
                    // An empty string is sent when no usable registration id is stored.
                    json.put("deviceToken", getRegistrationId(getActivity()));

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                if(json != null) {
                    mJson = json.toString();
                    // Every space in the serialized JSON is replaced with %20, so "Via Roma 12" is
                    // sent as "Via%20Roma%2012".
                    mJson = mJson.replace(" ", "%20");
                }

                return true;
            }
        }
    }
    /**
     * Reads the push registration id from the preferences named after GcmSettingsActivity and
     * returns it only if it was stored for the running versionCode; otherwise it returns "".
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GcmSettingsActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId != null && registrationId.length() == 0) {
            return "";
        }
        // the stored registration id is discarded if the app version changed
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        // Stays -1 if the package lookup fails. A missing stored version defaults to
        // Integer.MIN_VALUE, so it never equals a real versionCode.
        int currentVersion = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Uses the device position only when no event position exists and the departure field is
     * empty, so it never overwrites a user's or event's address.
     */
    public void onPosition(LatLng latLng) {
        if (mPositionEvento == null && mPartenzaEditText.getText().toString().equals("")) {
            mLocalPosition = new Position(null, latLng.latitude, latLng.longitude);
            getAddress(mLocalPosition, new GeocodeTask.GeocodeDetailListener() {
                @Override
                public void onGeocodeDetailTaskCompleted(GeocodeDetail geocodeDetail) {
                    stopProgressDialog();
                    String indirizzo = null;
                    String indirizzo_ = null;
                    String numCivico = null;
                    try {
                        String[] arry = geocodeDetail.getResults().get(0).getFormatted_address().split(",");
                        indirizzo = arry[0];

                        indirizzo_ = indirizzo;
                        int length = arry.length;

                        if (length > 1 && (arry[1].matches("^ *\\d+ *$"))) {
                            indirizzo = indirizzo + arry[1];
                            numCivico = arry[1];
                        }
                    } catch (Exception e) {
                    }

                    // The guards are checked again on return because the user may have typed,
                    // clearing mLocalPosition, while geocoding ran.
                    if (indirizzo != null
                            && mPartenzaEditText.getText().toString().equals("")
                            && indirizzo != null
                            && mLocalPosition != null) {
                        mLocalPosition.setAddress(indirizzo);

                        mPartenzaEditText.setText(indirizzo_);
                        mNumCivico.setText(numCivico);

                        mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
                    }
                }

                @Override
                public void onGeocodeDetailTaskError() {
                    stopProgressDialog();
                }

            });
        }
    }

    /**
     * Reverse-geocodes a map pick. When isPartenza is set, the street and number fields are filled
     * as in the other callbacks.
     */
    @Override
    public void onLocationSelected(LatLng latLng) {

        Position position = new Position(null, latLng.latitude, latLng.longitude);
        if(isPartenza){

            getAddress(position, new GeocodeTask.GeocodeDetailListener() {

                @Override
                public void onGeocodeDetailTaskCompleted(GeocodeDetail geocodeDetail) {

                    stopProgressDialog();
                    String indirizzo = null;
                    String indirizzo_ = null;
                    String numCivico = null;
                    try{
                        String [] arry = geocodeDetail.getResults().get(0).getFormatted_address().split(",");
                        indirizzo = arry[0];

                        indirizzo_ = indirizzo;
                        int length = arry.length;

                        if (length > 1 && (arry[1].matches("^ *\\d+ *$"))){
                            indirizzo = indirizzo + arry[1];
                            numCivico = arry[1];
                        }
                    }catch(Exception e){
                    }

                    if(indirizzo!=null){
                        mPartenzaEditText.setText(indirizzo_);
                        mNumCivico.setText(numCivico);
                        mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
                    }
                }

                @Override
                public void onGeocodeDetailTaskError() {
                    stopProgressDialog();
                }
            });

        }else{
            // For a pick not meant for the departure, the result is parsed but no field is
            // written; only the departure watcher is re-attached.
            getAddress(position, new GeocodeTask.GeocodeDetailListener() {

                @Override
                public void onGeocodeDetailTaskCompleted(GeocodeDetail geocodeDetail) {
                    stopProgressDialog();
                    String indirizzo = null;
                    String numCivico = null;
                    try{
                        String [] arry = geocodeDetail.getResults().get(0).getFormatted_address().split(",");
                        indirizzo = arry[0];

                        int length = arry.length;

                        if (length > 1 && (arry[1].matches("^ *\\d+ *$"))){
                            indirizzo = indirizzo + arry[1];
                            numCivico = arry[1];
                        }
                    }catch(Exception e){
                    }

                    if(indirizzo!=null){
                        mPartenzaEditText.addTextChangedListener(mTextWatcherPartenza);
                    }
                }

                @Override
                public void onGeocodeDetailTaskError() {
                    stopProgressDialog();
                }
            });
        }

    }

    /**
     * Fills the shared calendar with the picked date and time and marks the choice, so genJson
     * sends an explicit time and day; seconds and milliseconds keep whatever the calendar already
     * held.
     */
    @Override
    public void onTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {

        mIsNewDateSelected = true;
        mCalendar.set(Calendar.YEAR, year);
        // Passed straight to Calendar.MONTH, which is zero-based, so the picker must supply 0 for
        // January.
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mCalendar.set(Calendar.HOUR_OF_DAY,  hour);
        mCalendar.set(Calendar.MINUTE,  minute);
        mOrario.setText(Utility.formatHour(mCalendar.getTime(), "dd/MM/yyyy HH:mm"));
    }
}
