/*
 * Runs a smart card payment screen in three network steps. Proceed posts the card number and, on
 * status_code 1, stores the customer name and due amount, fills the account list and shows the
 * spinner. Submit shows a confirmation. Confirming calls getMobileNetwork, which looks up the
 * network for the user's own number and then calls createTransaction to post the payment. One salt
 * and signature, made in onCreateView, are shared by all three requests. Network calls run on
 * AsyncTask background threads, and results reach the screen through runOnUiThread helpers that do
 * nothing once the fragment is detached.
 */
package com.ixlefen.maxipay.Fragmetns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlefen.maxipay.Model.HTAccountDetail;
import com.ixlefen.maxipay.Model.HTUser;
import com.ixlefen.maxipay.R;
import com.ixlefen.maxipay.ServiceClient.PrefsManager;
import com.ixlefen.maxipay.ServiceClient.RequestManager;
import com.ixlefen.maxipay.Utilities.Constants;
import com.ixlefen.maxipay.Utilities.Encryption;
import com.ixlefen.maxipay.Utilities.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are written by background threads and read by the button handlers, so Submit
 * works only with what the last successful lookup stored.
 */
public class DSTVFragment extends Fragment{

    Helper helper;
    Button btnProceed;
    Button btnSubmit;
    EditText eTSmartCardNumber;
    EditText etAmount;
    ProgressDialog progressDialog;
    /**
     * Made once per view creation from salt and sent unchanged with the lookup, network and
     * transaction requests.
     */
    String signature;
    String salt;
    /**
     * The due amount string from the lookup. It is paid as is for every account except box office.
     */
    String amount;
    HTUser user;
    HTAccountDetail accountDetail;
    Spinner accountTypeSpinner;
    /**
     * Index 0 holds the "Please Select" placeholder and the server's accounts follow in response
     * order. The spinner adapter is backed by this same list.
     */
    List<String> accountsList = new ArrayList<>();
    /**
     * Stays null until the user picks a position above 0 in the spinner.
     */
    String selectedAccount;
    /**
     * customerName from the lookup. It starts both confirmation messages and is sent as
     * client_name.
     */
    String name;

