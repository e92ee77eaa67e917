package com.ixlefen.maxipay.Model;

/**
 * The signed-in user, as PrefsManager keeps it. ussd_entity_code is the user's mobile number in
 * the server's form, 233XXXXXXXXX.
 */
public class HTUser {

    private String ussd_entity_code;

    public String getUssd_entity_code() {
        return ussd_entity_code;
    }
}
