/*
 * Plays one audio clip, either from a file path passed in the intent or from a call center
 * recording looked up by CallLogId. For a recording, the call's bytes are written to a temporary
 * .m4a file in the app's files directory so that MediaPlayer can read them through a file
 * descriptor. onResume builds or resets the player, prepares it synchronously and fills in the
 * name, size and duration labels. onPrepared then attaches a MediaController, which drives
 * playback through this activity's MediaPlayerControl methods that forward to the player. onStop
 * releases the player and deletes the temporary file, so a later resume rebuilds both.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.workorder.CallCenterCall;
import evremex.Android.WorkOrder.utility.Common;

public class MediaDialog extends Activity implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
    /**
     * Name, path and size come from intent extras and are used only when no CallLogId is given.
     */
    private String audioName;
    private String audioPath;
    private long audioSize;
    private MediaPlayer voicePlayer;
    private MediaController voiceController;
    private Handler handler = new Handler();
    /**
     * Set by onError; forces the next onResume to build a new player instead of resetting the
     * failed one.
     */
    private boolean hasError;
    private boolean hasInfo;
    private String msgError;
    private String msgInfo;

    private CallCenterCall mCall;
    private long mCallLogId;
    /**
     * Holds the recording's temporary file while it is on disk; onStop deletes the file and sets
     * this back to null.
     */
    private File mTempFile = null;

    @Override
     public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileOutputStream fos = null;
        try
        {
            setTitle(getResources().getString(R.string.playback));
    		Bundle extras = getIntent().getExtras(); 
    		audioPath = extras.getString("filepath");
    		audioName = extras.getString("name");
    		audioSize = extras.getLong("size");
    		mCallLogId = extras.getLong("CallLogId", 0);
    		
    		// CallLogId defaults to 0, so any value of 0 or below selects playback from audioPath.
    		if (mCallLogId > 0)
    		{
    		    mCall = CallCenterCall.getCallCenterCall(this, mCallLogId);
                        // write the call recording to a temporary file so it can be played
                        mTempFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + mCall.getCallLogId() + "_" + mCall.getLoginDate() + ".m4a");                       
                        mTempFile.createNewFile();
                     
                        fos = new FileOutputStream(mTempFile);
                        byte[] bufferAsset = new byte[2048];
                        ByteArrayInputStream in = new ByteArrayInputStream(mCall.getCallData(this));
                        // Copies in 2048-byte chunks until read returns -1 at the end of the
                        // array; a 5000-byte recording is written as 2048, 2048 and 904 bytes.
                        while ( true )
                        {
                            int readBytes = in.read(bufferAsset, 0, 2048);
                            if ( readBytes > 0 )
                                fos.write(bufferAsset, 0, readBytes);
                            else
                                break;
                        }
            }           
        
    		setContentView(R.layout.player);
        }catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    		finally
        	{
            	try
            	{               	
                	if (fos != null)
                		fos.close();                  	              	
            	}
            	catch (Exception ex2)
            	{
            		ex2.printStackTrace();
            	}            	
        	}    		
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {

		  // A new player is built on the first resume, after onStop has released the previous
		  // one, or after onError has set hasError. Otherwise the existing player is reset and
		  // given its source again.
		  if ((voicePlayer == null) || hasError) {
			voicePlayer = new MediaPlayer();
			voicePlayer.setOnPreparedListener(this);
			voicePlayer.setOnErrorListener(this);
			voiceController = new MediaController(this);

            if (mCallLogId > 0)
            {
                // recreate the temporary file if onStop removed it
                if (mTempFile == null)
                {
                    mTempFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + mCall.getCallLogId() + "_" + mCall.getLoginDate() + ".m4a");
                    fos = new FileOutputStream(mTempFile);
                    // The rebuilt file reuses mCall loaded in onCreate and writes all of its bytes
                    // in one call.
                    fos.write(mCall.getCallData(this));
                    fos.close();
                }
                if (!mTempFile.exists())
                    throw new Exception("Audio File does not exist");
                fis = new FileInputStream(mTempFile);
            }
            else
            {
                File file = new File(audioPath);
                if (file.exists()) {
                    fis = new FileInputStream(file);
                } else {
                    throw new Exception(getResources().getString(R.string.missing_file));
                }
            }

        	voicePlayer.setDataSource(fis.getFD());
			voicePlayer.prepare();

            if (mCallLogId <= 0) {
                TextView tFilename = (TextView) findViewById(R.id.filename);
                tFilename.setText(audioName);
                // Shows audioSize divided by 1000 with two decimals, so 12345 becomes "12.35";
                // Locale.US keeps the dot as the decimal separator.
                double duration = audioSize / 1000.0;
                String sSize = String.format(Locale.US, "%.2f", duration);
                TextView tSize = (TextView) findViewById(R.id.size);
                tSize.setText(String.format(
                        getResources().getString(R.string.media_size), sSize));
            }
			TextView tDuration = (TextView) findViewById(R.id.duration);
			// Splits the millisecond duration into minutes and seconds: 125000 ms gives
			// 125000/60000 = 2 and 125000%60000/1000 = 5, shown as "Duration: 2:05".
			String sDuration = String.format(Locale.US, "Duration: " + "%d:%02d",
                    voicePlayer.
                    getDuration() / 60000, voicePlayer.getDuration() % 60000 / 1000);
			tDuration.setText(sDuration);
			      // Clearing the flags after a successful build lets the next resume take the
			      // reset branch and reuse this player.
			      hasError = false;
			      hasInfo = false; 
		  } else {
			// reset returns the player to its idle state, where setDataSource is allowed again;
			// prepare must follow before the controller can play.
			voicePlayer.reset();

			// onStop also releases the player, so a resume after onStop takes the branch above,
			// which recreates the temp file. Here the temp file is still in place.
			if (mCallLogId > 0)
            {
                if (!mTempFile.exists())
                    throw new Exception("Audio File does not exist");
                fis = new FileInputStream(mTempFile);
            }
            else
            {
                File file = new File(audioPath);
                if (file.exists()) {
                    fis = new FileInputStream(file);
                } else {
                    throw new Exception(getResources().getString(R.string.missing_file));
                }
            }

        	voicePlayer.setDataSource(fis.getFD());
			voicePlayer.prepare();
		  }
		} catch (Exception ex) {
		  Common.getSimpleAlertDialog(this,
					     getResources().getString(R.string.error), ex.getMessage()).show();
		} finally {
          try {
                if (fis != null)
                    fis.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
			try{
				if (fos != null) {
					fos.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	  }
 
    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    /**
     * Any touch shows the controller again for its default timeout; returning false leaves the
     * event unconsumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        voiceController.show();
        return false;
    }

    /**
     * The player is stopped if playing and released here. An existing temp file is deleted, so a
     * recording does not remain on disk after the screen is left.
     */
    @Override
    protected void onStop() {
        // stop is called only while playing; release frees the player's resources, and nulling it
        // makes onResume create a new one.
        if (voicePlayer != null) {
            if (voicePlayer.isPlaying()) {
                voicePlayer.stop();
            }
            voicePlayer.release();
            voicePlayer = null;
        }
        if(mTempFile != null)
        {
            if(mTempFile.exists())
            {
                mTempFile.delete();
                mTempFile = null;
            }
        }
        voiceController.hide();
        super.onStop();
    }

    @Override
    public int getBufferPercentage() {

	// Reports the playback position as a whole percentage of the duration: 30000 ms into a 120000
	// ms clip gives 3000000/120000 = 25.
	int current_position = voicePlayer.getCurrentPosition();    
	int duration = voicePlayer.getDuration();
	double int_per = current_position*100/duration;

	return (int) int_per;
    }

    public int getCurrentPosition() {
	return voicePlayer.getCurrentPosition();
    }

    public int getDuration() {
	return voicePlayer.getDuration();
    }

    public boolean isPlaying() {
	return voicePlayer.isPlaying();
    }

    public void pause() {
	voicePlayer.pause();
    }

    public void seekTo(int pos) {
	voicePlayer.seekTo(pos);
    }

    public void start() {
	voicePlayer.start();
    }

    @Override
    public boolean canPause() {
	return true;
    }

    @Override
    public boolean canSeekBackward() {
	return true;
    }

    @Override
    public boolean canSeekForward() {
	return true;
    }

    /**
     * Binds the controller to this activity, not to the MediaPlayer, so every control action
     * passes through the forwarding methods above.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

	voiceController.setMediaPlayer(this);
        voiceController.setAnchorView(findViewById(R.id.main_audio_view));

        // Posting moves the show to a later pass of the main thread's message queue, after the
        // current callback returns; show(0) keeps the controller visible until hide is called.
        handler.post(new Runnable() {
            @Override
		public void run() {
                voiceController.setEnabled(true);
		voiceController.show(0);
            }
        });

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        hasInfo = true;
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as not handled; the flag makes the next onResume
        // replace the player.
        hasError = true;
        return false;
    }

    @Override
    public int getAudioSessionId() {
	// Returns 0 instead of the player's audio session id.
	return 0;
    }
}
