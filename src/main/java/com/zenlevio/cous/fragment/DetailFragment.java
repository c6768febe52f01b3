package com.zenlevio.cous.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlevio.cous.R;
import com.zenlevio.cous.utils.Utils;

/** Type "0" is the home screen, "1" the favourites. */
public class DetailFragment extends Fragment {

    private final String type;

    public DetailFragment(String type) {
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires fragment_detail's root to be a single TextView.
        TextView text = (TextView) inflater.inflate(R.layout.fragment_detail, container, false);
        // Any type other than "1" shows the home text.
        text.setText(type.equals("1") ? R.string.favourite_text : R.string.home_text);
        return text;
    }

    /** The home screen starts an impression run when shown; leaving the app ends it. */
    @Override
    public void onResume() {
        super.onResume();
        // Only the home screen sets the flag; favourites leave it as it was.
        if (type.equals("0")) {
            Utils.isImpressionRun = true;
        }
    }
}
