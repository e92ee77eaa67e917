package com.ixlefen.maxipay.Fragmetns;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixlefen.maxipay.R;
import com.ixlefen.maxipay.ServiceClient.PrefsManager;

/**
 * The number chosen in HomeFragment: the user's own number filled in, or an empty field for
 * another number to be typed.
 */
public class DetailsFragment extends Fragment {

    EditText etMobile;

    public DetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_details, container, false);

        etMobile = (EditText)view.findViewById(R.id.eTMobile);
        if (getArguments().getBoolean("isMyNumber")) {
            etMobile.setText(PrefsManager.getSharedInstance().getHTUser().getUssd_entity_code());
        }

        return view;
    }

}
