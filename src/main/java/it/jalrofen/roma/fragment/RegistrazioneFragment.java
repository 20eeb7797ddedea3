/*
 * Drives a registration form: it prefills four text fields from the app's SharedPreferences,
 * checks them on the registrazione_prosegui click, and hands a JSON string to the host activity.
 * The click handler calls genJson, which runs checkBlankField, the email pattern, the privacy box
 * and both radio groups in that order. Each failed check puts an error on the first bad widget and
 * stops there. Only when every check passes is mJson set. saveData then stores the fields and
 * mJson, and the callback receives the same string. The host activity must implement
 * RegistrazioneCallback, which also receives the skip and privacy-link clicks.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class RegistrazioneFragment extends RoboActionBarFragment {

    private EditText mNome;
    private EditText mCognome;
    private EditText mEmail;
    private EditText mTelefono;
    private RadioGroup mMarketingRadioGroup;
    private RadioButton mMarketingRadioButton;
    private RadioButton mNonMarketingRadioButton;
    private RadioGroup mMarketingPartnerRadioGroup;
    private RadioButton mMarketingPartnerRadioButton;
    private RadioButton mNonMarketingPartnerRadioButton;
    private CheckBox mPrivacyCheckBox;
    /**
     * Holds the four text fields in a fixed order (nome, cognome, email, telefono). Both the
     * error-clearing watchers and checkBlankField walk them in that order.
     */
    private EditText[] mEditTexts;

    /**
     * Set in onAttach from the host activity. Every click handler here forwards to it, so it must
     * be set before any view is clicked.
     */
    private RegistrazioneCallback mRegistrazioneCallback;

    /** Access to local db */
    private DatabaseAccess mDatabaseAccess;

    /** JSON utente */
    private String mJson;

    public static RegistrazioneFragment newInstance() {
        RegistrazioneFragment registrazioneFragment = new RegistrazioneFragment();
        return registrazioneFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host without RegistrazioneCallback fail as soon as it attaches,
            // instead of at the first click. The rethrow only replaces the message with one that
            // names the interface.
            mRegistrazioneCallback = (RegistrazioneCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement RegistrazioneCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds every view reference and listener, then loads the saved values. The watchers are
        // added after loadData, so the prefilled text does not pass through them.
        final View rootView = inflater.inflate(R.layout.fragment_registrazione, container, false);

        /** Access to local db */
        mDatabaseAccess = DatabaseAccess.getInstance(getActivity());

        // Inizializza i campi
        mNome = (EditText) rootView.findViewById(R.id.registrazione_nome);
        mCognome = (EditText) rootView.findViewById(R.id.registrazione_cognome);
        mEmail = (EditText) rootView.findViewById(R.id.registrazione_email);
        mTelefono = (EditText) rootView.findViewById(R.id.registrazione_telefono);
        mPrivacyCheckBox = (CheckBox) rootView.findViewById(R.id.registrazione_privacy_check);
        // Link privacy
        rootView.findViewById(R.id.registrazione_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRegistrazioneCallback.onPrivacyClick();
            }
        });
        // Scenari marketing
        mMarketingRadioGroup = (RadioGroup) rootView.findViewById(R.id.registrazione_marketing);
        mMarketingRadioButton = (RadioButton) rootView.findViewById(R.id.registrazione_marketing_accetto);
        mNonMarketingRadioButton = (RadioButton) rootView.findViewById(R.id.registrazione_marketing_declino);
        // The label next to each radio button checks that button in its group and turns the chosen
        // label blu and the other one black. The label colours change only through these four
        // label listeners.
        rootView.findViewById(R.id.registrazione_marketing_accetto_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMarketingRadioGroup.check(R.id.registrazione_marketing_accetto);
                ((TextView)rootView.findViewById(R.id.registrazione_marketing_accetto_text)).setTextColor(getResources().getColor(R.color.blu));
                ((TextView)rootView.findViewById(R.id.registrazione_marketing_declino_text)).setTextColor(getResources().getColor(R.color.black));
            }
        });
        rootView.findViewById(R.id.registrazione_marketing_declino_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMarketingRadioGroup.check(R.id.registrazione_marketing_declino);
                ((TextView)rootView.findViewById(R.id.registrazione_marketing_accetto_text)).setTextColor(getResources().getColor(R.color.black));
                ((TextView)rootView.findViewById(R.id.registrazione_marketing_declino_text)).setTextColor(getResources().getColor(R.color.blu));
            }
        });
        mMarketingPartnerRadioGroup = (RadioGroup) rootView.findViewById(R.id.registrazione_marketing_partner);
        mMarketingPartnerRadioButton = (RadioButton) rootView.findViewById(R.id.registrazione_marketing_partner_accetto);
        mNonMarketingPartnerRadioButton = (RadioButton) rootView.findViewById(R.id.registrazione_marketing_partner_declino);
        rootView.findViewById(R.id.registrazione_marketing_partner_accetto_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMarketingPartnerRadioGroup.check(R.id.registrazione_marketing_partner_accetto);
                ((TextView)rootView.findViewById(R.id.registrazione_marketing_partner_accetto_text)).setTextColor(getResources().getColor(R.color.blu));
                ((TextView)rootView.findViewById(R.id.registrazione_marketing_partner_declino_text)).setTextColor(getResources().getColor(R.color.black));
            }
        });
        rootView.findViewById(R.id.registrazione_marketing_partner_declino_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMarketingPartnerRadioGroup.check(R.id.registrazione_marketing_partner_declino);
                ((TextView)rootView.findViewById(R.id.registrazione_marketing_partner_accetto_text)).setTextColor(getResources().getColor(R.color.black));
                ((TextView)rootView.findViewById(R.id.registrazione_marketing_partner_declino_text)).setTextColor(getResources().getColor(R.color.blu));
            }
        });
        // Prosegui
        rootView.findViewById(R.id.registrazione_prosegui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // genJson must run first because it validates the form and sets mJson. saveData
                // persists mJson, and the callback receives it, so neither step may run when
                // validation fails.
                if(genJson()){
                    saveData();
                    mRegistrazioneCallback.onProseguiClick(mJson);
                }
            }
        });
        // Salta
        rootView.findViewById(R.id.registrazione_salta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRegistrazioneCallback.onSaltaClick();
            }
        });

        // Carica i dati dell'utente
        loadData();

        // Aggiungi i texwatcher a tutti gli EditText
        mEditTexts = new EditText[]{mNome, mCognome, mEmail, mTelefono};
        // Copying the loop counter into a final local lets each anonymous watcher capture its own
        // index.
        for(int i = 0; i < mEditTexts.length; i++){
            final int index = i;
            mEditTexts[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing in a field removes any error that checkBlankField or the email check
                    // put on it, so stale error markers vanish while the user corrects the value.
                    mEditTexts[index].setError(null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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

    /**
     * Each missing key falls back to an empty string, so a first run shows empty fields. The store
     * name and keys must match the ones in saveData.
     */
    private void loadData(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        mTelefono.setText(sharedPreferences.getString("NUM_TEL", ""));
        mNome.setText(sharedPreferences.getString("NOME", ""));
        mCognome.setText(sharedPreferences.getString("COGNOME", ""));
        mEmail.setText(sharedPreferences.getString("EMAIL", ""));
    }

    private void saveData(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Saves exactly what the user typed, under the same keys that loadData reads back on the
        // next visit.
        editor.putString("NUM_TEL", mTelefono.getText().toString());
        editor.putString("NOME", mNome.getText().toString());
        editor.putString("COGNOME", mCognome.getText().toString());
        editor.putString("EMAIL", mEmail.getText().toString());
        // mJson is only current right after a successful genJson. Calling saveData on any other
        // path would store an older value, or null if genJson never succeeded.
        editor.putString("JSON", mJson);
        // commit writes synchronously, so the values are on disk before the callback runs.
        editor.commit();
    }

    /**
     * Returns true at the first empty field and marks only that one with an error and focus. For
     * example, with nome filled and cognome empty, cognome gets the error and email and telefono
     * are not looked at. The test is an exact match with the empty string, so a field holding only
     * spaces counts as filled.
     */
    private boolean checkBlankField(){
        boolean blank = false;
        for(int i = 0; i < mEditTexts.length; i++){
            // Reads the live widget text each time, so edits made after the last check are taken
            // into account.
            if(mEditTexts[i].getText().toString().equals("")){
                // Effettua la richiesta alla posizione
                mEditTexts[i].requestFocus();
                mEditTexts[i].setError(getString(R.string.edittext_vuoto));
                blank = true;
                break;
            }
        }
        return blank;
    }

    /**
     * Returns true only when every check passes and the JSONObject is built. Every earlier exit
     * leaves result false and leaves mJson unchanged.
     */
    private boolean genJson(){
        boolean result = false;

        String nome = mNome.getText().toString();
        String cognome = mCognome.getText().toString();
        String email = mEmail.getText().toString();
        String telefono = mTelefono.getText().toString();
        int marketing = mMarketingRadioGroup.getCheckedRadioButtonId();
        // getCheckedRadioButtonId gives -1 when no button in the group is checked. The checks
        // below use that value to demand an explicit choice in both groups.
        int marketingPartner = mMarketingPartnerRadioGroup.getCheckedRadioButtonId();

        // Pattern per validare l'email
        Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,4})$");

        // Controlla se i compi sono stati riempiti
        if(!checkBlankField()){

            // Controlla se la mail è corretta
            if(!emailPattern.matcher(email).matches()){
                // Effettua la richiesta all'email
                mEmail.requestFocus();
                mEmail.setError(getString(R.string.registrazione_email_non_valida));
            }else if(!mPrivacyCheckBox.isChecked()){
                mPrivacyCheckBox.requestFocus();
                mPrivacyCheckBox.setError(getString(R.string.edittext_checkbox_privacy));
            }else{
                // Clearing the privacy error here removes the marker left from an earlier failed
                // attempt once the box has been ticked.
                mPrivacyCheckBox.setError(null);
                // Both buttons of the group get the error, because a RadioGroup has no error
                // marker of its own.
                if(marketing == -1) {
                    // Effettua la richiesta
                    mMarketingRadioGroup.requestFocus();
                    mMarketingRadioButton.setError(getString(R.string.edittext_checkbox_privacy));
                    mNonMarketingRadioButton.setError(getString(R.string.edittext_checkbox_privacy));
                }else{
                    mMarketingRadioButton.setError(null);
                    mNonMarketingRadioButton.setError(null);
                    // The partner group is checked only after the first group has a choice, so the
                    // user sees at most one group flagged at a time.
                    if(marketingPartner == -1){
                        // Effettua la richiesta
                        mMarketingPartnerRadioGroup.requestFocus();
                        mMarketingPartnerRadioButton.setError(getString(R.string.edittext_checkbox_privacy));
                        mNonMarketingPartnerRadioButton.setError(getString(R.string.edittext_checkbox_privacy));
                    }else{
                        mMarketingPartnerRadioButton.setError(null);
                        mNonMarketingPartnerRadioButton.setError(null);
                        // Genera il JSON
                        JSONObject json = null;
                        try {
                            json = new JSONObject();
                            json.put("nome", nome);
                            json.put("cognome", cognome);
                            json.put("email", email);
                            json.put("telefono", telefono);
                            json.put("device_id", Utility.getDeviceId(getActivity()));
                            // Stores booleans rather than view ids: true only if the accept button
                            // is the one checked, false for the decline button.
                            json.put("marketing", (marketing == R.id.registrazione_marketing_accetto));
                            json.put("marketingPartner", (marketingPartner == R.id.registrazione_marketing_partner_accetto));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // When building the JSON throws, the method returns false, so mJson
                            // and the saved preferences stay unchanged.
                            return result;
                        }
                        if(json != null){
                            mJson = json.toString();
                        }
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Lets the host activity receive the three user actions. onProseguiClick gets the validated
     * JSON string.
     */
    public interface RegistrazioneCallback {
        public void onProseguiClick(String json);
        public void onSaltaClick();
        public void onPrivacyClick();
    }

}
