/*
 * Drives the GWCL screen against the test server: an account lookup confirmed in a dialog, then
 * mobile and amount checks, network lookups for both numbers and the payment. The network answer
 * is worked out from the posted number, so the user's 23324 number gets MTN and a typed 020 number
 * VODAFONE, while the other answers are fixed until a test replaces them. The tests cover the
 * order of the local checks, each refusal's alert, a stopped server, and leaving the screen while
 * a lookup is still running.
 */
package com.ixlefen.maxipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.ixlefen.maxipay.Fragmetns.GwclFragment;
import com.ixlefen.maxipay.Fragmetns.HomeParentFragment;
import com.ixlefen.maxipay.Utilities.Constants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class GwclFragmentTest extends AppTestBase {

    static final String ACCOUNT = "0101234567";

    @Before
    public void openGwcl() {
        answer(Constants.GET_ACCDETAILS_GWCL, "{\"status_code\":1,\"status_message\":\"OK\",\"data\":{\"account_name\":\"Ama Owusu\",\"balance\":\"350.75\"}}");
        answers.put(Constants.GET_MOBILE_NETWORK, request -> {
            String number = request.optString("mobile_number");
            // Any other prefix, such as 23357, gets the string null with status 0, which the app
            // reports as an invalid number.
            String network = number.startsWith("23324") ? "MTN" : number.startsWith("23320") ? "VODAFONE" : "null";
            return "{\"status_code\":" + (network.equals("null") ? 0 : 1) + ",\"mobile_network\":\"" + network + "\"}";
        });
        answer(Constants.GWCL_TRANSACTION_URL, "{\"status_code\":1,\"status_message\":\"Paid GHS 50.50 to GWCL account " + ACCOUNT + ".\"}");
        click(R.id.imGwcl);
        type(R.id.eTRefNumber, ACCOUNT);
    }

    private void lookUpAndConfirm() throws InterruptedException {
        // Yes on the confirm dialog shows the payment fields.
        press(alertAfter(() -> click(R.id.btnProceed)), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void lookupAsksToPayAndYesShowsPaymentFields() throws InterruptedException {
        AlertDialog confirm = alertAfter(() -> click(R.id.btnProceed));
        // The message is built from account_name and balance in the lookup's data.
        assertEquals("Dear Ama Owusu, Your account balance is GHS 350.75. Are you sure you want to pay?", message(confirm));
        assertEquals(ACCOUNT, lastPosted(Constants.GET_ACCDETAILS_GWCL).optString("account_number"));

        // No leaves the fields hidden and Proceed in place, so the lookup can be run again.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, visibility(R.id.eTMobile));
        assertEquals(View.VISIBLE, visibility(R.id.btnProceed));

        lookUpAndConfirm();
        assertEquals(View.VISIBLE, visibility(R.id.eTMobile));
        assertEquals(View.VISIBLE, visibility(R.id.eTAmount));
        assertEquals(View.VISIBLE, visibility(R.id.btnSubmit));
        assertEquals(View.GONE, visibility(R.id.btnProceed));
        // After Yes the reference can no longer be changed.
        assertFalse(activity.findViewById(R.id.eTRefNumber).isEnabled());
    }

    @Test
    public void paymentPostsBothNetworksAndOkReturnsToMenu() throws Exception {
        lookUpAndConfirm();
        type(R.id.eTMobile, "0201234567");
        type(R.id.eTAmount, "50.50");
        AlertDialog success = alertAfter(() -> click(R.id.btnSubmit));
        assertEquals("Paid GHS 50.50 to GWCL account " + ACCOUNT + ".", message(success));

        JSONObject transaction = lastPosted(Constants.GWCL_TRANSACTION_URL);
        assertEquals(ACCOUNT, transaction.getString("Client_merchant_acct_number"));
        assertEquals("Ama Owusu", transaction.getString("client_name"));
        assertEquals(USER_NUMBER, transaction.getString("Initiator_Mobile"));
        assertEquals("MTN", transaction.getString("Initiator_Mobile_Network_Code"));
        // 0201234567 is sent as 233201234567, and its own lookup gives VODAFONE, unlike the
        // initiator's MTN.
        assertEquals("233201234567", transaction.getString("mobile"));
        assertEquals("VODAFONE", transaction.getString("network_code"));
        assertEquals("50.50", transaction.getString("trans_amount"));

        press(success, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof HomeParentFragment);
    }

    @Test
    public void lookupRefusesEmptyReferenceAndUnknownAccount() throws InterruptedException {
        type(R.id.eTRefNumber, "");
        assertEquals("Reference Number should not be empty.", messageAfterClick(R.id.btnProceed));

        // A status_code of 0 shows a fixed message, not the server's status_message.
        answer(Constants.GET_ACCDETAILS_GWCL, "{\"status_code\":0,\"status_message\":\"Not found\",\"data\":null}");
        type(R.id.eTRefNumber, "999");
        assertEquals("No data available against provided information.", messageAfterClick(R.id.btnProceed));
        assertEquals(View.VISIBLE, visibility(R.id.btnProceed));
    }

    @Test
    public void submitChecksFieldsInOrder() throws InterruptedException {
        lookUpAndConfirm();
        assertEquals("Mobile should not be empty.", messageAfterClick(R.id.btnSubmit));
        // Eight digits fail the pattern of a 0 followed by nine digits.
        type(R.id.eTMobile, "20123456");
        assertEquals("Invalid mobile number.", messageAfterClick(R.id.btnSubmit));
        type(R.id.eTMobile, "0201234567");
        assertEquals("Amount should not be empty.", messageAfterClick(R.id.btnSubmit));
        // 1.234 has three decimals and 0 isn't above zero, so both fail.
        for (String amount : new String[]{"1.234", "0"}) {
            type(R.id.eTAmount, amount);
            assertEquals("Invalid Amount.", messageAfterClick(R.id.btnSubmit));
        }
        // No network lookup was posted, so all these checks are made before any request.
        assertEquals(null, posted.get(Constants.GET_MOBILE_NETWORK));
    }

    @Test
    public void unknownNetworkRefusedTransactionAndNoServerEndInAlerts() throws InterruptedException {
        lookUpAndConfirm();
        type(R.id.eTAmount, "50.50");
        type(R.id.eTMobile, "0571234567");
        assertEquals("Invalid mobile number.", messageAfterClick(R.id.btnSubmit));
        // The typed number was looked up and no transaction followed the refusal.
        assertEquals("233571234567", lastPosted(Constants.GET_MOBILE_NETWORK).optString("mobile_number"));
        assertEquals(null, posted.get(Constants.GWCL_TRANSACTION_URL));

        answer(Constants.GET_MOBILE_NETWORK, "{\"status_code\":1,\"mobile_network\":\"Null\"}");
        // Status 1 with the network Null is refused too; the last lookup is the user's own number,
        // so the refusal comes only once the initiator's network has been asked for.
        assertEquals("Invalid mobile number.", messageAfterClick(R.id.btnSubmit));
        assertEquals(USER_NUMBER, lastPosted(Constants.GET_MOBILE_NETWORK).optString("mobile_number"));

        answer(Constants.GET_MOBILE_NETWORK, "{\"status_code\":1,\"mobile_network\":\"MTN\"}");
        answer(Constants.GWCL_TRANSACTION_URL, "{\"status_code\":0,\"status_message\":\"Insufficient wallet balance.\"}");
        // A refused transaction shows the server's status_message and leaves the GWCL screen open.
        assertEquals("Insufficient wallet balance.", messageAfterClick(R.id.btnSubmit));
        assertTrue(screen() instanceof GwclFragment);

        server.stop(0);
        // With the server stopped the connection fails, RequestManager throws JSONException, and
        // the app shows its general message.
        assertEquals("Something went wrong. Please try again later.", messageAfterClick(R.id.btnSubmit));
    }

    @Test
    public void leavingWhileLookupRunsDoesNotCrash() throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        // The lookup's answer is held until the test has left the screen.
        answers.put(Constants.GET_ACCDETAILS_GWCL, request -> {
            try {
                answered.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "{\"status_code\":0,\"status_message\":\"Not found\",\"data\":null}";
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on background threads are collected here instead of ending the run; the old
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            click(R.id.btnProceed);
            // Back while the lookup is pending returns to the menu.
            activity.onBackPressed();
            idle();
            assertTrue(screen() instanceof HomeParentFragment);
            CountDownLatch lookupEnded = new CountDownLatch(1);
            answered.countDown();
            // AsyncTask.execute runs its tasks one after another, so this one runs once the lookup's
            // task has ended; a crash reaches the handler just after that, hence the short wait.
            AsyncTask.execute(lookupEnded::countDown);
            lookupEnded.await();
            Thread.sleep(200);
            idle();
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
