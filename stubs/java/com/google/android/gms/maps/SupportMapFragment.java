// Stand-in for the Google Maps class of this name, written for this project so the map screens run under Robolectric.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean viewReady;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext());
        View view = map.getView();
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
        for (OnMapReadyCallback cb : pending) post(cb);
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        viewReady = false;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (viewReady) post(callback);
        else pending.add(callback);
    }

    private void post(final OnMapReadyCallback callback) {
        final GoogleMap m = map;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(m);
            }
        });
    }
}