    public DSTVFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout, prepares the shared helper, progress dialog, user, salt and signature,
     * then wires Proceed for the lookup and Submit for payment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_dstv, container, false);
        eTSmartCardNumber = (EditText) view.findViewById(R.id.eTSmartCardNumber);
        etAmount = (EditText) view.findViewById(R.id.eTAmount);
        btnProceed = (Button) view.findViewById(R.id.btnProceed);
        helper = new Helper();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        // Loaded once. Its ussd_entity_code is sent as the mobile number in both later requests.
        user = PrefsManager.getSharedInstance().getHTUser();
        salt = helper.getSalt();
        // The signature is derived from the fresh salt and an app key constant, and the server
        // receives the salt alongside it.
        signature = Encryption.hmac(salt, Constants.GWCL_APP_KEY);
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here. Whether the number is valid is decided by the
                // server's status_code.
                if (TextUtils.isEmpty(eTSmartCardNumber.getText())){
                    helper.showAlert(getActivity(),"Smart Card Number should not be empty.");
                }else {
                    progressDialog.show();
                    // The static AsyncTask.execute hands the Runnable to the serial background
                    // executor, which keeps the blocking post off the UI thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject params = new JSONObject();
                                params.put("app_id", Constants.DSTV_APP_ID);
                                params.put("app_key", Constants.DSTV_APP_KEY);
                                params.put("salt", salt);
                                params.put("signature", signature);
                                params.put("SmartCardNumber", eTSmartCardNumber.getText().toString());
                                // The request body is the JSON text of params, and the reply is
                                // parsed into a JSONObject before any field is read.
                                JSONObject response = RequestManager.getInstance().post(Constants.BASE_URL + Constants.SMART_CARD_URL, params.toString());
                                Log.d("Response : ", response.toString());
                                progressDialog.dismiss();
                                int status_code = response.getInt("status_code");
                                String status_message = response.getString("status_message");
                                // Any status_code other than 1 is reported as an invalid card. The
                                // server's status_message is not shown on that path.
                                if (status_code == 1) {
                                    name = response.getString("customerName");
                                    amount = response.getString("dueAmount");
                                    JSONArray jsonArray = response.getJSONArray("accounts");
                                    // The placeholder goes in before the accounts. For example,
                                    // accounts ["Premium","Box Office"] give ["Please
                                    // Select","Premium","Box Office"], and only positions 1 and 2
                                    // can be chosen.
                                    accountsList.add("Please Select");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        accountsList.add(jsonArray.getString(i));
                                    }
                                    createAccountsSpinner(view);
                                } else {
                                    showAlertOnUIThread("Invalid Smart Card Number.");
                                }
                            } catch (JSONException e) {
                                progressDialog.dismiss();
                                showAlertOnUIThread("Something went wrong. Please try again later.");
                            }
                        }
                    });
                }
            }
        });

        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClick already runs on the UI thread, so runOnUiThread runs this Runnable
                // immediately.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Until an account is chosen the spinner shows only the placeholder.
                        if (selectedAccount == null) {
                            helper.showAlert(getActivity(),"Please select an account.");
                            return;
                        }
                        // The match ignores case and accepts both spellings. For example, "Box
                        // Office" lowercases to "box office" and takes this branch.
                        if (selectedAccount.toLowerCase().equals("box office") || selectedAccount.toLowerCase().equals("boxoffice")) {
                            // validateFields shows its own alert when it fails, so a failure needs
                            // no message here.
                            if (validateFields()){
                                String message = name + " make sure that you have enough wallet balance to proceed GHS " + etAmount.getText().toString() + " for DSTV";
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The box office payment uses the typed amount and
                                                // product code "BO".
                                                getMobileNetwork(etAmount.getText().toString(),name,"BO");
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }

                        } else {
                            // Other accounts pay the due amount from the lookup, and the amount
                            // field is hidden for them.
                            String message = name + " make sure that you have enough wallet balance to proceed GHS " + amount + " for DSTV";
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The empty product code makes createTransaction leave
                                            // productCode out of the request.
                                            getMobileNetwork(amount,name,"");
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
            }
        });

        return view;
    }

    /**
     * Called from the lookup's background thread, so every view change is posted to the UI thread.
     */
    public void createAccountsSpinner(final View v){
        // Nothing is shown once the user has left this screen.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter reads accountsList directly, so the entries appear in the order they
                // were added.
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, accountsList) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View mView = super.getDropDownView(position, convertView, parent);
                        TextView mTextView = (TextView) mView;
                        // The placeholder row is drawn gray in the drop-down so it looks
                        // unselectable.
                        if (position == 0) {
                            mTextView.setTextColor(Color.GRAY);
                        } else {
                            mTextView.setTextColor(Color.BLACK);
                        }
                        return mView;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        // Disabling position 0 stops the placeholder being picked from the
                        // drop-down, although the spinner still shows it until the user chooses.
                        if (position == 0) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                };
                // The spinner is found in the fragment's current root view.
                accountTypeSpinner = (Spinner) getView().findViewById(R.id.accountTypeSpinner);
                accountTypeSpinner.setVisibility(View.VISIBLE);
                // After a successful lookup Proceed is replaced by Submit and the card field is
                // locked, so the card lookup cannot be started again from this view and the payment
                // goes to the card that was looked up.
                eTSmartCardNumber.setEnabled(false);
                btnProceed.setVisibility(View.GONE);
                btnSubmit.setVisibility(View.VISIBLE);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                accountTypeSpinner.setAdapter(adapter);
                accountTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is ignored, so selectedAccount keeps its earlier value, or
                        // null if nothing has been picked.
                        if (position > 0) {
                            ((TextView) view).setTextColor(Color.BLACK);
                            selectedAccount = accountsList.get(position);
                            // The amount field is shown only for box office, the one case where
                            // the user types the amount.
                            if (selectedAccount.toLowerCase().equals("box office") || selectedAccount.toLowerCase().equals("boxoffice")){
                                etAmount.setVisibility(View.VISIBLE);
                            }else{
                                etAmount.setVisibility(View.GONE);
                            }
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });
    }

    /**
     * Lets background threads show an alert through helper. It returns without showing anything if
     * the fragment has no activity.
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
     * First step of a payment. It asks for the mobile network of the user's ussd_entity_code, not
     * of the card, and passes the network on to createTransaction.
     */
    public void getMobileNetwork(final String amount, final String clientName, final String productCode){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String ussd_entity_code = user.getUssd_entity_code();
                    JSONObject params = new JSONObject();
                    params.put("app_id",Constants.DSTV_APP_ID);
                    params.put("salt",salt);
                    params.put("signature",signature);
                    params.put("mobile_number",ussd_entity_code);
                    Log.d("Request Params : ", params.toString());
                    JSONObject response = RequestManager.getInstance().post(Constants.BASE_URL + Constants.GET_MOBILE_NETWORK, params.toString());
                    Log.d("Response : ", response.toString());
                    // Uppercasing lets a "null" text in any case match the check below. For
                    // example, "mtn" becomes "MTN" and goes on to the transaction.
                    String mobileNetwork = response.getString("mobile_network");
                    mobileNetwork = mobileNetwork.toUpperCase();
                    int status_code = response.getInt("status_code");
                    // Either a status_code of 0 or a NULL network stops the payment before any
                    // transaction is sent.
                    if (status_code==0 || mobileNetwork.equals("NULL")) {
                        showAlertOnUIThread("Invalid mobile number.");
                    } else {
                        createTransaction(mobileNetwork,amount,clientName,productCode);
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    showAlertOnUIThread("Something went wrong. Please try again later.");
                }
            }
        });
    }

    /**
     * Second step. It builds the payment request from the looked-up card, the user's number, the
     * network, the amount and the client name, then reports the server's status_message.
     */
    public void createTransaction(final String mobileNetwork, final String amount, final String clientName, final String productCode){
        final String transactionType = "WPOS";
        // Sent unchanged as wposTransChannelId on every transaction, together with the fixed type
        // "WPOS" and currency "GHS".
        final int wposTransChannelId = 11;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("app_id",Constants.DSTV_APP_ID);
                    params.put("salt",salt);
                    params.put("signature",signature);
                    // The smart card number is read from the field at submit time, not stored at
                    // lookup time; the field is locked once the lookup succeeds.
                    params.put("Client_merchant_acct_number",eTSmartCardNumber.getText().toString());
                    params.put("Initiator_Mobile",user.getUssd_entity_code());
                    params.put("Initiator_Mobile_Network_Code",mobileNetwork);
                    params.put("Narration","Android Mobile App MaxiPay DSTV Transaction");
                    // The timestamp is taken when the request is built, after the network lookup
                    // has returned.
                    params.put("Timestamp",helper.formattedDate());
                    params.put("client_name",clientName);
                    params.put("mobile",user.getUssd_entity_code());
                    params.put("network_code",mobileNetwork);
                    params.put("trans_amount",amount);
                    params.put("trans_currency","GHS");
                    params.put("transaction_type",transactionType);
                    params.put("wposTransChannelId",wposTransChannelId);
                    // With org.json, putting a null value removes the key, so requests for
                    // accounts other than box office carry no productCode field.
                    if (productCode.equals("")) {
                        params.put("productCode",null);
                    } else {
                        params.put("productCode",productCode);
                    }

                    Log.d("Request Params : ", params.toString());
                    JSONObject response = RequestManager.getInstance().post(Constants.BASE_URL + Constants.GWCL_TRANSACTION_URL, params.toString());
                    Log.d("Response : ", response.toString());
                    // Status 1 shows the success dialog, which leaves the screen. Any other code
                    // shows the server's own message and keeps the form.
                    int status_code = response.getInt("status_code");
                    final String status_message = response.getString("status_message");
                    progressDialog.dismiss();
                    if (status_code == 1) {
                        showSuccessAlert(status_message);
                    } else {
                        showAlertOnUIThread(status_message);
                    }

                } catch (JSONException e) {
                    progressDialog.dismiss();
                    showAlertOnUIThread("Something went wrong. Please try again later.");
                }
            }
        });
    }

    /**
     * Shows the result with no way to cancel. OK pops the back stack immediately, so the user
     * returns to the previous screen.
     */
    public void showSuccessAlert(final String message){
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message)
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
     * Checks the typed amount in order, first that it is not empty and then helper.validateAmount.
     * It shows only the first failing alert and returns false, or true if both pass.
     */
    public boolean validateFields(){
        if (TextUtils.isEmpty(etAmount.getText())){
            helper.showAlert(getActivity(),"Amount should not be empty.");
            return false;
        }else if (!helper.validateAmount(etAmount.getText().toString())){
            helper.showAlert(getActivity(),"Invalid Amount.");
            return false;
        }else{
            return true;
        }
    }

}
