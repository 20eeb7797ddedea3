// Stand-in for Google Play services' SupportMapFragment (maps API of 2014): a plain coloured view with a stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xffe8e4d8);
        mMap = new GoogleMap(view);
        return view;
    }

    /** The map of the current view; null before the view is made. */
    public GoogleMap getMap() {
        return mMap;
    }
}
