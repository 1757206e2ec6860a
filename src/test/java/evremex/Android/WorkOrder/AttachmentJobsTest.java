/*
 * Drives the app's attachment screens end to end under Robolectric. Each test logs in through an
 * AppSession, opens one work order's tab from the work-order list, and plays the outside party's
 * part: the camera writing to its output URI, the gallery answering with a content URI, or the
 * system permission screen. It plays that part by handing results back with receiveResult, then
 * checks the Synced and NotSynced folders under Global and the server store. A sync means
 * destroying the tab, tapping the dashboard's sync, and waiting for Global.isSyncing to rise and
 * then fall. The helpers share the tabs controller and the lastViewer intent, so open must run
 * before leaveAndSync, and view must run before back.
 */
package evremex.Android.WorkOrder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import evremex.Android.WorkOrder.activity.ImageActivity;
import evremex.Android.WorkOrder.activity.ImageAnnotationActivity;
import evremex.Android.WorkOrder.activity.MediaDialog;
import evremex.Android.WorkOrder.activity.SignatureActivity;
import evremex.Android.WorkOrder.activity.VoiceActivity;
import evremex.Android.WorkOrder.activity.WorkOrderListActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.adapter.WorkOrderImageAdapter;
import evremex.Android.WorkOrder.adapter.WorkOrderListAdapter;
import evremex.Android.WorkOrder.adapter.WorkOrderVoiceAdapter;
import evremex.Android.WorkOrder.data.workorder.AudioAttachment;
import evremex.Android.WorkOrder.data.workorder.CallCenterCall;
import evremex.Android.WorkOrder.view.ColorSeekBar;
import evremex.Android.WorkOrder.view.SignatureView;
import devicestubs.Microphone;
import stubserver.Store;

