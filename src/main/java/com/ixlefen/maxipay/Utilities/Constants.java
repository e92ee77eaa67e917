package com.ixlefen.maxipay.Utilities;

/**
 * The pay API's address, paths and app credentials. BASE_URL points at this machine, where the
 * pay API stand-in of stubs/ listens.
 */
public class Constants {

    public static final String BASE_URL = "http://localhost:8089/";

    public static final String SMART_CARD_URL = "dstv/smartcard";
    public static final String GET_MOBILE_NETWORK = "mobile/network";
    public static final String GET_ACCDETAILS_GWCL = "gwcl/account";
    public static final String GWCL_TRANSACTION_URL = "transaction";

    public static final String GWCL_APP_ID = "maxipay-gwcl";
    public static final String GWCL_APP_KEY = "maxipay-gwcl-key";
    public static final String DSTV_APP_ID = "maxipay-dstv";
    public static final String DSTV_APP_KEY = "maxipay-dstv-key";
}
