/*
 * Supplies a plain loading screen: onCreateView only inflates the loading_fragment layout and
 * returns it, and the fragment keeps no state and wires no listeners.
 */
package com.zenverel.appk.pages.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenverel.appk.R;

public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.loading_fragment, container, false);
    }
}