/**
 * Photos, gallery imports, annotation, signatures, the image viewer, voice notes and
 * call-center recordings, from the work order's tabs against the stand-in server. The microphone
 * is the stand-in in stubs/java/devicestubs; the camera, the gallery and the speaker are devices
 * whose part the test plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {

	/**
	 * The Robolectric application, whose shadow grants permissions and whose resources give the
	 * expected toast and state strings.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * New for each test; it holds the dashboard after the first login and the server store that
	 * assertions read and seed.
	 */
	private AppSession s;
	/**
	 * Controller of the tab activity that open built last; leaveAndSync and the tests drive its
	 * lifecycle through it.
	 */
	private ActivityController<MainTabActivity> tabs;

	@Before
	public void setUp() throws Exception {
		// A fresh session per test, so server contents changed by one test never reach the next.
		s = new AppSession();
		// The speaker: any recording plays for five seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The Microphone switches are static and aBusyOrSilentMicrophoneLeavesNoRecording sets
		// both, so every test starts with a working, free microphone.
		Microphone.silent = false;
		Microphone.busy = false;
	}

	@After
	public void tearDown() {
		// Global keeps static state across tests. If isSyncing were left true, the next
		// leaveAndSync would pass its first wait at once and could check the server before any
		// sync ran.
		s.close();
		Global.clearGlobalDataStructure();
		Global.isSyncing = false;
		Global.startedApp = false;
	}

	// ---- photo ----

	@Test
	public void photoFromTheCameraIsKeptUnsyncedThenUploadedBySync() throws Exception {
		// Granted up front, so the camera menu starts the capture intent directly instead of a
		// permission request (compare refusedPermissionsOpenNeitherCameraNorRecorderUntilGranted).
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		// Registers camera 0, so the device is seen to have a camera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.781721);
		here.setLongitude(-89.650148);
		// Gives the location manager a GPS fix to report while the photo is taken.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
		MainTabActivity tab = open("1001", "image");
		// The work order starts with one server picture, furnace.jpg, whose thumbnail must be
		// fetched before the count is checked.
		GridView grid = gallery(tab, 1);

		shadowOf(tab).clickMenuItem(R.id.menu_camera);
		Intent capture = shadowOf(tab).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The server's own picture bytes serve as the photo's content.
		byte[] photo = s.server.store().files("1001").get("furnace.jpg");
		takePhoto(tab, capture, photo);
		annotateAndSave(tab);

		// Two items: the new photo at index 0, ahead of the server picture.
		WorkOrderImageAdapter images = waitForCount(grid, 2);
		File kept = new File(images.getItem(0).getFilePath());
		assertEquals(new File(Global.PictureFolderPath("1001", "NotSynced")), kept.getParentFile());
		// Local photo names follow WO_<work order code>_<digits>.jpg and are written to the
		// NotSynced folder.
		assertTrue(kept.getName().matches("WO_1001_\\d+\\.jpg"));
		assertFalse(images.getItem(0).getIsSyncedToVoyager());

		leaveAndSync();
		assertTrue(s.server.store().files("1001").containsKey(kept.getName()));
		File synced = new File(Global.PictureFolderPath("1001", "Synced"), kept.getName());
		// After a sync, the photo sits in the Synced folder under the same name, byte-for-byte
		// what the server received, and the NotSynced copy is gone.
		assertArrayEquals(Files.readAllBytes(synced.toPath()), s.server.store().files("1001").get(kept.getName()));
		assertFalse(kept.exists());
	}

	// ---- gallery import ----

	@Test
	public void imagesImportedFromTheGalleryAreCopiedAndListedUnsynced() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainTabActivity tab = open("1001", "image");
		GridView grid = gallery(tab, 1);
		byte[] picture = s.server.store().files("1001").get("furnace.jpg");

		// Each import goes through the annotation screen, and only its saved result adds a grid
		// item.
		importFromGallery(tab, Uri.parse("content://media/external/images/media/41"), picture);
		annotateAndSave(tab);
		waitForCount(grid, 2);
		// A moment later (image names have whole seconds).
		Thread.sleep(1000);
		importFromGallery(tab, Uri.parse("content://media/external/images/media/42"), picture);
		annotateAndSave(tab);

		WorkOrderImageAdapter images = waitForCount(grid, 3);
		assertFalse(images.getItem(0).getIsSyncedToVoyager());
		assertFalse(images.getItem(1).getIsSyncedToVoyager());
		// Two distinct files exist only because the pause gave the second import a different name.
		assertEquals(2, new File(Global.PictureFolderPath("1001", "NotSynced")).list().length);
	}

	// ---- annotation ----

	@Test
	public void annotationPaintsInTheSeekBarColourAddsTextAndUndoesLastFirst() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainTabActivity tab = open("1001", "image");
		gallery(tab, 1);
		importFromGallery(tab, Uri.parse("content://media/external/images/media/41"), s.server.store().files("1001").get("furnace.jpg"));
		Intent intent = shadowOf(tab).getNextStartedActivity();
		// Robolectric does not launch the started activity, so the test builds the annotation
		// screen from the intent the tab sent.
		ImageAnnotationActivity annotation = Robolectric.buildActivity(ImageAnnotationActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		annotation.findViewById(R.id.btnColor).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ColorSeekBar bar = picker.findViewById(R.id.csbColorSlider);
		// A tap at the far right end of the slider, halfway down, picks white.
		touch(bar, bar.getWidth(), bar.getHeight() / 2f);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		int colour = ((ColorDrawable) annotation.findViewById(R.id.vColorDisplay).getBackground()).getColor();
		assertEquals(Color.WHITE, colour);

		View image = annotation.findViewById(R.id.ivSelectedImage);
		annotation.findViewById(R.id.btnBrush).performClick();
		touch(image, 10, 10, 40, 40);
		// The shadow bitmap's description records the drawing calls made on it, so "Path" shows
		// the brush stroke was painted.
		assertTrue(description(image).contains("Path"));

		annotation.findViewById(R.id.btnText).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
		// The text dialog's field is found by walking the decor view, since the test looks it up
		// by type rather than by id.
		firstEditText(text.getWindow().getDecorView()).setText("Cracked heat exchanger");
		press(text, DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup layout = annotation.findViewById(R.id.imagelayout);
		TextView label = layout.findViewById(R.id.inputText);
		assertEquals("Cracked heat exchanger", label.getText().toString());
		// The label takes the colour chosen earlier.
		assertEquals(colour, label.getCurrentTextColor());

		// Undo works last first. The first undo removes the text label and leaves the stroke; the
		// second removes the stroke.
		annotation.findViewById(R.id.btnUndo).performClick();
		assertNull(layout.findViewById(R.id.inputText));
		assertTrue(description(image).contains("Path"));
		annotation.findViewById(R.id.btnUndo).performClick();
		assertFalse(description(image).contains("Path"));

		shadowOf(annotation).clickMenuItem(R.id.save);
		// Saving sets RESULT_OK and finishes, which is the result annotateAndSave hands back to
		// the tab.
		assertEquals(Activity.RESULT_OK, shadowOf(annotation).getResultCode());
		assertTrue(annotation.isFinishing());
	}

	// ---- signature ----

	@Test
	public void signatureDrawnAndSavedIsUploadedBySync() throws Exception {
		SignatureActivity pad = signaturePad(open("1001", "main"), "Dana Reyes");
		// Save stays disabled until a stroke is drawn on the pad.
		assertFalse(pad.findViewById(R.id.saveBtn).isEnabled());

		SignatureView view = pad.findViewById(R.id.viewSignature);
		touch(view, 20, 20, 120, 60);
		assertTrue(pad.findViewById(R.id.saveBtn).isEnabled());
		pad.findViewById(R.id.saveBtn).performClick();
		assertTrue(pad.isFinishing());
		// The PNG name is the signer name with spaces turned into underscores plus _signature.png.
		// The second case shows that a dot in the name is kept.
		File png = new File(Global.SignatureFolderPath("1001", "NotSynced"), "Dana_Reyes_signature.png");
		assertTrue(png.length() > 0);
		// A WOSignature.xml sits beside the PNG until sync.
		assertTrue(new File(Global.SignatureFolderPath("1001", "NotSynced"), "WOSignature.xml").exists());

		leaveAndSync();
		Store.WorkOrder onServer = s.server.store().workOrder("1001");
		assertEquals("Dana Reyes", onServer.signature.get("SignerName"));
		File synced = new File(Global.SignatureFolderPath("1001", "Synced"), png.getName());
		// The server keys signature images by the ID in its signature record, and the uploaded
		// bytes match the local Synced copy.
		assertArrayEquals(Files.readAllBytes(synced.toPath()), onServer.signatures.get(onServer.signature.get("ID")));
		// Sync removes the pending XML from NotSynced.
		assertFalse(new File(Global.SignatureFolderPath("1001", "NotSynced"), "WOSignature.xml").exists());

		SignatureActivity dotted = signaturePad(open("1002", "main"), "Dana R. Reyes");
		touch(dotted.findViewById(R.id.viewSignature), 20, 20, 120, 60);
		dotted.findViewById(R.id.saveBtn).performClick();
		leaveAndSync();
		onServer = s.server.store().workOrder("1002");
		// With a dotted name too, sync moves the PNG out of NotSynced into Synced.
		assertFalse(new File(Global.SignatureFolderPath("1002", "NotSynced"), "Dana_R._Reyes_signature.png").exists());
		synced = new File(Global.SignatureFolderPath("1002", "Synced"), "Dana_R._Reyes_signature.png");
		assertArrayEquals(Files.readAllBytes(synced.toPath()), onServer.signatures.get(onServer.signature.get("ID")));
	}

	@Test
	public void syncedSignatureIsDownloadedAndShown() throws Exception {
		// A real PNG, so the viewer can decode what it downloads.
		byte[] png = png();
		signedOnServer("1002", "9001", "Lee Chan", png);
		MainTabActivity tab = open("1002", "main");
		// The signature row shows because the server holds a signature for this work order.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.signature_row).getVisibility());

		tab.findViewById(R.id.lkupSignature).performClick();
		SignatureActivity viewer = AppSession.next(tab, SignatureActivity.class);
		File shown = new File(Global.SignatureFolderPath("1002", "Synced"), "Lee_Chan_signature.png");
		// The progress bar going away marks the end of the download.
		AppSession.waitFor(() -> viewer.findViewById(R.id.pbGridUpdate).getVisibility() == View.GONE);
		assertArrayEquals(png, Files.readAllBytes(shown.toPath()));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.viewSignature).getVisibility());
		// A successful download leaves no alert behind.
		assertNull(shownMessage());
	}

	// ---- image viewer ----

	@Test
	public void imageViewerDownloadsTheFullImageAndDeletesALocalOne() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainTabActivity tab = open("1001", "image");
		GridView grid = gallery(tab, 1);
		// A generated PNG is imported, so the local item differs in content from the server's
		// JPEG.
		importFromGallery(tab, Uri.parse("content://media/external/images/media/41"), png());
		annotateAndSave(tab);
		WorkOrderImageAdapter images = waitForCount(grid, 2);

		// Index 1 is the server picture, because the new import is listed first.
		ImageActivity server = view(tab, grid, 1);
		assertNotNull(((ImageView) server.findViewById(R.id.ivSelectedImage)).getDrawable());
		// The first view holds only a thumbnail; saveImage fetches the full file over it in the
		// Synced folder.
		shadowOf(server).clickMenuItem(R.id.saveImage);
		AppSession.waitFor(() -> server.findViewById(R.id.pbSelectedImage).getVisibility() == View.GONE);
		byte[] full = s.server.store().files("1001").get("furnace.jpg");
		assertArrayEquals(full, Files.readAllBytes(new File(Global.PictureFolderPath("1001", "Synced"), "furnace.jpg").toPath()));
		back(tab, server);
		// File size is whole kilobytes by integer division: for example, 2500 bytes gives 2 and
		// 999 bytes gives 0.
		assertEquals(full.length / 1000, images.getItem(1).getFileSize());

		ImageActivity local = view(tab, grid, 0);
		File file = new File(images.getItem(0).getFilePath());
		shadowOf(local).clickMenuItem(R.id.deleteImage);
		// Deleting asks for confirmation, and only the positive answer removes the file.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertTrue(local.isFinishing());
		// The viewer's result must reach the tab through the intent that started it for the grid
		// to drop the item.
		shadowOf(tab).receiveResult(lastViewer, shadowOf(local).getResultCode(), shadowOf(local).getResultIntent());
		assertEquals(1, grid.getCount());
		assertEquals("furnace.jpg", images.getItem(0).getFileName());
	}

	// ---- voice notes ----

	@Test
	public void voiceNotesRecordedAreListedAndUploadedBySync() throws Exception {
		// The device must report a microphone, and RECORD_AUDIO must be granted, for the voice
		// menu to open the recorder at once.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainTabActivity tab = open("1001", "voice");
		shadowOf(tab).clickMenuItem(R.id.menu_voice);
		VoiceActivity recorder = AppSession.next(tab, VoiceActivity.class);

		record(recorder);
		assertEquals(app.getString(R.string.voice_saved), ShadowToast.getTextOfLatestToast());
		record(recorder);
		recorder.findViewById(R.id.playButton).performClick();
		assertEquals(app.getString(R.string.playing), ((TextView) recorder.findViewById(R.id.recordingState)).getText().toString());
		recorder.findViewById(R.id.stopButton).performClick();
		recorder.onBackPressed();
		// Pausing and resuming the tab makes it reload the voice list, which then shows both new
		// recordings.
		tabs.pause().resume();

		WorkOrderVoiceAdapter notes = (WorkOrderVoiceAdapter) ((ListView) tab.findViewById(R.id.lvVoiceGallery)).getAdapter();
		assertEquals(2, notes.getCount());
		String[] names = {notes.getItem(0).getFileName(), notes.getItem(1).getFileName()};
		for (int i = 0; i < 2; i++) {
			// Voice note names follow WO_<code>_<digits>.aac and start as NotSynced.
			assertTrue(names[i].matches("WO_1001_\\d+\\.aac"));
			assertEquals(AudioAttachment.SyncType.NotSynced, notes.getItem(i).getType());
		}

		leaveAndSync();
		for (String name : names) {
			// The Microphone's fixed SOUND bytes are what each recording holds, so the server
			// copies must match them exactly.
			assertArrayEquals(Microphone.SOUND, s.server.store().files("1001").get(name));
			assertTrue(new File(Global.VoiceFolderPath("1001", "Synced"), name).exists());
		}
	}

	// ---- voice notes on the server ----

	@Test
	public void voiceNotesOnTheServerAreDownloadedPlayedAndDeleted() throws Exception {
		s.server.store().files("1001").put("greeting.aac", Microphone.SOUND);
		// A second note of a different type, which must stay untouched by the download below.
		s.server.store().files("1001").put("followup.amr", Arrays.copyOf(Microphone.SOUND, 4));
		MainTabActivity tab = open("1001", "voice");
		ListView list = tab.findViewById(R.id.lvVoiceGallery);
		WorkOrderVoiceAdapter notes = (WorkOrderVoiceAdapter) list.getAdapter();
		assertEquals(2, notes.getCount());
		// The list order isn't fixed, so at picks whichever index holds greeting.aac.
		int at = notes.getItem(0).getFileName().equals("greeting.aac") ? 0 : 1;
		assertEquals(AudioAttachment.SyncType.NotDownloaded, notes.getItem(at).getType());

		// The download and play buttons appear only after the row is tapped, which row does first.
		row(list, at, R.id.btnDownloadAudio).performClick();
		AppSession.waitFor(() -> notes.getItem(at).getType() == AudioAttachment.SyncType.Synced);
		File local = new File(Global.VoiceFolderPath("1001", "Synced"), "greeting.aac");
		assertArrayEquals(Microphone.SOUND, Files.readAllBytes(local.toPath()));
		assertEquals(AudioAttachment.SyncType.NotDownloaded, notes.getItem(1 - at).getType());

		row(list, at, R.id.btnPlay).performClick();
		MediaDialog player = AppSession.next(tab, MediaDialog.class);
		assertEquals("greeting.aac", ((TextView) player.findViewById(R.id.filename)).getText().toString());
		assertEquals("Size: 0.01 KB", ((TextView) player.findViewById(R.id.size)).getText().toString());
		// Five seconds comes from the media info set in setUp, shown as minutes:seconds.
		assertEquals("Duration: 0:05", ((TextView) player.findViewById(R.id.duration)).getText().toString());
		player.start();
		assertTrue(player.isPlaying());

		// Deleting removes only the local copy; the note stays listed as NotDownloaded, so the
		// count is still 2.
		row(list, at, R.id.btnDel).performClick();
		assertFalse(local.exists());
		assertEquals(AudioAttachment.SyncType.NotDownloaded, notes.getItem(at).getType());
		assertEquals(2, notes.getCount());
	}

	// ---- call-center recordings ----

	@Test
	public void callRecordingIsFetchedKeptAndPlayedFromATemporaryFile() throws Exception {
		MainTabActivity tab = open("1001", "voice");
		// The call section shows because the work order has one call-center call.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.llCallContainer).getVisibility());
		ListView calls = tab.findViewById(R.id.lvCallGallery);
		assertEquals(1, calls.getAdapter().getCount());

		shadowOf(calls).performItemClick(0);
		// Tapping the call fetches the recording in the background and then starts the player, so
		// the test waits for that start.
		AppSession.waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
		byte[] kept = CallCenterCall.getCallCenterCall(app, 7001).getCallData(app);
		// The recording kept in the app begins with the RIFF tag.
		assertEquals("RIFF", new String(kept, 0, 4, "US-ASCII"));
		ActivityController<MediaDialog> dialog = Robolectric.buildActivity(MediaDialog.class, shadowOf(tab).getNextStartedActivity()).setup();
		assertNull(shownMessage());
		assertEquals("Duration: 0:05", ((TextView) dialog.get().findViewById(R.id.duration)).getText().toString());
		// Playback uses a temporary copy in the files folder, named <CallLogId extra>_<call login
		// date>.m4a.
		File temp = new File(app.getFilesDir(), dialog.get().getIntent().getLongExtra("CallLogId", 0) + "_" + CallCenterCall.getCallCenterCall(app, 7001).getLoginDate() + ".m4a");
		assertArrayEquals(kept, Files.readAllBytes(temp.toPath()));
		dialog.get().start();
		// A pause, stop, restart and resume cycle keeps the temporary file intact and replayable.
		dialog.pause().stop().restart().resume();
		assertNull(shownMessage());
		assertArrayEquals(kept, Files.readAllBytes(temp.toPath()));
		dialog.get().start();
		assertTrue(dialog.get().isPlaying());
		dialog.pause().stop();
		// Stopping after playback deletes the temporary copy.
		assertFalse(temp.exists());
	}

	// ---- error paths ----

	@Test
	public void downloadsThatFailShowTheServersMessageAndKeepNothing() throws Exception {
		s.server.store().files("1001").put("greeting.aac", Microphone.SOUND);
		// A null image leaves the server with the signature record but no bytes behind its ID.
		signedOnServer("1002", "9001", "Lee Chan", null);
		MainTabActivity tab = open("1001", "image");
		GridView grid = gallery(tab, 1);
		// The files are removed after the tab has listed them, so the items still show but their
		// downloads fail.
		s.server.store().files("1001").remove("furnace.jpg");
		s.server.store().files("1001").remove("greeting.aac");

		ImageActivity viewer = view(tab, grid, 0);
		File thumbnail = new File(Global.PictureFolderPath("1001", "Synced"), "furnace.jpg");
		long before = thumbnail.length();
		assertEquals("Attachment furnace.jpg not found.", alertAfter(() -> shadowOf(viewer).clickMenuItem(R.id.saveImage)));
		// A failed full-image download leaves the thumbnail as it was.
		assertEquals(before, thumbnail.length());

		((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTabByTag("voice");
		ListView list = tab.findViewById(R.id.lvVoiceGallery);
		assertEquals("Attachment greeting.aac not found.", alertAfter(() -> row(list, 0, R.id.btnDownloadAudio).performClick()));
		assertEquals(AudioAttachment.SyncType.NotDownloaded, ((WorkOrderVoiceAdapter) list.getAdapter()).getItem(0).getType());
		assertFalse(new File(Global.VoiceFolderPath("1001", "Synced"), "greeting.aac").exists());
		// The first tab is closed before open builds another one into tabs.
		tabs.pause().stop().destroy();

		MainTabActivity signed = open("1002", "main");
		signed.findViewById(R.id.lkupSignature).performClick();
		SignatureActivity[] sigViewer = new SignatureActivity[1];
		// The one-element array lets the lambda hand the viewer it gets back to the test.
		assertEquals("Signature 9001 not found.", alertAfter(() -> sigViewer[0] = AppSession.next(signed, SignatureActivity.class)));
		// With no image to show, the signature view stays invisible.
		assertEquals(View.INVISIBLE, sigViewer[0].findViewById(R.id.viewSignature).getVisibility());
	}

	@Test
	public void refusedPermissionsOpenNeitherCameraNorRecorderUntilGranted() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		MainTabActivity tab = open("1001", "image");
		gallery(tab, 1);

		shadowOf(tab).clickMenuItem(R.id.menu_camera);
		// The camera asks for camera and storage permission together, in that order.
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(tab).getLastRequestedPermission().requestedPermissions));
		answerPermissions(tab, false);
		// A refusal starts nothing.
		assertNull(shadowOf(tab).getNextStartedActivity());
		shadowOf(tab).clickMenuItem(R.id.menu_camera);
		// A second tap asks again, and granting lets the capture intent start.
		answerPermissions(tab, true);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(tab).getNextStartedActivity().getAction());

		((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTabByTag("voice");
		shadowOf(tab).clickMenuItem(R.id.menu_voice);
		// The recorder asks for RECORD_AUDIO alone.
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(tab).getLastRequestedPermission().requestedPermissions));
		answerPermissions(tab, false);
		assertNull(shadowOf(tab).getNextStartedActivity());
		shadowOf(tab).clickMenuItem(R.id.menu_voice);
		answerPermissions(tab, true);
		assertEquals(VoiceActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBusyOrSilentMicrophoneLeavesNoRecording() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainTabActivity tab = open("1001", "voice");
		shadowOf(tab).clickMenuItem(R.id.menu_voice);
		VoiceActivity recorder = AppSession.next(tab, VoiceActivity.class);
		File folder = new File(Global.VoiceFolderPath("1001", "NotSynced"));

		TextView time = recorder.findViewById(R.id.tvTime);
		Microphone.busy = true;
		// A busy microphone raises an alert when recording starts.
		assertEquals("The microphone is in use.", alertAfter(() -> recorder.findViewById(R.id.recordButton).performClick()));
		// Stop after the failed start must not write a file.
		recorder.findViewById(R.id.stopButton).performClick();
		assertEquals(0, folder.list().length);

		Microphone.busy = false;
		Microphone.silent = true;
		// A silent microphone lets recording run, but the empty result is refused with an alert
		// and nothing is kept.
		assertEquals("The recording failed and was not saved.", alertAfter(() -> record(recorder)));
		assertEquals(0, folder.list().length);
		// The clock stopped with the recording (it counts in real time).
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0:00", time.getText().toString());
	}

	// ---- helpers ----

	/** Logs in (once), then My work orders, the row of that work order and the tab with that tag. */
	private MainTabActivity open(String code, String tab) {
		// Log in only once per session; later calls reuse the dashboard.
		if (s.dashboard == null)
			s.toDashboard("jsmith", "maple123");
		s.dashboard.gotoMyWorkOrders(null);
		WorkOrderListActivity list = AppSession.next(s.dashboard, WorkOrderListActivity.class);
		ListView rows = list.findViewById(R.id.lvWorkOrder);
		// Clicks each row whose code matches. The tab is then built from the first activity that
		// the list started.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((WorkOrderListAdapter.WorkOrderListItem) rows.getAdapter().getItem(i)).getWOCode().equals(code))
				shadowOf(rows).performItemClick(i);
		tabs = Robolectric.buildActivity(MainTabActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		((TabHost) tabs.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		// Idling lets the tab switch and its loading callbacks run before the tab is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.get();
	}

	/** The main tab's menu sign with the signer's name typed in: the signature pad, once it has loaded. */
	private static SignatureActivity signaturePad(MainTabActivity tab, String signerName) {
		shadowOf(tab).clickMenuItem(R.id.sign);
		// Sign first asks for the signer's name in an alert; only its positive button opens the
		// pad.
		AlertDialog signer = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) signer.findViewById(R.id.signerName)).setText(signerName);
		press(signer, DialogInterface.BUTTON_POSITIVE);
		SignatureActivity pad = AppSession.next(tab, SignatureActivity.class);
		// The pad is handed back only after its progress bar is gone, so buttons and views are
		// ready.
		AppSession.waitFor(() -> pad.findViewById(R.id.pbGridUpdate).getVisibility() == View.GONE);
		return pad;
	}

	/** Back to the dashboard, then its menu's sync. */
	private void leaveAndSync() {
		// The tab is destroyed first so the dashboard is the activity in front when sync is
		// tapped.
		tabs.pause().stop().destroy();
		shadowOf(s.dashboard).clickMenuItem(R.id.sync_now);
		// Sync runs in the background. Waiting only for isSyncing to be false could pass before
		// the sync even starts, so the test waits for it to rise and then fall.
		AppSession.waitFor(() -> Global.isSyncing);
		AppSession.waitFor(() -> !Global.isSyncing);
	}

	/** The image tab's grid once it has loaded, with the server's thumbnails fetched. */
	private GridView gallery(MainTabActivity tab, int count) {
		GridView grid = tab.findViewById(R.id.gvImages);
		AppSession.waitFor(() -> grid.getAdapter() != null);
		WorkOrderImageAdapter images = (WorkOrderImageAdapter) grid.getAdapter();
		// A thumbnail counts as fetched once its item has a non-empty file path; the count is
		// checked only after every item has one.
		AppSession.waitFor(() -> IntStream.range(0, images.getCount()).noneMatch(i -> images.getItem(i).getFilePath().isEmpty()));
		assertEquals(count, grid.getCount());
		return grid;
	}

	private static WorkOrderImageAdapter waitForCount(GridView grid, int count) {
		// New items arrive after background work, so the grid count is polled rather than read
		// once.
		AppSession.waitFor(() -> grid.getCount() == count);
		return (WorkOrderImageAdapter) grid.getAdapter();
	}

	/** The camera app: writes the photo to the URI it was handed and answers OK. */
	private static void takePhoto(Activity tab, Intent capture, byte[] photo) throws IOException {
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes through a file descriptor that the content resolver opens on the app's output
		// URI, as a camera app would.
		try (OutputStream o = new FileOutputStream(tab.getContentResolver().openFileDescriptor(out, "w").getFileDescriptor())) {
			o.write(photo);
		}
		// The reply carries no data, because the photo is already at the URI the app chose.
		shadowOf(tab).receiveResult(capture, Activity.RESULT_OK, new Intent());
	}

	/** Menu import, then the gallery answers with a picture behind a content URI. */
	private static void importFromGallery(Activity tab, Uri picked, byte[] picture) {
		shadowOf(tab).clickMenuItem(R.id.menu_import);
		Intent chooser = shadowOf(tab).getNextStartedActivity();
		// The app starts a chooser, and the real GET_CONTENT request is wrapped in its
		// EXTRA_INTENT.
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		// The content resolver will serve these bytes when the app opens the picked URI. The
		// stream is read once, so a second open would find it used up.
		shadowOf(tab.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
		shadowOf(tab).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** The annotation screen the tab opened: saved as it is, its result handed back. */
	private static void annotateAndSave(Activity tab) {
		Intent intent = shadowOf(tab).getNextStartedActivity();
		ImageAnnotationActivity annotation = Robolectric.buildActivity(ImageAnnotationActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(annotation).clickMenuItem(R.id.save);
		// The annotation result must go back through the same intent for the tab to add the image.
		shadowOf(tab).receiveResult(intent, shadowOf(annotation).getResultCode(), shadowOf(annotation).getResultIntent());
	}

	/**
	 * Intent of the image screen that view opened last; back and the delete path use it to route
	 * the screen's result to the tab.
	 */
	private Intent lastViewer;

	/** Taps a thumbnail and opens the image screen it starts. */
	private ImageActivity view(Activity tab, GridView grid, int position) {
		// Clicks with a null view, using the position as the row id too.
		grid.performItemClick(null, position, position);
		lastViewer = shadowOf(tab).getNextStartedActivity();
		return Robolectric.buildActivity(ImageActivity.class, lastViewer).setup().get();
	}

	/** Back from the image screen, its result handed to the tab. */
	private void back(Activity tab, ImageActivity viewer) {
		viewer.onBackPressed();
		shadowOf(tab).receiveResult(lastViewer, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
	}

	/** Record, then stop, on the voice screen. */
	private static void record(VoiceActivity recorder) {
		recorder.findViewById(R.id.recordButton).performClick();
		// Advances the main looper clock by three seconds, so the recording has a length and its
		// timer runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		recorder.findViewById(R.id.stopButton).performClick();
	}

	/** A row of the list, tapped so that its buttons show. */
	private static View row(ListView list, int position, int button) {
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
		// ListView children cover only the rows on screen, so the position is offset by the first
		// visible one: for example, position 3 with row 2 at the top is child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(button);
	}

	/** A dialog button, pressed (the dialog hands the click on through the main looper). */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's permission dialog, answered as the system answers it: a result for the request. */
	private void answerPermissions(Activity activity, boolean grant) {
		Intent request = shadowOf(activity).getNextStartedActivity();
		// The permission names are read back from the request intent under the platform's extra
		// key.
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] results = new int[names.length];
		// Every permission in the request gets the same answer.
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant)
			shadowOf(app).grantPermissions(names);
		// The reply has the shape the platform's permission screen returns: the names plus a
		// parallel array of results.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger stroke from (x1, y1) to (x2, y2), or a tap when only one point is given. */
	private static void touch(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		// With only x and y given, the end point equals the start, so the stroke is a tap.
		float x2 = xy.length > 2 ? xy[2] : xy[0], y2 = xy.length > 2 ? xy[3] : xy[1];
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		// One move at the midpoint sits between down and up: touch(v, 10, 10, 40, 40) sends down
		// (10,10), move (25,25) and up (40,40), each 10 ms apart.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (xy[0] + x2) / 2, (xy[1] + y2) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private static String description(View image) {
		// Reads the description that the shadow bitmap keeps of what was drawn on the image's
		// bitmap.
		return shadowOf(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap()).getDescription();
	}

	private static EditText firstEditText(View v) {
		// A depth-first search in child order: the first EditText found wins, and null means there
		// is none.
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** The message of the alert shown last (a progress dialog does not count). */
	private static String shownMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog, so it is excluded to keep loading spinners from
		// counting as messages.
		return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
	}

	/** Does what the user does, then waits for the alert it brings up and returns its message. */
	private static String alertAfter(Runnable action) {
		// The alert shown before the action is remembered, so an old alert can't satisfy the wait.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		// The wait needs both a new latest alert and a real message, since a progress dialog may
		// appear first.
		AppSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && shownMessage() != null);
		return shownMessage();
	}

	/** A signature the server holds for the work order, captured elsewhere (image null: lost). */
	private void signedOnServer(String code, String id, String signer, byte[] image) {
		Store.WorkOrder wo = s.server.store().workOrder(code);
		// Map.of gives an immutable map, and the HashMap copy lets the record be changed later.
		wo.signature = new HashMap<>(Map.of("ID", id, "SignerName", signer, "DateSigned", "03/04/2024 10:15:00 AM"));
		// With a null image, the ID has no bytes on the server, so fetching the signature fails.
		if (image != null)
			wo.signatures.put(id, image);
	}

	private static byte[] png() throws IOException {
		// A 60 by 20 RGB image with one line drawn on it, written as PNG, gives a small decodable
		// picture that isn't blank.
		BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawLine(2, 10, 58, 12);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
