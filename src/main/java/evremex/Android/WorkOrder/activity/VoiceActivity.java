/*
 * Records voice clips for the current work order into its "NotSynced" voice folder, plays back the
 * latest clip and shows a running elapsed time. Three buttons drive a small state machine kept in
 * mediaState. Record creates a VoiceRecorder and starts the timer task. Play opens the last
 * recorded file in a MediaPlayer. Stop ends whichever is active and re-enables Record and Play. A
 * background AsyncTask publishes elapsed milliseconds every half second, and the UI thread formats
 * them as m:ss.
 */
package evremex.Android.WorkOrder.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Date;
import java.util.Locale;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.VoiceRecorder;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class VoiceActivity extends BaseActivity {

    /**
     * Values for mediaState: Stop checks it to choose between stopping the player and stopping the
     * recorder, and with STOPPED it only resets the timer and buttons.
     */
    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int RECORDING = 2;

    private final String VOICE_EXTENSION = ".aac";

    private VoiceRecorder _recorder;
    private TextView timeLabel;
    private TextView recLabel;
    /**
     * Zero means no timer task is running. Record and Play start a new TimeCounterTask only when
     * it is zero, and Stop and playback completion set it back to zero. The shown time is measured
     * by TimeCounter, not from this value.
     */
    private long mStartTime = 0;
    private int mediaState = STOPPED;
    /**
     * Holds only a file name, not a path, of the clip last started by Record; Play joins it to the
     * NotSynced folder. It is empty until the first recording, so Play starts disabled.
     */
    private String currentFileName = "";
    AlertDialog ad;
    ImageView mStateLED;
    ImageButton mPlayButton;
    ImageButton mRecordButton;
    ImageButton mStopButton;

    private MediaPlayer voicePlayer;
    private TimeCounterTask tct;
    /**
     * Handles sync progress broadcasts while the activity is resumed. An "IsSyncing" extra equal
     * to "Yes" shows the title bar progress bar and any other value hides it. A true
     * IsInvalidLogin opens the invalid-login dialog. Intents without extras are ignored.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (intent.getAction().equals(
                        "evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
                    Object IsSyncing = bundle.get("IsSyncing");
                    if (IsSyncing.equals("Yes")) {
                        ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar))
                                .showProgressBar();
                    } else {
                        ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar))
                                .hideProgressBar();
                    }

                    if (bundle.getBoolean("IsInvalidLogin")) {
                        Common.getInvalidLoginAlertDialog(
                                VoiceActivity.this).show();
                    }
                }
            }
        }
    };
    /**
     * Set in onResume and cleared in onPause, so _receiver is unregistered only when it was
     * actually registered.
     */
    private boolean mIsRegistered;

    // for push
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver;
    /**
     * Builds the push receiver with this activity as soon as the object exists, so onStart can
     * register it.
     */
    public VoiceActivity() {
        super();
        mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
    }

    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.voice_rec);

		if (isReinitGlobal) {
			finish();
		}
		try {
			// From API 11 on, the custom title bar is hidden and the work-order number goes into
			// the activity title; older versions show it in the widget instead.
			if (Build.VERSION.SDK_INT >= 11) {
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
				setTitle(getResources().getString(R.string.wo_num, mWOCode));
			} else {
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar))
						.setTitle(getResources().getString(R.string.wo_num,
								mWOCode));
			}
			
			timeLabel = (TextView) findViewById(R.id.tvTime);
			mStateLED = (ImageView) findViewById(R.id.stateLED);
			mStateLED.setVisibility(ImageView.INVISIBLE);
			recLabel = (TextView) findViewById(R.id.recordingState);

			mRecordButton = (ImageButton) findViewById(R.id.recordButton);
			mRecordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While recording only Stop is enabled, so Stop is the one way to end the
					// clip.
					mPlayButton.setFocusable(false);
					mPlayButton.setEnabled(false);
					mRecordButton.setFocusable(false);
					mRecordButton.setEnabled(false);
					mStopButton.setFocusable(true);
					mStopButton.setEnabled(true);
					recLabel.setText(getString(R.string.recording));
					mStateLED.setVisibility(ImageView.VISIBLE);
					mStateLED.setImageResource(R.drawable.recording_led);
					try {
						mediaState = RECORDING;
						String dirPath = Global.VoiceFolderPath(mWOCode,
								"NotSynced");
						File file = new File(dirPath);
						if (!file.exists()) {
							if (!file.mkdirs()) {
								String strMessage = getResources().getString(
										R.string.folder_create_failed);
								throw (new Exception(strMessage));
							}
						}

						// The timer task starts only when none is running, which is signalled by
						// mStartTime being zero.
						if (mStartTime == 0) {
							mStartTime = System.currentTimeMillis();
							tct = new TimeCounterTask();
							tct.execute();
						}
						// getVoiceFilename returns an unused name in the same folder; the recorder
						// receives the folder and the name separately.
						currentFileName = getVoiceFilename();
						String path = Global.VoiceFolderPath(mWOCode,
								"NotSynced");
						_recorder = new VoiceRecorder(path,
								currentFileName);
						_recorder.start();
					} catch (Exception e) {
						Common.getSimpleAlertDialog(VoiceActivity.this,
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});

			mPlayButton = (ImageButton) findViewById(R.id.playButton);
			mPlayButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A new player is created on each press; it is released on completion, on
					// Stop, or in the catch below.
					voicePlayer = new MediaPlayer();
					try {
						mediaState = PLAYING;
						String fileName = Global.VoiceFolderPath(mWOCode,
								"NotSynced")
								+ File.separator + currentFileName;
						File file = new File(fileName);
						// The file is opened read-only and passed as a descriptor. The finally
						// block closes the descriptor whether or not setDataSource throws.
						ParcelFileDescriptor pfd = ParcelFileDescriptor
								.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
						FileDescriptor fd = pfd.getFileDescriptor();
						try {
							voicePlayer.setDataSource(fd);
						} finally {
							pfd.close();
						}
						voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							// When the clip ends by itself, the player is stopped and released,
							// the buttons go back to idle, the timer is cancelled and the label is
							// reset to 0:00.
							public void onCompletion(MediaPlayer mp) {
								mp.stop();
								mp.release();
								mPlayButton.setFocusable(true);
								mPlayButton.setEnabled(true);
								mRecordButton.setFocusable(true);
								mRecordButton.setEnabled(true);
								mStopButton.setFocusable(false);
								mStopButton.setEnabled(false);
								mStateLED.setImageResource(R.drawable.idle_led);
								mStateLED.setVisibility(ImageView.VISIBLE);
								recLabel.setText(getString(R.string.press));
								tct.cancel(true);
								mStartTime = 0;
								timeLabel.setText(String.format(Locale.US,
										"%d:%02d", 0, 0));
							}
						});
						
						voicePlayer.setVolume(1.0f,1.0f);
						// prepare() runs synchronously, so the timer starts only once the file is
						// ready, just before start().
						voicePlayer.prepare();
						if (mStartTime == 0) {
							mStartTime = System.currentTimeMillis();
							tct = new TimeCounterTask();
							tct.execute();
						}
						voicePlayer.start();
						mPlayButton.setFocusable(false);
						mPlayButton.setEnabled(false);
						mRecordButton.setFocusable(false);
						mRecordButton.setEnabled(false);
						mStopButton.setFocusable(true);
						mStopButton.setEnabled(true);
						mStateLED.setImageResource(R.drawable.idle_led);
						mStateLED.setVisibility(ImageView.VISIBLE);
						recLabel.setText(getString(R.string.playing));
					} catch (Exception e1) {
						voicePlayer.release();
						voicePlayer = null;
						mediaState = STOPPED;
						Common.getSimpleAlertDialog(VoiceActivity.this,
								getResources().getString(R.string.error),
								e1.getMessage()).show();
					}
				}
			});

			mStopButton = (ImageButton) findViewById(R.id.stopButton);
			mStopButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						// The timer is cancelled first so no late progress update can overwrite
						// the 0:00 written next.
						tct.cancel(true);
						mStartTime = 0;
						timeLabel.setText(String.format(Locale.US, "%d:%02d", 0, 0));
						if (mediaState == PLAYING) {
							mStateLED.setImageResource(R.drawable.idle_led);
							mStateLED.setVisibility(ImageView.VISIBLE);
							recLabel.setText(getString(R.string.press));
							mediaState = STOPPED;
							voicePlayer.stop();
							voicePlayer.release();
							voicePlayer = null;
						}
						else if (mediaState == RECORDING) {
							// checkForIssues runs after stop(). If it throws, the catch below
							// shows its message and _recorder is not cleared.
							_recorder.stop();
							Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.voice_saved),
									Toast.LENGTH_SHORT).show();
							mStateLED.setImageResource(R.drawable.idle_led);
							mStateLED.setVisibility(ImageView.VISIBLE);
							recLabel.setText(getString(R.string.press));
							_recorder.checkForIssues();
							_recorder = null;
						}
					} catch (Exception e) {
						Common.getSimpleAlertDialog(VoiceActivity.this,
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
					// These lines run whether or not the steps above threw, so Stop always returns
					// the screen to the idle layout.
					mPlayButton.setFocusable(true);
					mPlayButton.setEnabled(true);
					mRecordButton.setFocusable(true);
					mRecordButton.setEnabled(true);
					mStopButton.setFocusable(false);
					mStopButton.setEnabled(false);
				}
			});
			
			// At start only Record is usable, because there is nothing yet to play or stop.
			mPlayButton.setFocusable(false);
			mPlayButton.setEnabled(false);
			mStopButton.setFocusable(false);
			mStopButton.setEnabled(false);
		} catch (Exception e) {
			Common.getSimpleAlertDialog(this,
					getResources().getString(R.string.error), e.getMessage())
					.show();
		}
 	}

    @Override
    protected void onStart() {
        super.onStart();
        // The push receiver is registered on the local broadcast manager only while the activity
        // is started; onStop removes it before calling super.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver ,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
			// Registration here is paired with the unregister in onPause.
			registerReceiver(_receiver, intentFilter);
			mIsRegistered = true;

			// The progress bar is set from Global.isSyncing at once, because broadcasts sent while
			// the activity was paused were not received.
			if (Global.isSyncing) {
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar))
						.showProgressBar();
			} else {
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar))
						.hideProgressBar();
			}
		} catch (Exception e) {
			Common.getSimpleAlertDialog(this,
					getResources().getString(R.string.error), e.getMessage())
					.show();
		}
	}

	 @Override
	 protected void onPause() {
		 if (mIsRegistered) {
			 unregisterReceiver(_receiver);
			 mIsRegistered = false;
		}
	    super.onPause();
	 }
	
	@Override
	public void onBackPressed() {
		// Leaving the screen cancels the timer, releases any player and stops any recording still
		// running, so a clip in progress is kept.
		if (tct != null) {
			tct.cancel(true);
		}
		if (voicePlayer != null) {
			voicePlayer.release();
			voicePlayer = null;
		}
		if (_recorder != null) {
			try {
				_recorder.stop();
				_recorder.checkForIssues();
			} catch (Exception e) {
				// The screen is closing, so a failed recording is dropped without a message.
			}
			_recorder = null;
		}
		finish();
		// Closes with a slide animation in place of the default transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * The folder is created if missing, and failure throws the voice_folder_fail message. The
	 * first candidate name uses whole seconds. If that file exists, the retries use milliseconds,
	 * up to nine times. The loop exits with i equal to ten only after those nine retries, and that
	 * case throws file_create_failed. Only the name is returned; callers rebuild the folder path.
	 */
	private String getVoiceFilename() throws Exception{

        File folder = new File(Global.VoiceFolderPath(mWOCode, "NotSynced"));
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new Exception(getResources().getString(R.string.voice_folder_fail));
            }
        }

        File file = new File(folder, "WO_" + mWOCode + "_" + System.currentTimeMillis()/1000 + VOICE_EXTENSION);

        int i = 1;
        while(file.exists() && i < 10) {
            file = new File(folder, "WO_" + mWOCode + "_" + System.currentTimeMillis() + VOICE_EXTENSION);
            i++;
        }

        if(i == 10) {
            throw new Exception(getResources().getString(R.string.file_create_failed));
        }

        return file.getName();
    }

    /**
     * cancel(true) interrupts the worker thread. The InterruptedException from sleep then ends
     * doInBackground, which otherwise loops with no exit.
     */
    private class TimeCounterTask extends AsyncTask<TimeCounter, Long, Void> {
        @Override
        protected Void doInBackground(TimeCounter... args) {
            // Keep publishing the elapsed time
            // until the task is cancelled

            TimeCounter tc = new TimeCounter();
            while (true) {
                // Elapsed milliseconds are published about twice a second, so the seconds shown
                // never lag by more than about half a second.
                publishProgress(new Long(tc.countTime()));

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);

            // Example: 125400 ms gives 125 s, so min = 2 and sec = 5, shown as "2:05".
            long seconds = progress[0] / 1000;

            int min = (int) (seconds / 60);
            int sec = (int) (seconds % 60);
            String time = String.format(Locale.US,"%d:%02d", min, sec);

            timeLabel.setText(time);
        }
    }

    /**
     * Records the wall-clock time when it is created; countTime returns the milliseconds since
     * then. Each new task therefore counts from zero.
     */
    private static class TimeCounter {
        private long startTime;

        public TimeCounter()
        {
            this.startTime = new Date().getTime();
        }

        public long countTime()
        {
            return (new Date().getTime() - this.startTime);
        }
    }
}
