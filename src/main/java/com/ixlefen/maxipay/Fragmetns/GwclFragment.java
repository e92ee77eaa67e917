/*
 * Lets the user pay a bill against a reference number in three steps, with network calls made on
 * background threads. Proceed looks up the account and asks for confirmation. A "Yes" reveals the
 * payment fields. Submit then runs a chain of three requests: the initiator's network, the payer's
 * network, and the transaction itself. The salt, signature, confirmed account and initiator
 * network live in fields that later steps read, so the steps must run in this order. Alerts from
 * background threads go through showAlertOnUIThread.
 */
package com.ixlefen.maxipay.Fragmetns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixlefen.maxipay.Model.HTAccountDetail;
import com.ixlefen.maxipay.Model.HTUser;
import com.ixlefen.maxipay.R;
import com.ixlefen.maxipay.ServiceClient.PrefsManager;
import com.ixlefen.maxipay.ServiceClient.RequestManager;
import com.ixlefen.maxipay.Utilities.Constants;
import com.ixlefen.maxipay.Utilities.Encryption;
import com.ixlefen.maxipay.Utilities.Helper;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GwclFragment extends Fragment {

    View view;
    EditText etRefNumber, etMobile, etAmount;
    Button btnProceed, btnSubmit;
    ProgressDialog progressDialog;
    Helper helper;
    HTUser user;
    /**
     * Made once per created view and sent unchanged with every request this screen makes.
     */
    String salt,signature;
    /**
     * Written by the Submit handler just before getMobileNetwork is called, and read later by
     * createTransaction.
     */
    String initiatorMobileNetwork;
    /**
     * Set only when the lookup returns status 1. Submit stays hidden until then, so
     * createTransaction can read the account name.
     */
    HTAccountDetail accountDetail;

    public GwclFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view =  inflater.inflate(R.layout.fragment_gwcl, container, false);

        etRefNumber = (EditText)view.findViewById(R.id.eTRefNumber);
        etMobile = (EditText)view.findViewById(R.id.eTMobile);
        etAmount = (EditText)view.findViewById(R.id.eTAmount);
        btnProceed = (Button)view.findViewById(R.id.btnProceed);
        btnSubmit = (Button)view.findViewById(R.id.btnSubmit);

        helper = new Helper();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCanceledOnTouchOutside(false);

        // The user read here supplies the initiator mobile (getUssd_entity_code) for the first
        // lookup and for the transaction.
        user = PrefsManager.getSharedInstance().getHTUser();
        salt = helper.getSalt();
        // Derived from the salt and Constants.GWCL_APP_KEY by Encryption.hmac, so it changes
        // whenever the salt does.
        signature = Encryption.hmac(salt, Constants.GWCL_APP_KEY);
        
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked here; any other bad reference comes back from the
                // server as a status other than 1.
                if (TextUtils.isEmpty(etRefNumber.getText())){

                    helper.showAlert(getActivity(),"Reference Number should not be empty.");
                }else {
                    getAccountDetails();
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateFields()){
                    progressDialog.show();
                    // The progress dialog shown just before this stays open across all three
                    // chained requests. It is closed only on a failure branch or after the
                    // transaction response arrives.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The initiator is the stored user's entity code, sent as is,
                                // while the payer's number goes through getServerMobileNumber.
                                String mobileNumber = user.getUssd_entity_code();
                                JSONObject params = new JSONObject();
                                params.put("app_id",Constants.GWCL_APP_ID);
                                params.put("salt",salt);
                                params.put("signature",signature);
                                params.put("mobile_number",mobileNumber);

                                Log.d("Request Params : ",params.toString());

                                JSONObject response = RequestManager.getInstance().post(Constants.BASE_URL + Constants.GET_MOBILE_NETWORK, params.toString());
                                Log.d("Response : ",response.toString());

                                String networkCode = response.getString("mobile_network").toUpperCase();
                                int status = response.getInt("status_code");

                                // Uppercasing means a "null" network in any letter case is
                                // rejected, as is status 0. For example, status 1 with "mtn"
                                // passes as "MTN".
                                if (status == 0 || networkCode.equals("NULL")) {

                                    progressDialog.dismiss();
                                    showAlertOnUIThread("Invalid mobile number.");

                                } else {

                                    // Stored before chaining so that createTransaction can send it
                                    // as Initiator_Mobile_Network_Code.
                                    initiatorMobileNetwork = networkCode;
                                    getMobileNetwork();
                                }
                            }catch (JSONException ex){
                                progressDialog.dismiss();
                                showAlertOnUIThread("Something went wrong. Please try again later.");
                            }
                        }
                    });
                }
            }
        });
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void getAccountDetails(){

        progressDialog.show();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject params = new JSONObject();
                    params.put("app_id", Constants.GWCL_APP_ID);
                    params.put("salt", salt);
                    params.put("signature", signature);
                    params.put("account_number", etRefNumber.getText().toString());

                    Log.d("Request Params : ", params.toString());
                    JSONObject response = RequestManager.getInstance().post(Constants.BASE_URL + Constants.GET_ACCDETAILS_GWCL, params.toString());
                    Log.d("Response : ", response.toString());

                    // The dialog is closed before the status is read, so it is closed on both
                    // branches. The catch closes it again if parsing fails.
                    progressDialog.dismiss();
                    int status = response.getInt("status_code");
                    String msg = response.getString("status_message");
                    String data = response.getString("data");

                    // Only status 1 counts as success. The "data" string is parsed by Gson into
                    // the HTAccountDetail that later steps depend on.
                    if (status == 1) {

                        Gson gson = new Gson();
                        accountDetail = gson.fromJson(data, HTAccountDetail.class);

                        // The name and balance come straight from the parsed account, for example
                        // "Dear <account_name>, Your account balance is GHS <balance>. ...".
                        final String alertmessage = "Dear " + accountDetail.getAccount_name() + ", Your account balance is GHS "
                                + accountDetail.getBalance() + ". Are you sure you want to pay?";

                        // Nothing is shown once the user has left this screen.
                        Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(alertmessage)
                                        .setCancelable(false)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Submit and the payment fields are made visible
                                                // only here, so a transaction can only start after a
                                                // successful lookup and a "Yes". "No" leaves the
                                                // screen unchanged, and Proceed can be tapped again.
                                                // The reference field is locked, so the payment goes
                                                // to the account that was confirmed.
                                                etRefNumber.setEnabled(false);
                                                etMobile.setVisibility(View.VISIBLE);
                                                etAmount.setVisibility(View.VISIBLE);
                                                btnSubmit.setVisibility(View.VISIBLE);
                                                btnProceed.setVisibility(View.GONE);
                                            }
                                        })
                                        .setNegativeButton("No", null);

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });

                    } else {

                        // Any status other than 1 shows this fixed text rather than the server's
                        // status_message.
                        showAlertOnUIThread("No data available against provided information.");
                    }
                } catch (JSONException ex) {

                    progressDialog.dismiss();
                    showAlertOnUIThread("Something went wrong. Please try again later.");

                }
            }
        });
    }

    /**
     * Background runnables must not touch views, so their alerts go through this. Nothing is shown
     * once the user has left this screen.
     */
    public void showAlertOnUIThread(final String msg){

        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                helper.showAlert(getActivity(),msg);
            }
        });
    }

    /**
     * Looks up the network of the number typed by the payer. It does not show the progress dialog
     * itself and relies on Submit having done so.
     */
    public void getMobileNetwork(){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try{

                    JSONObject params = new JSONObject();
                    params.put("app_id",Constants.GWCL_APP_ID);
                    params.put("salt",salt);
                    params.put("signature",signature);
                    // The typed number is converted by getServerMobileNumber. The same conversion
                    // is used for "mobile" in createTransaction, so the looked-up number and the
                    // paid number match.
                    params.put("mobile_number",helper.getServerMobileNumber(etMobile.getText().toString()));

                    Log.d("Request Params : ",params.toString());

                    JSONObject response = RequestManager.getInstance().post(Constants.BASE_URL + Constants.GET_MOBILE_NETWORK, params.toString());
                    Log.d("Response : ",response.toString());

                    String networkCode = response.getString("mobile_network").toUpperCase();
                    int status = response.getInt("status_code");

                    if (status == 0 || networkCode.equals("NULL")) {

                        progressDialog.dismiss();
                        showAlertOnUIThread("Invalid mobile number.");

                    } else {

                        // The payer's network is passed in as an argument, while the initiator's
                        // network is read from the field set earlier.
                        createTransaction(networkCode);
                    }

                }catch (JSONException ex) {

                    progressDialog.dismiss();
                    showAlertOnUIThread("Something went wrong. Please try again later.");

                }
            }
        });
    }

    /**
     * Builds the payment from the confirmed reference, the stored initiator, the typed payer
     * number and the amount. It is reached only through getMobileNetwork.
     */
    public void createTransaction(final String networkCode){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try{

                    JSONObject params = new JSONObject();
                    params.put("app_id",Constants.GWCL_APP_ID);
                    params.put("salt",salt);
                    params.put("signature",signature);
                    // The reference field was disabled on "Yes", so this is the account shown in
                    // the confirmation.
                    params.put("Client_merchant_acct_number", etRefNumber.getText().toString());
                    params.put("Initiator_Mobile", user.getUssd_entity_code());
                    params.put("Initiator_Mobile_Network_Code", initiatorMobileNetwork);
                    params.put("Narration", "Android Mobile App MaxiPay GWCL Transaction");
                    params.put("Timestamp", helper.formattedDate());
                    params.put("client_name", accountDetail.getAccount_name());
                    params.put("mobile", helper.getServerMobileNumber(etMobile.getText().toString()));
                    params.put("network_code", networkCode);
                    // The amount is sent as the typed text, which validateFields has already
                    // checked with helper.validateAmount.
                    params.put("trans_amount", etAmount.getText().toString());
                    params.put("trans_currency", "GHS");
                    params.put("transaction_type", "WPOS");
                    params.put("wposTransChannelId", 11);

                    Log.d("Request Params : ",params.toString());

                    JSONObject response = RequestManager.getInstance().post(Constants.BASE_URL + Constants.GWCL_TRANSACTION_URL, params.toString());
                    Log.d("Response : ",response.toString());

                    int status = response.getInt("status_code");
                    String msg = response.getString("status_message");

                    progressDialog.dismiss();
                    // On status 1 the server's message is shown in a dialog that leaves this
                    // screen. Any other status shows the same message in a plain alert and keeps
                    // the form.
                    if (status == 1){
                        showSuccessAlert(msg);
                    }
                    else showAlertOnUIThread(msg);

                }catch (JSONException ex){
                    progressDialog.dismiss();
                    showAlertOnUIThread("Something went wrong. Please try again later.");
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK pops the top back stack entry,
     * the one added when this screen was opened.
     */
    public void showSuccessAlert(final String msg){
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getFragmentManager().popBackStackImmediate();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, so only one alert is shown. Emptiness
     * is tested before format so the message names the blank field.
     */
    public boolean validateFields(){

        if (TextUtils.isEmpty(etMobile.getText())){

            helper.showAlert(getActivity(),"Mobile should not be empty.");
            return false;
        }
        if (!helper.isValidMobileNumber(etMobile.getText().toString())){

            helper.showAlert(getActivity(),"Invalid mobile number.");
            return false;
        }
        if (TextUtils.isEmpty(etAmount.getText())){

            helper.showAlert(getActivity(),"Amount should not be empty.");
            return false;
        }
        if (!helper.validateAmount(etAmount.getText().toString())){

            helper.showAlert(getActivity(),"Invalid Amount.");
            return false;
        }

        return true;
    }

}
