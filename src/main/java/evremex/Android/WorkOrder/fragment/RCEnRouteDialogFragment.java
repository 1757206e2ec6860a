/*
 * Collects an ETA, a callback number and a technician name for one work order code. It then sends
 * them through RentCafeEnRouteWS on a background task. The callback number and name are prefilled
 * from secure preferences and saved again on each valid submit. The OK button's handler is
 * replaced when the dialog is shown, so failed validation leaves the dialog open. The dialog is
 * dismissed only after the service answers Ok. A certificate error lets the user accept and resend
 * the same values.
 */
package evremex.Android.WorkOrder.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseErrorCodeEnum;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseResult;
import evremex.Android.WorkOrder.webservice.RentCafeEnRouteWS;

public class RCEnRouteDialogFragment extends DialogFragment {

    public static final String TAG = "RCEnRouteDialogFragment";
    /**
     * The same preference keys are used for prefilling in onCreateDialog and for saving on submit,
     * so the two must stay in step.
     */
    private static final String CALLBACK_NUMBER_PREF = "CallbackNumber";
    private static final String TECHNICIAN_NAME_PREF = "TechnicianName";
    private EditText mETA;
    private EditText mCallbackNumber;
    private EditText mTechnicianName;
    /**
     * Read from the arguments, and "" when the key is absent. It stays null if the fragment has no
     * arguments at all.
     */
    private String mWOCode;
    private AlertDialog mAlertDialog;

    public static final String WOCODE_PARAM = "WOCode";

    public RCEnRouteDialogFragment() {


    }

    public static RCEnRouteDialogFragment newInstance(String wocode) {
        RCEnRouteDialogFragment frag = new RCEnRouteDialogFragment();
        Bundle args = new Bundle();
        args.putString(WOCODE_PARAM, wocode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAlertDialog = new AlertDialog.Builder(getActivity()).create();
        // The dialog cannot be closed by touching outside it, so it closes only through Cancel,
        // the back key or a successful send.
        mAlertDialog.setCanceledOnTouchOutside(false);

        try {
            Bundle args = getArguments();
            if (args != null) {
                mWOCode = args.getString(WOCODE_PARAM, "");
            }

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.rc_enroute_dialog, null);

            mETA = view.findViewById(R.id.etETA);

            mCallbackNumber = view.findViewById(R.id.etCallback);
            // The watcher adds formatting characters as the user types. The later check counts
            // only digits, so these characters do not affect validation.
            mCallbackNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

            mTechnicianName = view.findViewById(R.id.etTechName);

            //set the callback number and technician name with values from the previous notification if exist
            SecurePreferences sp = new SecurePreferences(getActivity());
            mCallbackNumber.setText(sp.getString(CALLBACK_NUMBER_PREF, ""));
            mTechnicianName.setText(sp.getString(TECHNICIAN_NAME_PREF, ""));

            mAlertDialog.setTitle(R.string.on_the_way);

            // A listener is set only so AlertDialog creates the positive button. A click through
            // this path would dismiss the dialog automatically.
            mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //replaced in onShow so the dialog stays open when validation fails
                }
            });

            mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mAlertDialog.dismiss();
                }
            });

            // The button exists only once the dialog is shown. Setting a View.OnClickListener here
            // replaces the auto-dismissing handler, so the dialog stays open when validation
            // returns early.
            mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String eta = mETA.getText().toString().trim();
                            String number = mCallbackNumber.getText().toString().trim();
                            String techname = mTechnicianName.getText().toString().trim();


                            // All three trimmed fields are required. If any is empty, an error
                            // alert appears and nothing is saved or sent.
                            if (Common.isEmpty(eta) || Common.isEmpty(number) || Common.isEmpty(techname)) {
                                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getString(R.string.required_fields)).show();
                                return;
                            }
                            // Counts digits in the formatted number and needs at least 10. For
                            // example, "(555) 123-4567" has 10 digits and passes, while "555-1234"
                            // has 7 and is rejected.
                            int cnt = 0;
                            for (int i = 0; i < number.length(); i++) {
                                if (Character.isDigit(number.charAt(i)))
                                    cnt++;
                            }
                            if (cnt < 10) {
                                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getString(R.string.callback_number_error)).show();
                                return;
                            }

                            //Store the callback number and technician name in the preferences
                            try {
                                SecurePreferences sp = new SecurePreferences(getActivity());
                                SecurePreferences.Editor editor = sp.edit();
                                editor.putString(CALLBACK_NUMBER_PREF, number);
                                editor.putString(TECHNICIAN_NAME_PREF, techname);
                                editor.commit();
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                            }


                            try {
                                new NotifyRCTenantTask(mWOCode, mETA.getText().toString().trim(), number, techname).execute();
                            } catch (Exception ex) {
                                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
                            }
                        }
                    });
                }
            });


            mAlertDialog.setView(view);

        } catch (Exception ex) {
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
        }
        return mAlertDialog;

    }

    /**
     * Holds its own copy of the submitted values, so the certificate-acceptance path can rebuild
     * an identical task to retry.
     */
    private class NotifyRCTenantTask extends AsyncTask<Void, String, ResponseResult> {
        /**
         * The progress dialog is created when the task object is constructed, using the fragment's
         * current activity.
         */
        private final ProgressDialog _pd = new ProgressDialog(getActivity());
        private String mWOCode;
        private String mEta;
        private String mNumber;
        private String mTechName;
        private RentCafeEnRouteWS mWS;

        public NotifyRCTenantTask(String wocode, String eta, String number, String techName) {
            mWOCode = wocode;
            mEta = eta;
            mNumber = number;
            mTechName = techName;
        }

        @Override
        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.notifying_tenant));
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected ResponseResult doInBackground(Void... params) {
            ResponseResult result = null;

            try {
                mWS = new RentCafeEnRouteWS(getActivity(), mWOCode, mEta, mNumber, mTechName);
                result = mWS.SendWebServiceRequest();
            } catch (Exception ex) {
                result = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResponseResult result) {
            // The progress dialog is hidden before any result alert is shown.
            if (_pd != null && _pd.isShowing())
                _pd.dismiss();

            // A login error or a certificate error gets a dedicated alert and returns early,
            // leaving the entry dialog open.
            if (result.getErrCode() == ResponseErrorCodeEnum.LoginError.index()) {
                Common.getInvalidLoginAlertDialog(getActivity()).show();
                return;
            } else if (result.getErrCode() == ResponseErrorCodeEnum.CertificateError.index()) {
                Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                    @Override
                    public void accepted() {
                        // Accepting the certificate starts a fresh task with the same work order
                        // code, ETA, number and name.
                        new NotifyRCTenantTask(mWOCode, mEta, mNumber, mTechName).execute();
                    }
                }).show();
                return;
            } else if (result.getErrCode() != ResponseErrorCodeEnum.Ok.index()) {
                // Any other non-Ok code shows the service message and keeps the dialog open, so
                // the user can resend.
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), result.getMessage()).show();
                return;
            }

            // Only an Ok result reaches this point, so the entry dialog is closed only after a
            // successful notification.
            if (mAlertDialog != null)
                mAlertDialog.dismiss();
        }
    }

}
