/*
 * Shows the taxi menu and hands its two actions, booking via app and the trip list, to the host
 * activity through TaxiCallback, which onAttach requires. onCreateView wires both click listeners.
 * onViewCreated then shows the trip-list entry only when the private shared preferences hold the
 * NUM_TEL, NOME and COGNOME keys.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.jalrofen.roma.R;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.session.IlJalrofenSession;

public class TaxiFragment extends RoboActionBarFragment {
    private TaxiCallback mTaxiCallback;
    /**
     * Kept as a field because init, which runs after onCreateView, changes its visibility.
     */
    private ViewGroup elencoViaggiButton;
    private IlJalrofenSession session;

    public static TaxiFragment newInstance() {
        TaxiFragment taxiFragment = new TaxiFragment();

        return taxiFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the activity does not implement TaxiCallback; the rethrow names
            // the interface.
            mTaxiCallback = (TaxiCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement " +
                    "TaxiCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_taxi, container,
                false);

        // setup del pulsante di Via App
        rootView.findViewById(R.id.taxi_via_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTaxiCallback.onViaApp();
            }
        });

        elencoViaggiButton=(ViewGroup)rootView.findViewById(R.id.taxi_elenco_viaggi);
        elencoViaggiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTaxiCallback.onElencoViaggi();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    /**
     * Runs on every onViewCreated, so the entry's visibility matches the preferences each time the
     * view is rebuilt.
     */
    private void init(){
        SharedPreferences sharedPreferences=
                getActivity().getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES",
                        Context.MODE_PRIVATE);
        // All three keys must exist; if any one is missing, the entry is GONE and takes no layout
        // space. Only the presence of a key is checked, so a key stored with an empty value still
        // counts.
        if(sharedPreferences.contains("NUM_TEL") &&
                sharedPreferences.contains("NOME") &&
                sharedPreferences.contains("COGNOME")){
            elencoViaggiButton.setVisibility(View.VISIBLE);
        }else {
            elencoViaggiButton.setVisibility(View.GONE);
        }
    }


    public interface TaxiCallback {
        void onViaApp();

        void onElencoViaggi();
    }
}
