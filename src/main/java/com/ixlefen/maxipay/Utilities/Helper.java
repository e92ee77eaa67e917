package com.ixlefen.maxipay.Utilities;

import android.app.Activity;
import android.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Helper {

    public void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * A fresh random salt, 32 hex digits.
     */
    public String getSalt() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The transaction timestamp.
     */
    public String formattedDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * A number as typed, 0XXXXXXXXX, in the form the server and ussd_entity_code use: 233XXXXXXXXX.
     */
    public String getServerMobileNumber(String number) {
        return "233" + number.substring(1);
    }

    public boolean isValidMobileNumber(String number) {
        return number.matches("0\\d{9}");
    }

    /**
     * A positive amount in cedis with at most two decimals.
     */
    public boolean validateAmount(String amount) {
        return amount.matches("\\d+(\\.\\d{1,2})?") && Double.parseDouble(amount) > 0;
    }
}
