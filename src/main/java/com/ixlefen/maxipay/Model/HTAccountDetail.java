package com.ixlefen.maxipay.Model;

/**
 * A GWCL account, filled by Gson from the account lookup's "data".
 */
public class HTAccountDetail {

    private String account_name;
    private String balance;

    public String getAccount_name() {
        return account_name;
    }

    public String getBalance() {
        return balance;
    }
}
