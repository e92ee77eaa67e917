package com.ixlefen.maxipay.Utilities;

import android.app.Activity;
import android.app.AlertDialog;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Helper {

    public void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * A fresh random salt, 16 bytes in hex.
     */
    public String getSalt() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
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
