/*
 * Drives the DSTV screen end to end against the test server: a smart card lookup that fills an
 * account spinner, then a confirmed payment whose posted transaction is checked field by field.
 * Every test starts with the card number typed and fixed answers for the card lookup, network
 * lookup and transaction.
 */
package com.ixlefen.maxipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.ixlefen.maxipay.Fragmetns.HomeParentFragment;
import com.ixlefen.maxipay.Utilities.Constants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DSTVFragmentTest extends AppTestBase {

    static final String CARD = "7023456789";

    @Before
    public void openDstv() {
        answer(Constants.SMART_CARD_URL, "{\"status_code\":1,\"status_message\":\"OK\",\"customerName\":\"Kwame Mensah\","
                + "\"dueAmount\":\"120.00\",\"accounts\":[\"DStv Compact\",\"Box Office\"]}");
        answer(Constants.GET_MOBILE_NETWORK, "{\"status_code\":1,\"mobile_network\":\"mtn\"}");
        // Echoes trans_amount back, so the success message shows which amount the app sent.
        answers.put(Constants.GWCL_TRANSACTION_URL, request -> "{\"status_code\":1,\"status_message\":\"Paid GHS "
                + request.optString("trans_amount") + " for DSTV\"}");
        click(R.id.ivDSTV);
        type(R.id.eTSmartCardNumber, CARD);
    }

    private Spinner lookUp() throws InterruptedException {
        click(R.id.btnProceed);
        // The spinner appears only after the lookup's answer comes back from another thread.
        waitUntil(() -> visibility(R.id.accountTypeSpinner) == View.VISIBLE);
        return (Spinner) activity.findViewById(R.id.accountTypeSpinner);
    }

    /**
     * Confirm dialog, Yes, success alert, OK: by the time the success alert shows the transaction
     * has been posted, and OK returns to the menu.
     */
    private JSONObject payAfterConfirming(String confirmation) throws InterruptedException {
        AlertDialog confirm = alertAfter(() -> click(R.id.btnSubmit));
        assertEquals(confirmation, message(confirm));
        AlertDialog success = alertAfter(() -> press(confirm, DialogInterface.BUTTON_POSITIVE));
        JSONObject transaction = lastPosted(Constants.GWCL_TRANSACTION_URL);
        assertEquals("Paid GHS " + transaction.optString("trans_amount") + " for DSTV", message(success));
        press(success, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof HomeParentFragment);
        return transaction;
    }

    @Test
    public void lookupListsAccountsAndSwapsProceedForSubmit() throws InterruptedException {
        Spinner spinner = lookUp();
        assertEquals(CARD, lastPosted(Constants.SMART_CARD_URL).optString("SmartCardNumber"));
        // Three items: the placeholder at 0 plus the two accounts from the answer.
        assertEquals(3, spinner.getCount());
        assertEquals("Please Select", spinner.getItemAtPosition(0));
        assertEquals("DStv Compact", spinner.getItemAtPosition(1));
        assertEquals("Box Office", spinner.getItemAtPosition(2));
        assertEquals(View.GONE, visibility(R.id.btnProceed));
        assertEquals(View.VISIBLE, visibility(R.id.btnSubmit));
        assertFalse(activity.findViewById(R.id.eTSmartCardNumber).isEnabled());
        // Position 0 is still selected, so submit refuses.
        assertEquals("Please select an account.", messageAfterClick(R.id.btnSubmit));
    }

    @Test
    public void dueAmountPaymentSendsNoProductCode() throws Exception {
        // Position 1 is a plain account: the amount field stays hidden and the card's dueAmount,
        // 120.00, is paid.
        lookUp().setSelection(1);
        idle();
        assertEquals(View.GONE, visibility(R.id.eTAmount));
        JSONObject transaction = payAfterConfirming("Kwame Mensah make sure that you have enough wallet balance to proceed GHS 120.00 for DSTV");
        assertEquals(CARD, transaction.getString("Client_merchant_acct_number"));
        assertEquals("120.00", transaction.getString("trans_amount"));
        // The network answer is a fixed lowercase mtn, and the app sends MTN in both network
        // fields; mobile is the user's own number here.
        assertEquals("MTN", transaction.getString("network_code"));
        assertEquals("MTN", transaction.getString("Initiator_Mobile_Network_Code"));
        assertEquals(USER_NUMBER, transaction.getString("mobile"));
        assertFalse(transaction.has("productCode"));
    }

    @Test
    public void boxOfficePaymentChecksTypedAmountAndSendsBO() throws Exception {
        // Position 2, Box Office, shows the amount field and adds productCode BO.
        lookUp().setSelection(2);
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.eTAmount));
        assertEquals("Amount should not be empty.", messageAfterClick(R.id.btnSubmit));
        // Two dots fail the amount check, while 75, with no decimals, passes.
        type(R.id.eTAmount, "7.5.0");
        assertEquals("Invalid Amount.", messageAfterClick(R.id.btnSubmit));
        type(R.id.eTAmount, "75");
        JSONObject transaction = payAfterConfirming("Kwame Mensah make sure that you have enough wallet balance to proceed GHS 75 for DSTV");
        assertEquals("75", transaction.getString("trans_amount"));
        assertEquals("BO", transaction.getString("productCode"));
    }

    @Test
    public void lookupRefusesEmptyAndUnknownCard() throws InterruptedException {
        type(R.id.eTSmartCardNumber, "");
        assertEquals("Smart Card Number should not be empty.", messageAfterClick(R.id.btnProceed));
        // A status_code of 0 gives a fixed message rather than the server's, and Proceed stays for
        // another try.
        answer(Constants.SMART_CARD_URL, "{\"status_code\":0,\"status_message\":\"Card not found\"}");
        type(R.id.eTSmartCardNumber, "111");
        assertEquals("Invalid Smart Card Number.", messageAfterClick(R.id.btnProceed));
        assertEquals(View.VISIBLE, visibility(R.id.btnProceed));
    }
}
