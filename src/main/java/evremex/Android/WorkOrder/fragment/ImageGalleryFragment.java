/*
 * Shows a work order's images in a grid and adds new ones taken with the camera or picked from the
 * device. On start, onActivityCreated runs InitializeImageGalleryAsyncTask, which checks the login
 * through a web service, builds the adapter from the parent's work order and wires the grid. To
 * add an image, gotoCamera or gotoImport prepares a temporary file plus a destination file
 * (mTempStoredImage and mAppImage) and launches the camera or a picker. onActivityResult then
 * passes the temporary file through ImageAnnotationActivity, and GetGPSLocationAndSaveAsyncTask
 * re-encodes it into the destination and adds a thumbnail. The two file fields are shared by all
 * these steps and kept in the saved instance state, so they survive the activity being recreated
 * while another app is in front.
 */
package evremex.Android.WorkOrder.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.ImageActivity;
import evremex.Android.WorkOrder.activity.ImageAnnotationActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.adapter.WorkOrderImageAdapter;
import evremex.Android.WorkOrder.data.workorder.ImageThumbnail;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.LoginWS;

/**
 * Must be hosted by MainTabActivity: onActivityCreated casts the host to it, and a failed cast
 * ends in the error dialog.
 */
public class ImageGalleryFragment extends BaseFragment {

     // Arguments
    public static final String FILE_PATH = "filepath";
    /**
     * These keys, with FILE_PATH above, name the extras put on the ImageActivity intent by the
     * grid click handler.
     */
    public static final String FILE_NAME = "filename";
    public static final String FILE_SIZE = "filesize";
    public static final String FILE_SOURCE = "filesource";
    public static final String POSITION = "position";
    public static final String ALLOW_DELETE = "allowdelete";

    // Constants
    private static final int PIXEL_THRESHOLD = 1000000;
    /**
     * Permission request codes are matched only in onRequestPermissionsResult, so sharing values
     * with the activity request codes below does not mix them up.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST = 1;
    private static final int IMPORT_PERMISSIONS_REQUEST = 2;
    /**
     * Keys under which onSaveInstanceState stores the absolute paths of mAppImage and
     * mTempStoredImage.
     */
    private static final String SAVED_STATE_APP = "APPIMAGE";
    private static final String SAVED_STATE_CAMERA = "CAMERAIMAGE";

    /**
     * Activity request codes dispatched in onActivityResult; they must stay distinct from the two
     * annotation codes below, which go through the same switch.
     */
    private final int CAMERA_CODE = 1;
    private final int DELETE_CODE = 2;
    private final int IMPORT_CODE = 3;

    private static final String LOG_TAG = "ImageGalleryFragment";
    /**
     * Both annotation codes reach the same save path; the save task checks which one it got to
     * decide whether to stamp a watermark.
     */
    private static final int ANNOTATION_REQUEST_FROM_CAMERA = 5;
    private static final int ANNOTATION_REQUEST_FROM_IMPORT_CODE = 6;

    // Private Variables
    private final String IMAGE_EXTENSION = ".jpg";
    private LinearLayout _layoutGalleryLoading;
    private TextView _tvEmpty;
    private GridView _gvImages;
    /**
     * True from the initialize task's onPreExecute until its onPostExecute.
     */
    private boolean _isInitializing;
    private MainTabActivity myParent;
    private WorkOrderImageAdapter _woImageAdapter;
    private DateFormat mLocalDF;
    private DateFormat mLocalTF;
    /**
     * Last known location, assigned on the UI thread in the save task's onPreExecute and read in
     * the background by moveImageFromExternal; it is only assigned, never cleared, and is null
     * until a provider yields a fix.
     */
    private Location mLocation;
    
    /**
     * Content URI of mTempStoredImage, handed to the camera app as its output target.
     */
    private Uri m_fileUri = null;
    /**
     * Temporary file that the camera writes, or that an imported image is copied into, before it
     * is annotated and moved.
     */
    File mTempStoredImage = null;
    /**
     * Final file in the work order's NotSynced picture folder, chosen by setImageName.
     */
    File mAppImage = null;    

