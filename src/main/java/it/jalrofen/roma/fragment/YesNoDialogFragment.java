/*
 * Shows a non-cancelable message dialog with up to two buttons and reports the choice through a
 * Callback set by the caller. The caller creates it with newInstance, then sets the texts and the
 * callback before the view is built, because init reads them in onViewCreated. onSaveInstanceState
 * and onCreateView carry the texts across recreation. Which buttons appear, and what each one
 * reports, depends on which of the positive and negative texts are set.
 */
package it.jalrofen.roma.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.jalrofen.roma.R;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class YesNoDialogFragment extends RoboDialogFragment implements View.OnClickListener {
    private final static String MESSAGE_TYPE = "MESSAGE_TYPE";

    @InjectView(R.id.yes_no_dialog_text)
    private TextView messageText;

    @InjectView(R.id.yes_no_dialog_info_textview)
    private TextView secondMessageTextView;

    @InjectView(R.id.yes_no_dialog_positive_button)
    private Button positiveButton;

    @InjectView(R.id.yes_no_dialog_negative_button)
    private Button negativeButton;

    /**
     * These texts live in fields, saved with the instance state, so a dialog recreated by the
     * system shows them again.
     */
    private String mMessageText;
    private String mSecondMessageText;
    private String mPositiveText;
    private String mNegativeText;
    /**
     * Set only through setCallback; while it is null, both buttons just dismiss the dialog.
     */
    private Callback mCallback;
    private MessageType mMessageType;

    public enum MessageType{GPS, AGGIORNA, RIAVVIA,GENERICO}

    public static YesNoDialogFragment newInstance(MessageType messageType){
        YesNoDialogFragment dialog = new YesNoDialogFragment();

        Bundle args = new Bundle();
        // Only the message type goes into the arguments; the texts survive recreation through
        // the saved instance state.
        args.putSerializable(MESSAGE_TYPE, messageType);

        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(Callback callback){
        mCallback = callback;
    }

    /**
     * Like the other setters, this only stores the value, which shows in the dialog only if it is
     * set before onViewCreated runs init.
     */
    public void setText(String text){
        mMessageText = text;
    }

    public void setPositiveButton(String text){
        mPositiveText = text;
    }

    public void setNegativeButton(String text){
        mNegativeText = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window.requestFeature must come before the content is set, which DialogFragment does
        // after onCreateView returns, so the title bar is removed here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Both the dialog and the fragment are marked non-cancelable, so the back key and taps
        // outside do not close it; only the buttons do.
        getDialog().setCancelable(false);
        setCancelable(false);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View root = inflater.inflate(R.layout.yes_no_dialog_layout, null);

        Bundle args = getArguments();

        if(args != null)
            if(args.containsKey(MESSAGE_TYPE))
                mMessageType = (MessageType) args.getSerializable(MESSAGE_TYPE);

        // On recreation the saved texts fill the fields of the new instance. This runs before
        // onViewCreated, so init shows the restored values.
        if(savedInstanceState != null) {
            mMessageText = savedInstanceState.getString("mMessageText");
            mSecondMessageText = savedInstanceState.getString("mSecondMessageText");
            mPositiveText = savedInstanceState.getString("mPositiveText");
            mNegativeText = savedInstanceState.getString("mNegativeText");
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mMessageText", mMessageText);
        outState.putString("mSecondMessageText", mSecondMessageText);
        outState.putString("mPositiveText", mPositiveText);
        outState.putString("mNegativeText", mNegativeText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init(){
        // With only a positive text, that action appears on the negative button and the positive
        // button is hidden; onClick maps the negative button back to onPositiveButtonClick in this
        // case.
        if(mPositiveText != null && mNegativeText == null){
            positiveButton.setVisibility(View.GONE);
            negativeButton.setText(mPositiveText);
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            // Otherwise each button is shown only when its text is set, so with neither text both
            // buttons are GONE and the dialog has no button that closes it.
            if(mPositiveText != null) {
                positiveButton.setText(mPositiveText);
                positiveButton.setVisibility(View.VISIBLE);
            } else
                positiveButton.setVisibility(View.GONE);

            if(mNegativeText != null) {
                negativeButton.setText(mNegativeText);
                negativeButton.setVisibility(View.VISIBLE);
            } else
                negativeButton.setVisibility(View.GONE);
        }

        messageText.setText(mMessageText);

        // A null second message leaves the layout's own text in place.
        if(mSecondMessageText!=null) {
            secondMessageTextView.setText(mSecondMessageText);
        }

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.yes_no_dialog_negative_button:
                if(mCallback != null){
                    // Matches the single-button layout from init: when only the positive text is
                    // set, this button stands for the positive action.
                    if(mPositiveText != null && mNegativeText == null)
                        mCallback.onPositiveButtonClick();
                    else
                        mCallback.onNegativeButtonClick();
                }
                // Dismissal follows the callback in every case, whether or not a callback is set.
                dismiss();
                break;
            case R.id.yes_no_dialog_positive_button:
                if(mCallback != null)
                    mCallback.onPositiveButtonClick();
                dismiss();
                break;
        }
    }

    public void setSecondMessageText(String secondMessage){
        mSecondMessageText=secondMessage;
    }

    public interface Callback{
        void onPositiveButtonClick();
        void onNegativeButtonClick();
    }
}
