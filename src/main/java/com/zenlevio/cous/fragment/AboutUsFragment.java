/*
 * Supplies the about screen's view, inflated from fragment_about_us, with no state of its own.
 */
package com.zenlevio.cous.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlevio.cous.R;

public class AboutUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and attaching it here too would give it two parents.
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }
}