    public ImageGalleryFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.image_gallery, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        try{

            // Locale date and time formats, used later for the watermark text.
            mLocalDF = android.text.format.DateFormat.getDateFormat(getActivity());
            mLocalTF = android.text.format.DateFormat.getTimeFormat(getActivity());

            _gvImages = (GridView) getView().findViewById(R.id.gvImages);
            _layoutGalleryLoading = (LinearLayout) getView().findViewById(R.id.layoutGalleryLoading);
            _tvEmpty = (TextView) getView().findViewById(R.id.tvEmpty);

            myParent = (MainTabActivity)getActivity();

            // After recreation, the saved paths are restored so a pending camera or annotation
            // result can still find its files. An adapter is built right away so that a result
            // handled while the initialize task runs has one to update; the task replaces it with
            // a fresh one on success.
            if (savedInstanceState != null) {
                String temp = savedInstanceState.getString(SAVED_STATE_APP);

                if (temp != null) {
                    mAppImage = new File(temp);
                }

                temp = savedInstanceState.getString(SAVED_STATE_CAMERA);

                if (temp != null) {
                    mTempStoredImage = new File(temp);
                }

                _woImageAdapter = new WorkOrderImageAdapter(getActivity(), myParent.getWorkOrder(true));
            }

            // Runs on every activity creation, so login is checked and the adapter rebuilt each
            // time.
            new InitializeImageGalleryAsyncTask().execute();
        }
        catch (Exception e){
            // Any failure here, including a host of the wrong type, is logged and shown as a
            // simple alert.
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only non-null files are saved; onActivityCreated reads each key back with a null check.
        if (mAppImage != null) {
            outState.putString(SAVED_STATE_APP, mAppImage.getAbsolutePath());
        }

        if (mTempStoredImage != null) {
            outState.putString(SAVED_STATE_CAMERA, mTempStoredImage.getAbsolutePath());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        try{
            Log.v("WO Image", "result code: " + resultCode);

            switch (requestCode) {

                // The camera has already written the full image into mTempStoredImage through
                // EXTRA_OUTPUT; its path goes to the annotation screen. A cancelled capture does
                // nothing further.
                case CAMERA_CODE:
                    if (resultCode == Activity.RESULT_OK){

                        Intent intent = new Intent(getActivity(), ImageAnnotationActivity.class);
                        String temp = mTempStoredImage.getPath();
                        intent.putExtra("imagePath", temp);
                        startActivityForResult(intent, ANNOTATION_REQUEST_FROM_CAMERA);
                    }
                    break;
                case DELETE_CODE:
                    // The extras come from ImageActivity; getInt returns 0 for a missing key.
                    Bundle results = data.getExtras();

                    if (results == null)
                        return;

                    int deletePosition = 0;
                    int updatePosition = 0;

                    if (resultCode == Activity.RESULT_OK){
                        deletePosition = results.getInt("deleteposition");
                        updatePosition = results.getInt("updateposition");

                        // Removal runs before the update, so updatePosition is applied to the list
                        // after the item is gone.
                        _woImageAdapter.removeItem(deletePosition);

                        _woImageAdapter.updateItem(updatePosition);
                    }

                    // Runs for any result code, then the empty label and the tab count are
                    // refreshed to match the adapter.
                    _woImageAdapter.notifyDataSetChanged();

                    if (_gvImages.getCount() > 0)
                        _tvEmpty.setVisibility(View.GONE);
                    else
                        _tvEmpty.setVisibility(View.VISIBLE);

                    myParent.updateImageTabCount(_woImageAdapter.getCount());

                    break;
                case IMPORT_CODE:
                {
                    if (data == null)
                        return;

                    if (resultCode == Activity.RESULT_OK){

                        // Copies the picked content into mTempStoredImage so the annotation screen
                        // gets a file path. It reads 1024-byte chunks until read returns -1; a
                        // 2500-byte image is copied as 1024, 1024 and 452 bytes.
                        OutputStream output = new FileOutputStream(mTempStoredImage.getPath());
                        InputStream input = getActivity().getContentResolver().openInputStream(data.getData());
                        byte[] buffer = new byte[1024];
                        int length;

                        while((length = input.read(buffer)) != -1)
                        {
                            output.write(buffer, 0, length);
                        }

                        output.flush();

                        Intent intent = new Intent(getActivity(), ImageAnnotationActivity.class);
                        String temp = mTempStoredImage.getPath();
                        intent.putExtra("imagePath", temp);
                        startActivityForResult(intent, ANNOTATION_REQUEST_FROM_IMPORT_CODE);

                    }
                    else{

                        // On Android M and later, a non-OK result asks again for storage
                        // permission; if it is granted, onRequestPermissionsResult calls
                        // gotoImport.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMPORT_PERMISSIONS_REQUEST);
                        }
                    }
                    break;
                }
                case ANNOTATION_REQUEST_FROM_CAMERA:
                case ANNOTATION_REQUEST_FROM_IMPORT_CODE:
                {
                    if (resultCode == Activity.RESULT_OK) {

                        // The request code is passed on so the task can tell camera images, which
                        // get a watermark, from imported ones.
                        GetGPSLocationAndSaveAsyncTask getGPSLocationAndAnnotateAsyncTask = new GetGPSLocationAndSaveAsyncTask(requestCode, data);
                        getGPSLocationAndAnnotateAsyncTask.execute();

                    }
                    break;
                }
            }

        }
        catch (Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSIONS_REQUEST: {

                // Camera use needs both grants, in the order requested by gotoCamera (CAMERA, then
                // WRITE_EXTERNAL_STORAGE); a denial does nothing.
                if (grantResults.length > 1
                        &&(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                    gotoCamera();
                }
                break;
            }
            case IMPORT_PERMISSIONS_REQUEST: {

                if ((grantResults.length > 0)
                        &&(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    gotoImport();
                }
                break;
            }
        }
    }

    /**
     * Makes sure the NotSynced picture folder exists, builds a name of the form WO_<code>_<epoch
     * seconds>.jpg, sets mAppImage as a side effect and returns the name, which callers reuse for
     * the temporary file. For example, with code 42 and currentTimeMillis 5000 the name is
     * WO_42_5.jpg.
     */
    private String setImageName() throws Exception
    {
        String fileName = "";
        File appFolder = new File(Global.PictureFolderPath(mWOCode, "NotSynced"));
        if (!appFolder.exists()){
            if (!appFolder.mkdirs()){
                throw new Exception(getResources().getString(R.string.folder_create_failed));
            }
        }
        fileName = "WO_" + String.valueOf(mWOCode) + "_" + String.valueOf(System.currentTimeMillis()/1000) + ".jpg";
        mAppImage = new File(appFolder, fileName);
        int counter = 1;

        // While the file exists, a new name is built from the current second, with at most nine
        // retries; reaching a counter of 10 throws file_create_failed.
        while ((mAppImage.exists()) && (counter < 10)) {
            fileName = "WO_" + String.valueOf(mWOCode) + "_" + String.valueOf(System.currentTimeMillis()/1000) + ".jpg";
            mAppImage = new File(appFolder, fileName);
            counter++;
        }

        if (counter == 10)
            throw new Exception(getResources().getString(R.string.file_create_failed));

        return fileName;
    }

    /**
     * Launches the camera when both permissions are held; otherwise, on Android M and later, it
     * asks for them, and the grant callback calls this method again.
     */
    public void gotoCamera(){

        try{
            boolean hasPermissions = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);

            if (hasPermissions){

                File workorderFolder;

                // From KITKAT on, use the app's private external files directory
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The first entry of getExternalFilesDirs is the primary external storage's
                    // app-specific folder.
                    File[] folders = getActivity().getExternalFilesDirs(null);
                    workorderFolder = new File(folders[0], ".Workorder");
                }
                else{
                    workorderFolder = new File(Environment.getExternalStorageDirectory(), ".Workorder");
                }

                // mkdirs returns false when the folder already exists, so its result is not
                // checked here.
                workorderFolder.mkdirs();
                // The temporary file has the same name as mAppImage but lives in the .Workorder
                // folder.
                mTempStoredImage = new File(workorderFolder, setImageName());
                // The authority has to match the FileProvider declared for the app, which is the
                // package name plus ".fileprovider".
                m_fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", mTempStoredImage);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, m_fileUri);

                // On API 21 and later, the grant flags go on the intent; on older versions each
                // activity that can handle the capture is granted access to the URI explicitly.
                if (Build.VERSION.SDK_INT >= 21) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getActivity().grantUriPermission(packageName, m_fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                startActivityForResult(intent, CAMERA_CODE);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                this.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST);
            }
        }
        catch (Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }

    }

