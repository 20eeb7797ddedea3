/*
 * Asks the user how to apply an available update: database with photos, database only, or cancel.
 * newInstance stores the UpdateResponse in the arguments, onCreate reads it back, and
 * onViewCreated uses its sizes to label the two update buttons in megabytes. The two update
 * choices go to the host activity through UpdateDialogCallbacks, which onAttach requires, while
 * cancel only dismisses the dialog.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.UpdateResponse;
import it.jalrofen.roma.utility.Utility;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class UpdateDialogFragment extends RoboDialogFragment implements View.OnClickListener {
    @InjectView(R.id.dialog_aggiornamento_dbphotobutton)
    private Button mDbPhotoButton;

    @InjectView(R.id.dialog_aggiornamento_dbbutton)
    private Button mDbButton;

    @InjectView(R.id.dialog_aggiornamento_annullabutton)
    private Button mAnnullaButton;

    private UpdateDialogCallbacks mUpdateDialogCallbacks;
    /**
     * Read in onCreate from the arguments, so the fragment must be created through newInstance;
     * one built any other way has no arguments, and getArguments returns null.
     */
    private UpdateResponse mUpdateResponse;

    public static UpdateDialogFragment newInstance(UpdateResponse updateResponse){
        UpdateDialogFragment updateDialogFragment=new UpdateDialogFragment();
        // Kept in the arguments, so a fragment recreated by the system has it too.
        Bundle args=new Bundle();
        args.putSerializable("updateResponse",updateResponse);
        updateDialogFragment.setArguments(args);
        return updateDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog's title bar; theme 0 keeps the default theme for that
        // style.
        setStyle(STYLE_NO_TITLE, 0);
        mUpdateResponse=(UpdateResponse)getArguments().getSerializable("updateResponse");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.dialog_aggiornamento,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The @InjectView buttons are filled by this super call, so they are used only after it.
        super.onViewCreated(view,savedInstanceState);

        // Sizes arrive in bytes and are divided by 1024*1024; for example, 3,145,728 bytes gives
        // 3.0 MB.
        double dataSizeMB=mUpdateResponse.getSize()/(1024.0*1024.0);
        // The photo option counts data plus images: 3.0 MB of data and an image_size of 1,048,576
        // give 4.0 MB. Both values are then rounded to two decimals for the labels.
        double dataImagesSizeMB=dataSizeMB+(mUpdateResponse.getImage_size()/(1024.0*1024.0));

        mDbPhotoButton.setText(getResources().getString(R.string.db_and_photo, Utility.roundDoubleToDecimals(dataImagesSizeMB, 2)));
        mDbButton.setText(getResources().getString(R.string.only_db,Utility.roundDoubleToDecimals(dataSizeMB, 2)));

        mDbPhotoButton.setOnClickListener(this);
        mDbButton.setOnClickListener(this);
        mAnnullaButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // The cast fails when the activity does not implement UpdateDialogCallbacks; the
            // rethrow names the interface.
            mUpdateDialogCallbacks=(UpdateDialogCallbacks)activity;
        }catch(ClassCastException e){
            throw new ClassCastException("Activity must implement UpdateDialogCallbacks");
        }
    }
    @Override
    public void onClick(View view) {
        int id=view.getId();
        switch(id){
            case R.id.dialog_aggiornamento_dbphotobutton:
                // The two update choices only notify the activity; this dialog does not dismiss
                // itself for them.
                mUpdateDialogCallbacks.onDatabasePhotoButtonClick();
                break;
            case R.id.dialog_aggiornamento_dbbutton:
                mUpdateDialogCallbacks.onDatabaseOnlyButtonClick();
                break;
            case R.id.dialog_aggiornamento_annullabutton:
                getDialog().dismiss();
                break;
        }
    }

    public interface UpdateDialogCallbacks {
        public void onDatabasePhotoButtonClick();

        public void onDatabaseOnlyButtonClick();
    }
}
