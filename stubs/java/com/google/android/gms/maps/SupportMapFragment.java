package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), which needs Google
 * Play services: a fragment holding one GoogleMap (getMap()) whose view, built in code, is a list of
 * the map's marker titles, redrawn whenever a marker is added or removed.
 */
public class SupportMapFragment extends Fragment {
    private LinearLayout titles;
    private final GoogleMap map = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            showTitles();
        }
    });

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        titles = new LinearLayout(inflater.getContext());
        titles.setOrientation(LinearLayout.VERTICAL);
        showTitles();
        return titles;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        titles = null;
    }

    private void showTitles() {
        if (titles == null) {
            return;
        }
        titles.removeAllViews();
        for (Marker marker : map.getMarkers()) {
            TextView title = new TextView(titles.getContext());
            title.setText(marker.getTitle());
            titles.addView(title);
        }
    }
}