    /**
     * Prepares the temporary file and destination before the picker opens, so onActivityResult can
     * copy the chosen image straight into mTempStoredImage.
     */
    public void gotoImport(){

        try{
            boolean hasPermissions = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (hasPermissions){

                File workorderFolder;

                // From KITKAT on, use the app's private external files directory
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    File[] folders = getActivity().getExternalFilesDirs(null);
                    workorderFolder = new File(folders[0], ".Workorder");
                }
                else{
                    workorderFolder = new File(Environment.getExternalStorageDirectory(), ".Workorder");
                }

                workorderFolder.mkdirs();
                mTempStoredImage = new File(workorderFolder, setImageName());
                m_fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", mTempStoredImage);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.image_select)), IMPORT_CODE);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMPORT_PERMISSIONS_REQUEST);
            }
        }
        catch (Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }

    }

    /**
     * Decodes fromFile into a mutable bitmap, can stamp location and time at the bottom left, then
     * writes a JPEG to toFile at quality 100, dropping to 40 and then 20 while the file is larger
     * than PIXEL_THRESHOLD bytes. For example, 1.8 MB at 100 leads to a second pass at 40, and if
     * that gives 700 KB it stops there. The source is deleted last, and a failed delete throws.
     */
    private void moveImageFromExternal(File fromFile, File toFile, boolean addTimestampWatermark) throws Exception
    {
        Bitmap bitmap;

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = false;
        // The bitmap must be mutable because a Canvas is built on it.
        bfo.inMutable = true;

        bitmap = BitmapFactory.decodeFile(fromFile.getAbsolutePath(), bfo);

        if (addTimestampWatermark) {

            // timestamp watermark
            String locationText = "";

            // Location is shown with six decimals, as in "12.345678, -98.765432 ", and is left out
            // when no fix is known.
            if (mLocation != null) {

                DecimalFormat decimalHourFormatter = new DecimalFormat("0.000000");
                locationText = decimalHourFormatter.format(mLocation.getLatitude()) + ", " + decimalHourFormatter.format(mLocation.getLongitude()) + " ";
            }

            String sLocalTime = "";
            Date inputDate = Calendar.getInstance().getTime();

            // Text has the form "<location>[<date> <time>]" using the locale formats set in
            // onActivityCreated.
            sLocalTime = locationText + "[" + mLocalDF.format(inputDate).toString() + " " + mLocalTF.format(inputDate).toString() + "]";

            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(getResources().getColor(R.color.blue));
            paint.setTextSize(20);
            paint.setTextAlign(Paint.Align.LEFT);

            Rect bounds = new Rect();
            // Text bounds place everything relative to the text height h: the baseline sits at x =
            // h, y = height - h. With h = 15, bounds.right = 300 and a 1000-pixel-tall bitmap, the
            // background spans x 13 to 317 and y 970 to 989, and the text baseline is at y 985.
            paint.getTextBounds(sLocalTime, 0, sLocalTime.length(), bounds);

            Paint bgpaint = new Paint();
            bgpaint.setColor(getResources().getColor(R.color.white));
            // Alpha 75 out of 255 makes the white background translucent behind the text.
            bgpaint.setAlpha(75);
            bgpaint.setAntiAlias(true);
            canvas.drawRoundRect(new RectF(bounds.height() - 2, (bitmap.getHeight() - (bounds.height() * 2)), bounds.height() + bounds.right + 2, bitmap.getHeight() - bounds.height() + 4), 4, 4, bgpaint);

            canvas.drawText(sLocalTime, bounds.height(), bitmap.getHeight() - bounds.height(), paint);
        }

        OutputStream outStream = new FileOutputStream(toFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

        if (toFile.length() > PIXEL_THRESHOLD) {
            // Each retry opens a new stream on the same file, which truncates it before the
            // lower-quality JPEG is written.
            outStream = new FileOutputStream(toFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, outStream);

            if (toFile.length() > PIXEL_THRESHOLD) {
                outStream = new FileOutputStream(toFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, outStream);
            }
        }

        outStream.close();
        bitmap.recycle();

        // The temporary file is deleted only after the final image has been written.
        if (!fromFile.delete()){
            throw new Exception(getResources().getString(R.string.delete_failed));
        }
    }

    /**
     * Skips null or empty paths. inSampleSize 4 decodes at a quarter of each side, so a 4000x3000
     * image becomes 1000x750; the size is stored as bytes divided by 1000, so 850000 bytes becomes
     * 850.
     */
    private void addImageThumbnailToAdapter(String path)
    {
        if ((path != null) && (path.length() > 0)) {

            ImageThumbnail temp;
            BitmapFactory.Options bfo = new BitmapFactory.Options();

            bfo.inSampleSize = 4;
            File imageFile = new File(path);
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), bfo);
            temp = new ImageThumbnail(imageFile.getName(), imageFile.getPath(), imageFile.length() / 1000, bitmap, false);
            _woImageAdapter.addItem(temp);

        }
    }

    /**
     * While it runs, the grid is hidden and the loading layout shown. An empty result string means
     * success, and any other value selects the error dialog in onPostExecute.
     */
    private class InitializeImageGalleryAsyncTask extends AsyncTask<Void, Void, String>{

            @Override
            protected void onPreExecute() {
                _gvImages.setVisibility(View.GONE);
                _layoutGalleryLoading.setVisibility(View.VISIBLE);
                _isInitializing = true;
            }

            @Override
            protected String doInBackground(Void... params) {

                String webServiceError = "";

                try {

                    // The literal error strings set here are the ones onPostExecute compares
                    // against, so both places must change together.
                    LoginWS login = new LoginWS(getActivity());
                    int errCode = login.SendWebServiceRequest().getErrCode();

                    if (errCode == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) {
                        webServiceError = "Invalid Login";
                    }
                    else if (errCode == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
                        webServiceError = "Invalid Certificate";
                    }
                    else {
                        // The adapter is replaced only when login succeeds; on a login or
                        // certificate error the earlier adapter, if any, stays.
                        _woImageAdapter = new WorkOrderImageAdapter(getActivity(), myParent.getWorkOrder(true));
                    }

                    Common.getSupportedPictureSizes();

                } catch (Exception e) {

                    Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                    // Any exception's text becomes the message shown to the user.
                    webServiceError = e.toString();
                }

                return webServiceError;
            }

            @Override
            protected void onPostExecute(String webServiceError) {

                _layoutGalleryLoading.setVisibility(View.GONE);
                _gvImages.setVisibility(View.VISIBLE);
                _isInitializing = false;

                if (webServiceError.equals("Invalid Login")){

                    Common.getInvalidLoginAlertDialog(getActivity()).show();

                } else if (webServiceError.equalsIgnoreCase("Invalid Certificate")) {
                    Common.getInvalidCertificateAlertDialog (getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            // Accepting the certificate runs the whole initialization again,
                            // including the login request.
                            new InitializeImageGalleryAsyncTask().execute();
                        }
                    }).show();

                } else if (!webServiceError.equals("")) {

                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), webServiceError).show();

                } else {

                    // The grid gets its adapter and click handler only on success; on any error it
                    // is made visible without them.
                    _gvImages.setAdapter(_woImageAdapter);

                    _gvImages.setOnItemClickListener(new GridView.OnItemClickListener(){
                                                         @Override
                                                         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                                             ImageThumbnail item = _woImageAdapter.getItem(position);

                                                             Intent wdActivity = new Intent(getActivity(), ImageActivity.class);
                                                             wdActivity.putExtra("WOCODE", mWOCode);
                                                             wdActivity.putExtra("WOTYPE", mWOType);
                                                             wdActivity.putExtra(FILE_PATH, item.getFilePath());
                                                             wdActivity.putExtra(FILE_NAME, item.getFileName());
                                                             wdActivity.putExtra(FILE_SIZE, item.getFileSize());
                                                             wdActivity.putExtra(FILE_SOURCE, "imageAdapter");
                                                             wdActivity.putExtra(POSITION, position);
                                                             // Deletion is offered only for images not yet
                                                             // synced.
                                                             wdActivity.putExtra(ALLOW_DELETE, !item.getIsSyncedToVoyager());

                                                             // The viewer's result comes back under DELETE_CODE,
                                                             // where the item is removed or updated.
                                                             startActivityForResult(wdActivity, DELETE_CODE);
                                                         }
                                                     }
                    );

                    if (_gvImages.getCount() > 0) {
                        _tvEmpty.setVisibility(View.GONE);
                    }
                    else
                    {
                        _tvEmpty.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Created in onActivityResult after annotation succeeds. onPreExecute shows a modal dialog
         * and reads a location, doInBackground moves the file, and onPostExecute adds the
         * thumbnail and refreshes the gallery.
         */
        private class GetGPSLocationAndSaveAsyncTask extends AsyncTask<Void, Void, String>{

            private LocationManager mLocationManager;
            private int mRequestCode;
            private Intent mIntent;
            /**
             * The dialog is built when the task is constructed, so it is tied to the activity that
             * exists at that time.
             */
            private final ProgressDialog _pd = new ProgressDialog(getActivity());

            public GetGPSLocationAndSaveAsyncTask(int requestCode, Intent intent)
            {
                mRequestCode = requestCode;
                mIntent = intent;
            }

            @Override
            protected void onPreExecute() {

                _pd.setMessage(getResources().getString(R.string.saving));
                _pd.setCancelable(false);
                _pd.show();

                // The location is read on the UI thread before the background work starts.
                // getBestProvider is asked for enabled providers only and may return null, in
                // which case mLocation keeps its previous value.
                if (Common.hasLocationPermission(getActivity())){
                    mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    String provider = mLocationManager.getBestProvider(criteria, true);
                    if (provider != null) {
                        mLocation = mLocationManager.getLastKnownLocation(provider);
                    }

                }
            }

            @Override
            protected String doInBackground(Void ... params) {

                try {

                    if (ANNOTATION_REQUEST_FROM_CAMERA == mRequestCode) {
                        moveImageFromExternal(mTempStoredImage, mAppImage, true);
                    } else {
                        // Imported images get no timestamp watermark
                        moveImageFromExternal(mTempStoredImage, mAppImage, false);
                    }

                    // Null signals success; otherwise the exception text is returned, and
                    // onPostExecute then skips the thumbnail.
                    return null;

                } catch (Exception e){

                    Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                    return e.toString();
                }
            }

            @Override 
            protected void onPostExecute(String exceptionMessage){
                try {

                    if (exceptionMessage == null) {
                        // The thumbnail is added only when the move succeeded. The finally block
                        // always refreshes the adapter, the empty label and the tab count, and
                        // dismisses the dialog, even after a failure.
                        addImageThumbnailToAdapter(mAppImage.getPath());
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                }
                finally {
                    _woImageAdapter.notifyDataSetChanged();

                    if (_gvImages.getCount() > 0) {
                        _tvEmpty.setVisibility(View.GONE);
                    }
                    else
                    {
                        _tvEmpty.setVisibility(View.VISIBLE);
                    }

                    myParent.updateImageTabCount(_woImageAdapter.getCount());

                    if(_pd.isShowing()) {
                        _pd.dismiss();
                    }
                }
            }
        }
    }
