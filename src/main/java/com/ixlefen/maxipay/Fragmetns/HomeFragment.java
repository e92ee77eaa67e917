/*
 * Starts the details screen in one of two modes. Each image opens a new DetailsFragment in
 * main_frame, differing only in the "isMyNumber" argument: true for the myMobile image, false for
 * otherMobile. Both transactions go on the back stack as "details", so Back returns to this
 * screen.
 */
package com.ixlefen.maxipay.Fragmetns;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlefen.maxipay.R;

public class HomeFragment extends Fragment {

    ImageView myMobileIV,otherMobileIV;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        myMobileIV = (ImageView)view.findViewById(R.id.myMobile);
        otherMobileIV = (ImageView)view.findViewById(R.id.otherMobile);

        myMobileIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DetailsFragment frag = new DetailsFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle data = new Bundle();
                // This boolean is the only difference between the two handlers.
                data.putBoolean("isMyNumber",true);
                frag.setArguments(data);
                fragmentTransaction.replace(R.id.main_frame,frag);
                // Adding to the back stack lets Back undo the replace instead of leaving the
                // activity.
                fragmentTransaction.addToBackStack("details");
                fragmentTransaction.commit();
            }
        });

        otherMobileIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DetailsFragment frag = new DetailsFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle data = new Bundle();
                data.putBoolean("isMyNumber",false);
                frag.setArguments(data);
                fragmentTransaction.replace(R.id.main_frame,frag);
                fragmentTransaction.addToBackStack("details");
                fragmentTransaction.commit();
            }
        });

        return view;
    }

}
