// Stand-in for Google Maps' SupportMapFragment (play-services-maps), which needs Google Play services: a fragment with a
// plain FrameLayout as its view whose getMapAsync answers, on the main looper, with a stand-in GoogleMap once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        if (map == null) {
            map = new GoogleMap(view);
        }
        map.view = view;
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
