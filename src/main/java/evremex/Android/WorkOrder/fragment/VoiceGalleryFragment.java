/*
 * Shows a work order's voice recordings and its call-center call recordings in two lists, and
 * reports their combined count back to the hosting MainTabActivity. onActivityCreated binds the
 * views and the parent activity, and onResume rebuilds both adapters from the work order each time
 * the fragment comes to the foreground. Tapping a call plays it through MediaDialog, first
 * downloading its recording with GetCallCenterCallTask when no local data exists; that task stores
 * the data on the call and then plays it. Adding a voice note needs RECORD_AUDIO, which is
 * requested at runtime on Android M and later, with the answer routed back into addVoice.
 */
package evremex.Android.WorkOrder.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.MediaDialog;
import evremex.Android.WorkOrder.activity.VoiceActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.adapter.WorkOrderCallAdapter;
import evremex.Android.WorkOrder.adapter.WorkOrderVoiceAdapter;
import evremex.Android.WorkOrder.data.workorder.CallCenterCall;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderCallCenterCallDLWS;

public class VoiceGalleryFragment extends BaseFragment {
    /**
     * Request code that onRequestPermissionsResult matches to tell the microphone request apart
     * from any other permission result.
     */
    private static final int MIC_PERMISSIONS_REQUEST = 1;
    private WorkOrderCallAdapter mCallAdapter;
    private MainTabActivity myParent;
    private WorkOrderVoiceAdapter _galleryAdapter;
    private LinearLayout mVoiceTitleContainer;
    private TextView _tvEmpty;
    private ListView lv = null;
    private LinearLayout mCallsContainer;
    private ListView mCallsListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voice_gallery, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            this.mVoiceTitleContainer = ((LinearLayout) getView().findViewById(R.id.llVoiceTitleContainer));
            this.lv = ((ListView) getView().findViewById(R.id.lvVoiceGallery));
            this._tvEmpty = ((TextView) getView().findViewById(R.id.tvEmpty));
            this.mCallsContainer = ((LinearLayout) this.getView().findViewById(R.id.llCallContainer));
            this.mCallsListView = ((ListView) this.getView().findViewById(R.id.lvCallGallery));
            // The cast assumes the host is MainTabActivity; initListView relies on it for the work
            // order and the tab count.
            this.myParent = (MainTabActivity) this.getActivity();
        }
        catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
            Common.getSimpleAlertDialog(this.myParent, this.getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here rather than once means the lists are recreated from the work order every
        // time the fragment resumes, for example after VoiceActivity closes.
        try {
            this.initListView();
        } catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
            Common.getSimpleAlertDialog(this.myParent, this.getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested, so only the first result is checked; a denial or an
        // empty result array does nothing, while a grant calls addVoice again, which now passes
        // its check and opens the recorder.
        if (requestCode == MIC_PERMISSIONS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            addVoice();
    }

    /**
     * Before Android M there is no runtime request, so a denied result there leaves the call
     * without effect.
     */
    public void addVoice() {
        int permissionCheck = ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.RECORD_AUDIO);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent intentVoice = new Intent(myParent, VoiceActivity.class);
            // The work order code and type come from inherited fields and tell VoiceActivity which
            // work order the recording belongs to.
            intentVoice.putExtra("WOCODE", this.mWOCode);
            intentVoice.putExtra("WOTYPE", this.mWOType);
            startActivity(intentVoice);
        } else if (permissionCheck == PackageManager.PERMISSION_DENIED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSIONS_REQUEST);
    }

    private void initListView() {
        // A fresh adapter is built on every call, so any earlier item selection is discarded.
        this._galleryAdapter = new WorkOrderVoiceAdapter(this.myParent, R.layout.voice_gallery_item, this.myParent.getWorkOrder(false));
        this.lv.setAdapter(this._galleryAdapter);
        this.lv.setTextFilterEnabled(false);
        this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Keeps a single selection: every item is cleared before the tapped one is marked,
                // and the refresh redraws both.
                _galleryAdapter.unClickAll();
                _galleryAdapter.clickItem(position);
                _galleryAdapter.notifyDataSetChanged();
            }
        });
        // The empty label depends only on the voice list; call-center calls do not hide it.
        if (this.lv.getCount() > 0)
            this._tvEmpty.setVisibility(View.GONE);
        else
            this._tvEmpty.setVisibility(View.VISIBLE);

        // The tab count adds both lists, e.g. 3 voice items and 2 calls give 5, while with no
        // calls it stays 3.
        int voiceCount = this._galleryAdapter.getCount();
        WorkOrder workOrder = this.myParent.getWorkOrder(false);
        // A null or empty call list hides both the voice title header and the call section, so the
        // headers only appear when there are two lists to tell apart.
        if (workOrder.getCallCenterCalls() == null || workOrder.getCallCenterCalls().size() == 0) {
            this.mVoiceTitleContainer.setVisibility(View.GONE);
            this.mCallsContainer.setVisibility(View.GONE);
        } else {
            this.mVoiceTitleContainer.setVisibility(View.VISIBLE);
            this.mCallsContainer.setVisibility(View.VISIBLE);
            this.mCallAdapter = new WorkOrderCallAdapter(this.myParent, workOrder.getCallCenterCalls());
            this.mCallsListView.setAdapter(this.mCallAdapter);
            this.mCallsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    try {
                        CallCenterCall call = (CallCenterCall) mCallAdapter.getItem(position);
                        // A null or zero-length result means the recording has not been stored
                        // locally for this call.
                        byte[] data = call.getCallData(getActivity());
                        // Download the recording first if it is not stored locally yet
                        if (data == null || data.length == 0)
                            new GetCallCenterCallTask(call).execute();
                        else
                            listenToCall(call);
                    } catch (Exception ex) {
                        Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.error),
                                ex.getMessage()).show();
                    }
                }
            });
            voiceCount += workOrder.getCallCenterCalls().size();
        }

        this.myParent.updateVoiceTabCount(voiceCount);
    }

    /**
     * Only the call log id goes into the intent; the recording bytes are not passed to
     * MediaDialog.
     */
    private void listenToCall(CallCenterCall call) {
        Intent intent = new Intent(this.getActivity(), MediaDialog.class);
        intent.putExtra("CallLogId", call.getCallLogId());
        this.getActivity().startActivity(intent);
    }


    /**
     * The returned string is an error text, empty on success; a null _ws after the run marks that
     * an exception was thrown rather than a service error returned.
     */
    private class GetCallCenterCallTask extends AsyncTask<Void, String, String> {
        /**
         * Created with the task, from the fragment's current activity, and made non-cancelable in
         * onPreExecute so the user waits for the download to finish.
         */
        private final ProgressDialog _pd = new ProgressDialog(VoiceGalleryFragment.this.getActivity());
        private CallCenterCall _call;
        WorkOrderCallCenterCallDLWS _ws;

        public GetCallCenterCallTask(CallCenterCall call){
            this._call = call;
        }

        @Override
        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.downloading));
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result;
            try {
                _ws = new WorkOrderCallCenterCallDLWS(getActivity(), this._call.getCallLogId());
                BaseWebServiceClass.ResponseResult responseResult = _ws.SendWebServiceRequest();
                // Any code other than Ok yields the service's message; Ok yields an empty string.
                if (responseResult.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index())
                    result = responseResult.getMessage();
                else
                    result = "";
            } catch (Exception ex) {
                // Clearing _ws is what tells onPostExecute to show the exception text in result
                // instead of reading error codes.
                _ws = null;
                result = ex.toString();
            }
            // The dialog is dismissed on both the success and the failure path before
            // onPostExecute runs.
            if (_pd.isShowing())
                _pd.dismiss();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Checks run in order: exception, login error, certificate error, any other non-Ok
            // code, and only then success.
            if (_ws == null)
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), result).show();
            else if (_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index())
                Common.getInvalidLoginAlertDialog(getActivity()).show();
            else if(_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index())
                Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                    @Override
                    public void accepted() {
                        // An AsyncTask can execute only once, so accepting the certificate starts
                        // a new task for the same call.
                        new GetCallCenterCallTask(GetCallCenterCallTask.this._call).execute();
                    }
                }).show();
            else if (_ws.getErrorCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index())
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), _ws.getErrorMessage()).show();
            else {
                try {
                    // Storing the downloaded bytes on the call and writing it means the next tap
                    // finds local data and plays without downloading again.
                    this._call.setCallData(_ws.getCallData());
                    this._call.write(getActivity());
                    listenToCall(this._call);
                } catch (Exception ex) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
                }
            }
        }
    }
}
