/*
 * Loads the photo named by the "imagePath" extra, shows it scaled to the screen, and lets the user
 * draw freehand strokes or place draggable text labels on it, then writes the combined layout back
 * over the same file. Strokes are drawn straight into a mutable working bitmap through a Canvas.
 * An unannotated bitmap is kept so that undo can rebuild the working one by replaying the
 * remaining paths from the operations stack, using the colors stored in colorsMap. Text labels are
 * separate views added to the frame layout and pushed on the same stack, so undo removes them
 * instead. Saving and the back button both end in setResultAndExitActivity, which recycles the
 * bitmaps and returns a FileProvider URI with RESULT_OK or RESULT_CANCELED depending on
 * deletePhoto.
 */
package evremex.Android.WorkOrder.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.fragment.ColorPickerDialogFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;

/**
 * An activity that annotates the selected photo and allows to save the photo along with annotations.
 *
 */
public class ImageAnnotationActivity extends FragmentActivity implements View.OnTouchListener{

    /**
     * Draws into imageBitmap, so it has to be rebuilt whenever imageBitmap is replaced, as undo
     * does.
     */
    private Canvas canvas;
    /**
     * imageBitmap is the working bitmap that strokes go into and the ImageView shows; backupBitmap
     * is the scaled image without strokes, from which undo re-creates imageBitmap.
     */
    private Bitmap imageBitmap,backupBitmap;
    private Paint mDrawPaint;
    /**
     * The stroke being drawn: a new Path on each ACTION_DOWN, recorded for undo on ACTION_UP.
     */
    private Path mPath;
    /**
     * Current color for new strokes and new text labels; strokes that are already finished keep
     * their own color through colorsMap.
     */
    private int mColorCode;
    private boolean mBrush;
    private String imagePath;
    private ImageButton mBrushBtn;
    private ImageView imageView;

    /**
     * Dialog that asks for label text and passes non-empty input to the hosting activity's
     * textEditorDialogPositiveClick.
     */
    public static class TextEditorDialog extends DialogFragment {

        private EditText mImageText = null;

        public static TextEditorDialog newInstance() {
            TextEditorDialog frag = new TextEditorDialog();
            Bundle args = new Bundle();
            // The argument is always an empty string and onCreateDialog never reads it, so the
            // input box always starts blank.
            args.putString("EXTRA_INPUT_TEXT", "");
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.add_text);
            mImageText = new EditText(getActivity());
            mImageText.setMaxLines(3);
            mImageText.setGravity(Gravity.TOP);
            ScrollView sv=new ScrollView(getActivity());
            sv.addView(mImageText);
            builder.setView(sv);

            builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!TextUtils.isEmpty(getImageText())) {
                        // The host must be ImageAnnotationActivity, because getActivity() is cast
                        // to it here.
                        ImageAnnotationActivity callingActivity = (ImageAnnotationActivity) getActivity();
                        callingActivity.textEditorDialogPositiveClick(getImageText());
                    }
                }
            }).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //nothing to do
                }
            });
            return builder.create();
        }

        private String getImageText() {
            return mImageText.getText().toString();
        }
    }

    /**
     * Holds the color of each finished stroke, because all strokes share mDrawPaint and its color
     * changes; drawPaths reads it back when replaying. An entry is put at ACTION_UP just before
     * the path is pushed.
     */
    private Map<Path, Integer> colorsMap = new HashMap<Path, Integer>();
    /**
     * The brush handler and the label drag handler both use these, and each ACTION_DOWN overwrites
     * them.
     */
    private float startX;
    private float startY;
    private FrameLayout imageLayoutView;
    private View mColorPreview,textRootView;
    /**
     * Pointer id saved by the label handler on ACTION_DOWN; on ACTION_MOVE, findPointerIndex gives
     * -1 if that pointer is gone, and the move is then ignored.
     */
    private int mActivePointerId;
    /**
     * Chooses the result code: true gives RESULT_CANCELED (back press or failed save), false gives
     * RESULT_OK.
     */
    private boolean deletePhoto;


    /** This stack stores the operations performed **/
    private Stack<Object> operations = new Stack<Object>();
    /**
     * Only used to build the content URI returned to the caller.
     */
    private File imageFile;
    private static final String LOG_TAG = "ImageAnnotationActivity";
    //Broadcast receiver registered while the activity is started
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver =
            new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_annotation);
        try{
            // All setup needs the imagePath extra; without extras the layout is shown with no
            // image and no button handlers.
            if(getIntent().getExtras() != null){
                mBrushBtn = findViewById(R.id.btnBrush);
                ImageButton mTextBtn = findViewById(R.id.btnText);
                ImageButton mColorBtn =  findViewById(R.id.btnColor);
                ImageButton mUndoBtn = findViewById(R.id.btnUndo);
                imageView = findViewById(R.id.ivSelectedImage);
                imageLayoutView = findViewById(R.id.imagelayout);
                mColorPreview = findViewById(R.id.vColorDisplay);
                imagePath = getIntent().getExtras().getString("imagePath");
                imageFile = new File(imagePath);
                // imageView has to be assigned before this call, since getResizedBitmap sets its
                // layout size.
                backupBitmap = getResizedBitmap(imagePath);
                // The working bitmap is built from backupBitmap with the same call that undo uses
                // to rebuild it.
                imageBitmap = Bitmap.createBitmap(backupBitmap);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(imageBitmap);
                imageView.setOnTouchListener(this);

                mColorCode = getResources().getColor(R.color.black);
                mColorPreview.setBackgroundColor(mColorCode);
                deletePhoto = false;
                // The brush starts off, so touches on the image draw nothing until the brush
                // button is pressed; mBrushBtn must already be assigned.
                enableBrush(false);

                mDrawPaint = new Paint();
                // A 3-pixel stroke width with the STROKE style, so paths are drawn as lines and
                // not filled shapes.
                mDrawPaint.setStrokeWidth(3);
                mDrawPaint.setStyle(Paint.Style.STROKE);
                mDrawPaint.setColor(mColorCode);
                canvas = new Canvas(imageBitmap);
                mPath = new Path();

                mBrushBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enableBrush(!mBrush);
                    }
                });

                mColorBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // The picker opens on the current color; the callback updates the preview,
                        // the stored color and the shared paint, so only later strokes and labels
                        // use the new color.
                        ColorPickerDialogFragment colorPickerDialog = ColorPickerDialogFragment.newInstance(mColorCode);
                        colorPickerDialog.setOnColorSelectedListener(new ColorPickerDialogFragment.OnColorSelected() {

                            @Override
                            public void colorSelected(int color) {
                                mColorCode = color;
                                mColorPreview.setBackgroundColor(mColorCode);
                                mDrawPaint.setColor(mColorCode);
                            }
                        });
                        colorPickerDialog.show(ft, "ColorPickerDialogFragment");
                    }
                });

                mTextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTextEditorDialog();
                    }
                });

                mUndoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pixels already drawn can't be taken back one stroke at a time, so
                        // undoing a stroke recycles the working bitmap, builds a new one from
                        // backupBitmap, binds a new canvas to it and replays the paths still on
                        // the stack. Any other entry is a text label view, which is simply removed
                        // from the layout.
                        if(!operations.empty()){
                            Object ob =	operations.pop();
                            if(ob instanceof Path){
                                imageBitmap.recycle();
                                imageBitmap = Bitmap.createBitmap(backupBitmap);
                                imageView.setImageBitmap(imageBitmap);
                                canvas = new Canvas(imageBitmap);
                                drawPaths();
                            }else{
                                imageLayoutView.removeView((View) ob);
                            }
                        }
                    }
                });
            }
        }catch(Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(ImageAnnotationActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver only gets broadcasts while the activity is started; onStop unregisters it,
        // which keeps the two calls paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    /**
     * Rotates the image according to its EXIF orientation and scales it to fit the screen.
     * @param path path of the image file
     * @return resized bitmap
     */
    Bitmap getResizedBitmap(String path) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Asks for a mutable bitmap from decoding.
        opt.inMutable=true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opt);

        // Stays 0, meaning no rotation, when the EXIF data can't be read or has no orientation
        // tag.
        int orientation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int rotateImage = 0;
        // 6, 3 and 8 are the EXIF orientation values for 90, 180 and 270 degree rotation; every
        // other value, mirrored ones included, leaves the image unrotated.
        if (orientation == 6) {
            rotateImage = 90;
        } else if (orientation == 3) {
            rotateImage = 180;
        } else if (orientation == 8) {
            rotateImage = 270;
        }
        if (rotateImage > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateImage);
            // Makes a rotated, filtered copy and recycles the decoded bitmap, so only the copy is
            // used from here on.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = rotatedBitmap;
        }

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        // Locks the screen orientation to the shape of the image; a square image leaves the
        // orientation unchanged.
        if(height > width) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (height < width) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        float statusHeight = 0;
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0){
            statusHeight = getResources().getDimensionPixelSize(statusBarHeightId);
        }

        int actionBarHeight = 0;
        TypedArray tv = this.getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        actionBarHeight = (int) tv.getDimension(0, 0);
        tv.recycle();

        // The usable height leaves out the action bar and the status bar, taken from the theme and
        // the system dimension, each 0 if not found.
        float screenHeight = getWindowManager().getDefaultDisplay().getHeight() - (actionBarHeight + statusHeight);
        float screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // heightRatio is the scale that fits the width and widthRatio the one that fits the
        // height.
        float heightRatio = screenWidth/width;
        float widthRatio = screenHeight/height;

        // The smaller scale is used only when the image is too big; for example, a 4000x3000 image
        // on a 1080-wide screen with 1680 usable height gives 0.27 and 0.56, and 0.27 yields
        // 1080x810. An image that already fits keeps ratio 1 and is never enlarged.
        float ratio = (height > screenHeight || width > screenWidth) ? (widthRatio > heightRatio ? heightRatio : widthRatio) : 1f;
        int newWidth = (int)(width * ratio);
        int newHeight = (int)(height * ratio);

        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        // The ImageView is sized to the scaled bitmap.
        imageView.getLayoutParams().width = newWidth;
        imageView.getLayoutParams().height = newHeight;
        imageView.requestLayout();
        return newBitmap;
    }

    private void enableBrush(Boolean isBrushEnabled) {
        if (isBrushEnabled) {
            mBrush = true;
            mBrushBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_brush_selected));
        } else {
            mBrush = false;
            mBrushBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_brush));
        }
    }

    /**
     * The Stack is iterated oldest first, so strokes are replayed in the order they were drawn,
     * each in its recorded color. Text views on the stack are skipped. The paint is set back to
     * mColorCode afterwards so the next stroke uses the current color.
     */
    private void drawPaths(){
        for (Object object : operations) {
            if(object instanceof Path){
                Path path = (Path)object;
                mDrawPaint.setColor(colorsMap.get(path));
                canvas.drawPath(path, mDrawPaint);
            }
        }
        imageView.setImageBitmap(imageBitmap);
        mDrawPaint.setColor(mColorCode);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // With the brush off, touches are ignored but still consumed. Returning true for
        // ACTION_DOWN is what makes the view receive the MOVE and UP events that follow.
        if(mBrush){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    mPath = new Path();
                    mPath.moveTo(startX, startY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    mPath.lineTo(x,y);
                    // The whole path so far is drawn again on each move, on top of what is already
                    // in the bitmap.
                    canvas.drawPath(mPath, mDrawPaint);
                    view.setImageBitmap(imageBitmap);
                    break;

                case MotionEvent.ACTION_UP:
                    // The stroke is only recorded for undo when the finger lifts.
                    colorsMap.put(mPath,mColorCode);
                    operations.push(mPath);
                    break;
            }
        }
        return true;
    }

    private void showTextEditorDialog(){
        // Any dialog already shown with the same tag is removed in a committed transaction before
        // a new one is shown.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("textEditorDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();
        DialogFragment newFragment = TextEditorDialog.newInstance();
        newFragment.show(getSupportFragmentManager(), "textEditorDialog");
    }

    /**
     * Adds a draggable label in the current color; the brush is turned off so that touches go to
     * dragging, not drawing.
     */
    private void textEditorDialogPositiveClick(String inputText){
        if (!inputText.equals("")){
            enableBrush(false);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new view is inflated for each label; the field only keeps the latest one.
            textRootView = inflater.inflate(R.layout.text_editor_fragment, null);
            TextView mLabel =  textRootView.findViewById(R.id.inputText);
            mLabel.setText(inputText);
            mLabel.setTextColor(mColorCode);
            // The label can't grow larger than the image view.
            mLabel.setMaxWidth(imageView.getWidth());
            mLabel.setMaxHeight(imageView.getHeight());

            LinearLayout.LayoutParams layoutParams=new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            textRootView.setLayoutParams(layoutParams);
            // Inserted as child 1 of the frame layout, so it is drawn above child 0 and below any
            // later children.
            imageLayoutView.addView(textRootView, 1, layoutParams);
            textRootView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    switch (action) {

                        case MotionEvent.ACTION_DOWN: {
                            startX = event.getX();
                            startY = event.getY();
                            mActivePointerId = event.getPointerId(0);
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            final int pointerIndex = event.findPointerIndex(mActivePointerId);
                            if (pointerIndex != -1) {
                                final float newRawX = event.getX(pointerIndex);
                                final float newRawY = event.getY(pointerIndex);

                                // The deltas are in the label's own coordinates. Since the label
                                // moves with the finger, the finger stays near the point where it
                                // went down: moving 10 px right adds 10 to translationX, and the
                                // next event reports x close to startX again. mapVectors converts
                                // the delta through the view's matrix into parent coordinates.
                                final float dx = newRawX - startX;
                                final float dy = newRawY - startY;

                                float[] mappedPoints = new float[]{dx, dy};
                                v.getMatrix().mapVectors(mappedPoints);
                                v.setTranslationX(v.getTranslationX() + mappedPoints[0]);
                                v.setTranslationY(v.getTranslationY() + mappedPoints[1]);
                            }
                            break;
                        }
                    }
                    return true;
                }
            });
            // Pushed so that undo removes the label.
            operations.add(textRootView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel: the caller gets RESULT_CANCELED together with the file URI.
        deletePhoto = true;
        setResultAndExitActivity();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is acted on, but every item is reported as handled.
        if(item.getItemId() == R.id.save){
            saveImage();
        }
        return true;
    }

    private void saveImage() {
        if (imageBitmap == null) {
            return;
        }
        // The annotation buttons are hidden first; the activity exits after this method whether
        // saving worked or not.
        findViewById(R.id.annotationButtons).setVisibility(View.GONE);
        FileOutputStream stream = null;
        try {

            // Takes a snapshot of the frame layout from its drawing cache; a null snapshot goes to
            // the catch path, which marks the result as cancelled.
            imageLayoutView.setDrawingCacheEnabled(true);
            Bitmap capture = imageLayoutView.getDrawingCache();
            if (capture == null) {
                throw new IOException("Layout capture unavailable");
            }
            stream = new FileOutputStream(imagePath);
            // The capture covers the layout, including the text labels, and overwrites the
            // original file at full JPEG quality. A failed capture or write is logged, and the
            // activity then exits with RESULT_CANCELED.
            if (!capture.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                throw new IOException("JPEG write failed");
            }

        } catch (Exception e) {
            e.printStackTrace();
            deletePhoto = true;
        } finally {
            if(stream !=  null ) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure to close the stream also counts as a failed save.
                    deletePhoto = true;
                }
            }
        }
        setResultAndExitActivity();
    }

    private void setResultAndExitActivity() {
        if (imageBitmap != null){
            // The ImageView lets go of the bitmap before it is recycled, so it won't draw a
            // recycled bitmap.
            imageView.setImageBitmap(null);
            imageBitmap.recycle();
            imageBitmap = null;
        }

        if (backupBitmap != null){
            backupBitmap.recycle();
            backupBitmap = null;
        }

        Intent data = new Intent();
        // Builds a content URI for the file with the package name plus ".fileprovider" as
        // authority; it is returned with either result code.
        Uri uri = FileProvider.getUriForFile(ImageAnnotationActivity.this,
                getApplicationContext().getPackageName() + ".fileprovider",
                imageFile);
        data.putExtra("imagePath",uri);

        if(deletePhoto){
          setResult(RESULT_CANCELED, data);
        }else {
          setResult(RESULT_OK, data);
        }
        finish();
        // The slide transition is set right after finish so it runs on the way out.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
