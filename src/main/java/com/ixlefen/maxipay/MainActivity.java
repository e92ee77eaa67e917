package com.ixlefen.maxipay;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixlefen.maxipay.Fragmetns.HomeParentFragment;
import com.ixlefen.maxipay.ServiceClient.PrefsManager;

/**
 * Holds main_frame and opens the service menu in it. The screens replace main_frame in turn.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsManager.initialize(this);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_frame, new HomeParentFragment()).commit();
        }
    }
}
