/*
 * Checks the service menu: each icon is visible, labelled and opens its screen, Back returns to
 * the menu, and the number choice on the MTN screen opens the details screen with the user's own
 * number or an empty field.
 */
package com.ixlefen.maxipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixlefen.maxipay.Fragmetns.DSTVFragment;
import com.ixlefen.maxipay.Fragmetns.DetailsFragment;
import com.ixlefen.maxipay.Fragmetns.GwclFragment;
import com.ixlefen.maxipay.Fragmetns.HomeFragment;
import com.ixlefen.maxipay.Fragmetns.HomeParentFragment;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void menuIconsOpenTheirScreensAndBackReturns() {
        int[] icons = {R.id.imGwcl, R.id.ivMtn, R.id.ivVodafone, R.id.ivTigo, R.id.ivDSTV};
        String[] labels = {"GWCL", "MTN", "Vodafone", "Tigo", "DSTV"};
        // Same index in all three arrays; MTN, Vodafone and Tigo share HomeFragment.
        Class<?>[] screens = {GwclFragment.class, HomeFragment.class, HomeFragment.class, HomeFragment.class, DSTVFragment.class};
        for (int i = 0; i < icons.length; i++) {
            assertTrue(screen() instanceof HomeParentFragment);
            ImageView icon = (ImageView) activity.findViewById(icons[i]);
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertEquals(labels[i], icon.getContentDescription());
            click(icons[i]);
            assertEquals(screens[i], screen().getClass());
            // Back must bring the menu back, and idle lets that finish before the next loop checks
            // it.
            activity.onBackPressed();
            idle();
        }
        assertTrue(screen() instanceof HomeParentFragment);
    }

    @Test
    public void numberChoiceOpensDetailsWithOwnOrEmptyNumber() {
        click(R.id.ivMtn);
        // myMobile fills the field from the stored user.
        click(R.id.myMobile);
        assertTrue(screen() instanceof DetailsFragment);
        assertEquals(USER_NUMBER, ((EditText) activity.findViewById(R.id.eTMobile)).getText().toString());
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof HomeFragment);
        click(R.id.otherMobile);
        assertEquals("", ((EditText) activity.findViewById(R.id.eTMobile)).getText().toString());
    }
}
