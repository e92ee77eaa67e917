/*
 * Acts as the entry menu of tappable image tiles. Each tile replaces main_frame with a new
 * fragment and adds the transaction to the back stack under a name, so Back returns here. imGwcl
 * opens GwclFragment and ivDSTV opens DSTVFragment. The ivMtn, ivVodafone and ivTigo tiles all
 * open a HomeFragment with no arguments.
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

public class HomeParentFragment extends Fragment {


    public HomeParentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home_parent, container, false);

        // The views are looked up locally rather than kept in fields, since they are used only to
        // attach their listeners.
        ImageView imGwcl = (ImageView)view.findViewById(R.id.imGwcl);
        imGwcl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GwclFragment frag = new GwclFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame,frag);
                // GwclFragment's success dialog pops this entry, returning the user to this menu.
                fragmentTransaction.addToBackStack("gwcl");
                fragmentTransaction.commit();

            }
        });

        // This and the next two handlers build an identical HomeFragment with no arguments, so the
        // screen that opens cannot tell which tile was tapped.
        ImageView imMTN = (ImageView)view.findViewById(R.id.ivMtn);
        imMTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HomeFragment frag = new HomeFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame,frag);
                fragmentTransaction.addToBackStack("home");
                fragmentTransaction.commit();

            }
        });

        ImageView imVodafone = (ImageView)view.findViewById(R.id.ivVodafone);
        imVodafone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HomeFragment frag = new HomeFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame,frag);
                fragmentTransaction.addToBackStack("home");
                fragmentTransaction.commit();

            }
        });

        ImageView imTigo = (ImageView)view.findViewById(R.id.ivTigo);
        imTigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HomeFragment frag = new HomeFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame,frag);
                fragmentTransaction.addToBackStack("home");
                fragmentTransaction.commit();

            }
        });

        // Opens DSTVFragment with no arguments, stacked under the name "dstv".
        ImageView imDSTV = (ImageView)view.findViewById(R.id.ivDSTV);
        imDSTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DSTVFragment frag = new DSTVFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame,frag);
                fragmentTransaction.addToBackStack("dstv");
                fragmentTransaction.commit();

            }
        });

        return view;
    }

}
