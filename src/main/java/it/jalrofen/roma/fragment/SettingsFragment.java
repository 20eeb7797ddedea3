/*
 * Shows the settings screen and hands each user action to the host activity through
 * SettingsCallbacks, which onAttach requires the activity to implement. onCreateView inflates the
 * layout and creates an empty radio-button list. onViewCreated then wires the listeners and fills
 * the connection toggle, last-update text and language buttons from the shared IlJalrofenSession,
 * and only afterwards adds the two language buttons to the list. Clicks on the database button,
 * the toggle and the language buttons become callbacks. The language callback also carries the
 * button list and the button that was selected when the view was created.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.jalrofen.roma.R;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.session.IlJalrofenSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

public class SettingsFragment extends RoboActionBarFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    @InjectView(R.id.button_tmp)
    Button mDatabaseButton;

    @InjectView(R.id.fragment_setting_togglebutton)
    ToggleButton mConnectionToggleButton;

    @InjectView(R.id.fragment_settings_lastupdatetext)
    TextView mLastUpdateTextView;

    @InjectView(R.id.fragment_settings_itabutton)
    private RadioButton mItaButton;

    @InjectView(R.id.fragment_settings_engbutton)
    private RadioButton mEngButton;

    @InjectView(R.id.fragment_settings_itatext)
    private TextView mItaText;

    @InjectView(R.id.fragment_settings_engtext)
    private TextView mEngText;

    /**
     * Set in onAttach, which runs before the view exists, so it is already available when any
     * click arrives.
     */
    private SettingsCallbacks mSettingsCallbacks;
    private IlJalrofenSession session = IlJalrofenSession.getInstance();
    /**
     * Created fresh in each onCreateView and filled in onViewCreated, so a rebuilt view starts
     * from an empty list and never holds the same buttons twice.
     */
    private List<RadioButton> mRadioButtonList;
    /**
     * The language button checked when the view was created; onClick passes it to the activity but
     * never reassigns it, and it stays null if the session language is neither IT nor EN.
     */
    private RadioButton mSelectedRadioButton;

    public static SettingsFragment newInstance(){
        SettingsFragment settingsFragment=new SettingsFragment();

        return settingsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_settings,container,false);
        mRadioButtonList=new LinkedList<>();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // The cast fails when the host activity does not implement SettingsCallbacks;
            // rethrowing with a message names the missing interface.
            mSettingsCallbacks=(SettingsCallbacks)activity;
        }catch(ClassCastException e){
            throw new ClassCastException("Activity must implement SettingsCallbacks");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDatabaseButton.setOnClickListener(this);
        // The listener is registered before the state is restored, so the next setChecked fires
        // onCheckedChanged, and with it onConnectionButtonChange, whenever the session value
        // differs from the toggle's current state.
        mConnectionToggleButton.setOnCheckedChangeListener(this);
        mConnectionToggleButton.setChecked(session.getConnection());

       Calendar lastUpdateCalendar= session.getDataLastUpdate();
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy");
        // A null last-update calendar leaves the text empty instead of formatting a date.
        String date="";
        if(lastUpdateCalendar!=null){
           date= simpleDateFormat.format(lastUpdateCalendar.getTime());
        }
        mLastUpdateTextView.setText(date);

        String language=session.getLanguage();

        // getLanguage must not return null here, since equals is called on it; any value other
        // than IT or EN leaves both buttons and label colours as the layout sets them.
        if(language.equals("IT")){
            mItaButton.setChecked(true);
            mEngButton.setChecked(false);
            mSelectedRadioButton = mItaButton;
            checkIta(true);
        }else if(language.equals("EN")){
            mItaButton.setChecked(false);
            mEngButton.setChecked(true);
            mSelectedRadioButton = mEngButton;
            checkIta(false);
        }

        mItaButton.setOnClickListener(this);
        mEngButton.setOnClickListener(this);

        // Added Italian first, then English, which is the order the activity receives in
        // onLanguageChange.
        mRadioButtonList.add(mItaButton);
        mRadioButtonList.add(mEngButton);
    }

    /**
     * Colours the chosen language's label blu and the other black; true selects Italian.
     */
    private void checkIta(boolean ita){
        if(ita){
            mItaText.setTextColor(getResources().getColor(R.color.blu));
            mEngText.setTextColor(getResources().getColor(R.color.black));
        }else{
            mItaText.setTextColor(getResources().getColor(R.color.black));
            mEngText.setTextColor(getResources().getColor(R.color.blu));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        switch(id){
            case R.id.button_tmp:
                mSettingsCallbacks.onDatabaseButtonClick();
                break;
            case R.id.fragment_settings_itabutton:
                // Clears every listed button except the Italian one; the clicked button itself
                // keeps the state its own click gave it.
                for(RadioButton radioButton : mRadioButtonList){
                    if(radioButton != null && !radioButton.equals(mItaButton)){
                        radioButton.setChecked(false);
                    }
                }
                mSettingsCallbacks.onLanguageChange("IT",
                        mRadioButtonList, mSelectedRadioButton);
                break;
            case R.id.fragment_settings_engbutton:
                // Same clearing as the Italian case, this time sparing the English button.
                for(RadioButton radioButton : mRadioButtonList){
                    if(radioButton != null && !radioButton.equals(mEngButton)){
                        radioButton.setChecked(false);
                    }
                }
                mSettingsCallbacks.onLanguageChange("EN",
                        mRadioButtonList, mSelectedRadioButton);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards each state change, including the one caused by restoring the session value in
        // onViewCreated.
        mSettingsCallbacks.onConnectionButtonChange(isChecked,buttonView);
    }

    public interface SettingsCallbacks{
        void onDatabaseButtonClick();
        void onConnectionButtonChange(boolean isChecked,CompoundButton buttonView);
        void onLanguageChange(String language, List<RadioButton> mRadioButtonList, RadioButton mSelectedRadioButton);
    }
}
