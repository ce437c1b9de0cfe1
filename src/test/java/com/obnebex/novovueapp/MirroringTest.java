/*
 * Drives screen mirroring end to end in Robolectric. Setup opens FileExplorerActivity logged in as
 * Alice, connects a StandInSession with Bob, replaces AudioManager's cached audio service and
 * starts a thread that feeds pictures into whatever encoder is running. Each test taps a presenter
 * control, answers the capture request through grantCapture, which starts CaptureScreenService and
 * waits for ConnectionActivity.m_encoderAsyncTask, then checks frames taken by drawScreen or
 * frames, images and screenshots counted by the receiver. The static m_encoderAsyncTask is shared
 * by the app, the tests and the drawing thread, so teardown stops the thread before it stops and
 * clears the encoder.
 */
package com.obnebex.novovueapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obnebex.novovueapp.StandInSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.IAudioService;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Looper;
import android.widget.TextView;

import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.EncoderAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import standin.StandIns;

/**
 * Screen mirroring against the stand-in receiver: from the presenter button through
 * the screen-capture grant, CaptureScreenService and EncoderAsyncTask to frames on the stand-in's
 * mirroring port. The device's part is played here: the system answers the capture request with
 * a grant and starts the service, and the screen draws into the encoder's input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirroringTest.ShadowDeviceAudioRecord.class)
public class MirroringTest {

    /**
     * The device's recorder: its minimum buffer is a whole number of frames (Robolectric's own
     * gives 735 bytes, not a multiple of the 4-byte stereo frame), and it records silence.
     */
    @Implements(AudioRecord.class)
    public static class ShadowDeviceAudioRecord {
        /**
         * Every rate, channel count and format gets 3584 bytes, which is exactly 896 four-byte
         * frames, where 735 would leave 3 bytes over.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return 3584;
        }

        /**
         * Starting always reports success, so recording begins without any audio hardware.
         */
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        /**
         * Every requested byte is reported as read while the caller's array is left untouched.
         */
        @Implementation
        protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            return sizeInBytes;
        }

        /**
         * Direct buffers get the same treatment: the buffer is not written and the full requested
         * size is reported.
         */
        @Implementation
        protected int native_read_in_direct_buffer(Object jBuffer, int sizeInBytes, boolean isBlocking) {
            return sizeInBytes;
        }
    }

    private StandInSession session;
    private StandIns standIn;
    private CommTask commTask;
    private ActivityController<FileExplorerActivity> controller;
    private FileExplorerActivity activity;
    /**
     * Volatile because the test thread writes it in connect and disconnect while the drawing
     * thread reads it on every loop.
     */
    private volatile boolean screenOn;
    private Thread screen;

    @Before
    public void connect() throws Exception {
        // The static display metrics are set before the activity is built, describing a 720x1280
        // screen at 320 dpi.
        LoginActivity.densityDpi = 320;
        LoginActivity.screenWidth = 720;
        LoginActivity.screenHeight = 1280;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("username", "Alice");
        intent.putExtra("isFromLogin", true);
        controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        activity = controller.get();
        // The receiver's session also carries Bob, so the receiver can give the screen to someone
        // other than Alice.
        session = new StandInSession("--user", "Bob");
        standIn = session.standIn;
        commTask = session.commTask;
        commTask.set_wifi_mgr((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Every test assumes the user list has arrived before it taps anything.
        session.waitForUserList();
        // Must run before any capture starts, since the capture's audio policy goes through the
        // replaced service.
        allowPlaybackCapture();
        screen = new Thread(this::drawScreen);
        // Set before start, so the loop cannot see false and exit on its first check.
        screenOn = true;
        screen.start();
    }

    @After
    public void disconnect() throws Exception {
        // The drawing thread is stopped and joined first, so nothing touches the codec while the
        // encoder is being stopped below.
        screenOn = false;
        screen.join();
        // A test may end with the encoder still running; clearing the static keeps the next test's
        // waits on m_encoderAsyncTask from seeing an old task.
        if (ConnectionActivity.m_encoderAsyncTask != null) {
            ConnectionActivity.m_encoderAsyncTask.stop();
            ConnectionActivity.m_encoderAsyncTask = null;
        }
        session.close();
        commTask.m_dataThread.stopRun();
        // The activity is taken through the rest of its lifecycle after the network side is
        // closed.
        controller.pause().stop().destroy();
    }

    @Test
    public void makingMyselfPresenterSendsFramesToTheMirroringPort() throws Exception {
        present();

        standIn.act("present Bob 0"); // the receiver gives the screen to Bob: the stream ends
        waitFor("the stream to end", () -> standIn.mirroredVideoFrames() > 0);
        // By the time the receiver's count is nonzero, at least 20 frames must have reached the
        // mirroring port.
        assertTrue(standIn.summary(), standIn.mirroredVideoFrames() >= 20);
        // The hand-over comes only from the receiver, so the app must tear down its own encoder
        // without any tap.
        waitFor("the encoder to stop", () -> ConnectionActivity.m_encoderAsyncTask == null);
    }

    @Test
    public void stoppingPresentingStopsTheEncoderAndTheFrames() throws Exception {
        present();
        activity.clickProjectPlayPauseConnect(); // the pause button of a presenter: release

        waitFor("the encoder to stop", () -> ConnectionActivity.m_encoderAsyncTask == null);
        waitFor("the stream to end", () -> standIn.mirroredVideoFrames() > 0);
        // Once the stream has ended, a further second must bring no new encoder, no new capture
        // request and no new frames.
        long sent = standIn.mirroredVideoFrames();
        Thread.sleep(1000);
        assertNull(ConnectionActivity.m_encoderAsyncTask);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertEquals(sent, standIn.mirroredVideoFrames());
    }

    @Test
    public void thePresenterPausedAndResumedByTheReceiverStopsAndStreamsAgain() throws Exception {
        present();

        // A pause from the receiver ends the encoder. The resume raises a new capture request,
        // which grantCapture answers, and framesTaken is reset so the wait counts only pictures
        // fed to the new encoder.
        standIn.act("pause Alice");
        waitFor("the encoder to stop", () -> ConnectionActivity.m_encoderAsyncTask == null);

        standIn.act("resume Alice");
        grantCapture();
        framesTaken = 0;
        waitFor("frames after the resume", () -> framesTaken > 30);
        standIn.act("stop Alice");
        waitFor("the stream to end", () -> standIn.mirroredVideoFrames() > 0);
    }

    @Test
    public void splitScreenAndFullScreenStreamTheirOwnSizes() throws Exception {
        // Bob presents first, so Alice's tap plays beside him.
        standIn.act("present Bob 1");
        waitFor("Bob presenting", () -> commTask.getPresenterCount() == 1);
        activity.clickProjectPlayPauseConnect(); // play beside Bob: split screen
        Intent split = grantCapture();
        // The default of true makes a missing extra fail the check as well as a true one.
        assertFalse(split.getBooleanExtra("isFullscreen", true));
        // In split screen the encoder is half as wide as the receiver reports.
        assertEquals(commTask.getRvaScreenWidth() / 2, streamWidth());
        waitFor("split-screen frames", () -> framesTaken > 30);

        // Going full screen raises a fresh capture request, and the new encoder takes the
        // receiver's full width.
        activity.clickProjectFull();
        Intent full = grantCapture();
        assertTrue(full.getBooleanExtra("isFullscreen", false));
        assertEquals(commTask.getRvaScreenWidth(), streamWidth());
        framesTaken = 0;
        waitFor("full-screen frames", () -> framesTaken > 30);
    }

    @Test
    public void theReceiversScreenshotRequestIsAnsweredWithAnImage() throws Exception {
        // No presenting is needed: the screenshot is answered without any encoder running.
        standIn.act("screenshot Alice");
        waitFor("the screenshot", () -> standIn.screenshots() == 1);
    }

    @Test
    public void sendScreenShowsTheDialogOnTheReceiver() throws Exception {
        // The encoder is stopped before sendScreen runs, and the receiver must count exactly one
        // still image.
        present();
        standIn.act("pause Alice");
        waitFor("the encoder to stop", () -> ConnectionActivity.m_encoderAsyncTask == null);

        activity.showUserListDialog();
        // Idling the main looper lets the shown dialog be processed before the screen is sent.
        shadowOf(Looper.getMainLooper()).idle();
        activity.sendScreen();
        waitFor("the still image", () -> standIn.mirroredImages() == 1);
    }

    @Test
    public void saveScreenshotKeepsTheDialogInAFile() {
        activity.showUserListDialog();
        shadowOf(Looper.getMainLooper()).idle();
        activity.saveScreenshot(false);

        // The confirmation names the file.
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
        assertTrue(message, message.startsWith(FileExplorerActivity.group_share_folder));
        // The saved path is the message up to and including ".png": indexOf gives the dot's
        // position and 4 more characters cover the extension.
        File saved = new File(message.substring(0, message.indexOf(".png") + 4));
        // File.length is 0 for a missing file, so this proves the file exists and holds data.
        assertTrue(saved.length() > 0);
    }

    @Test
    public void inTheBackgroundANotificationAsksForTheMirroringPermission() throws Exception {
        // With the activity paused, the tap must start AppService and make no capture request.
        controller.pause();
        activity.clickProjectPlayPauseConnect();
        waitFor("AppService", () -> shadowOf(activity).peekNextStartedService() != null);
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(AppService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the service start, so the service is built and started here.
        AppService service = Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1).get();
        assertEquals(activity.getString(R.string.request_mirroring_permission),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        controller.resume(); // the notification brings the session screen back: the request follows
        // After the resume, the capture request is answered as usual and frames follow.
        grantCapture();
        waitFor("frames encoded", () -> framesTaken > 30);
    }

    /**
     * More than 30 pictures at about 33 ms apart means the encoder has been fed for roughly a
     * second.
     */
    private void present() throws Exception {
        activity.clickProjectPlayPauseConnect();
        grantCapture();
        waitFor("frames encoded", () -> framesTaken > 30);
    }

    /**
     * Reads the running encoder's private m_width, so callers use it only after grantCapture has
     * seen an encoder.
     */
    private int streamWidth() throws Exception {
        Field f = EncoderAsyncTask.class.getDeclaredField("m_width");
        f.setAccessible(true);
        return f.getInt(ConnectionActivity.m_encoderAsyncTask);
    }

    // ---------------------------------------------------------------- the device's part

    /** The system's screen-capture dialog, answered with a grant; then the system starts the service. */
    private Intent grantCapture() throws Exception {
        // The request may come from another thread, so it is polled for rather than read at once.
        waitFor("the capture request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result carries RESULT_OK and the projection grant, and the activity must answer by
        // starting CaptureScreenService, which must be the next started service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, projectionGrant());
        Intent service = shadowOf(activity).getNextStartedService();
        assertNotNull(service);
        assertEquals(CaptureScreenService.class.getName(), service.getComponent().getClassName());
        // The service is created and started here with the activity's own intent, as the system
        // would do.
        Robolectric.buildService(CaptureScreenService.class, service).create().startCommand(0, 1);
        // The service intent is returned so callers can read its extras, such as isFullscreen.
        waitFor("the encoder", () -> ConnectionActivity.m_encoderAsyncTask != null);
        return service;
    }

    /** The grant's token: a projection that allows audio and video. */
    private static Intent projectionGrant() {
        // The Binder serves as the token, and attachInterface lets the framework's asInterface
        // return the proxy straight from it.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    // asBinder gives the token back, the capability and validity checks all pass,
                    // virtual-display flags pass through unchanged, the task id is -1 and every
                    // other method returns null.
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "canProjectAudio": case "canProjectVideo": case "isValid": return true;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        default: return null;
                    }
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent grant = new Intent();
        // The token is put under the key the media projection framework reads from the result
        // intent.
        grant.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return grant;
    }

    /** The audio service registers the projection's playback-capture policy (its id is all the app needs). */
    private static void allowPlaybackCapture() throws Exception {
        // Calling getService first makes AudioManager fetch its real service, which the proxy then
        // wraps.
        Method get = AudioManager.class.getDeclaredMethod("getService");
        get.setAccessible(true);
        Object service = get.invoke(null);
        Object audio = Proxy.newProxyInstance(IAudioService.class.getClassLoader(), new Class<?>[]{IAudioService.class},
                (proxy, method, args) -> method.getName().equals("registerAudioPolicy") ? "standin-policy"
                        : method.invoke(service, args));
        Field sService = AudioManager.class.getDeclaredField("sService");
        sService.setAccessible(true);
        // Writing the static field routes every later AudioManager call in this process through
        // the proxy.
        sService.set(null, audio);
    }

    /**
     * Written by the drawing thread and read and reset by test threads, hence volatile.
     */
    private volatile int framesTaken;

    /** The screen: about 30 pictures a second drawn into the running encoder's input. */
    private void drawScreen() {
        while (screenOn) {
            try {
                // A 33 ms pause per picture gives about 30 pictures a second.
                Thread.sleep(33);
                // The static is read once, so clearing it during this pass cannot affect the lines
                // below.
                EncoderAsyncTask task = ConnectionActivity.m_encoderAsyncTask;
                if (task == null) {
                    continue;
                }
                Field f = EncoderAsyncTask.class.getDeclaredField("m_mediaCodec");
                f.setAccessible(true);
                MediaCodec codec = (MediaCodec) f.get(task);
                // A timeout of 0 returns at once; with no free buffer the index is negative and
                // this picture is skipped and not counted.
                int index = codec.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer in = codec.getInputBuffer(index);
                    // Eight fixed bytes, matching the size passed to queueInputBuffer, stamped
                    // with the current time in microseconds.
                    in.put(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3});
                    codec.queueInputBuffer(index, 0, 8, System.nanoTime() / 1000, 0);
                    framesTaken++;
                }
            } catch (IllegalStateException e) {
                // the encoder was stopped between two pictures
            } catch (Exception e) {
                // Any other failure ends the drawing thread, which join in disconnect still waits
                // out.
                throw new RuntimeException(e);
            }
        }
    }
}
