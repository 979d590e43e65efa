/*
 * Drives the in-call buttons of a connected call and checks three layers after each click: the
 * shared call State from WRTCManager, the PeerConnectionClient media objects, and the views or
 * fragment on screen. Each test gets a fresh CallTestSupport, whose connectOutgoing starts a call,
 * opens the room activity and has the stub callee accept it. tearDown ends any call still running,
 * so the WRTCManager singleton starts each test clean.
 */
package com.dortefen.android.wrtckit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;

import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.State;
import com.dortefen.android.wrtckit.view.AudioConnectedFragment;
import com.dortefen.android.wrtckit.view.VideoConnectedFragment;
import com.dortefen.wrtc.PeerConnectionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.wrtc.SurfaceViewRenderer;

/**
 * Job 3: the controls of a running call. Switch camera, mute, speaker and "to audio" go through
 * WRTCManager to the session and the media engine, and the screen shows the new state.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

    /**
     * Made fresh per test; its constructor also resets the static fragment fields (audioMode to 2,
     * connected to false) that later asserts read.
     */
    private CallTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new CallTestSupport();
    }

    @After
    public void tearDown() {
        // Finishes a call left open and stops the stub server; without it the singleton manager
        // would carry this call into the next test.
        t.tearDown();
    }

    @Test
    public void videoCallSwitchesCameraMutesAndTurnsToAudio() {
        WRTCRoomActivity activity = t.connectOutgoing("video");
        assertTrue(CallTestSupport.shown(activity) instanceof VideoConnectedFragment);
        // State and pc are read once and kept, because the asserts below expect these same objects
        // to change in place as buttons are clicked.
        State state = WRTCManager.getInstance().getCurrentState();
        PeerConnectionClient pc = PeerConnectionClient.getInstance();
        SurfaceViewRenderer local = activity.findViewById(R.id.local_video_view);
        // Precondition: the call starts on the front camera with a mirrored local preview, so the
        // first switch has something to flip.
        assertTrue(pc.getVideoCapturer().isFrontFacing());
        assertTrue(local.isMirror());

        activity.findViewById(R.id.switch_camera).performClick();
        assertTrue(state.isCameraSwitched);
        assertFalse(pc.getVideoCapturer().isFrontFacing());
        assertFalse("the back camera is not mirrored", local.isMirror());
        // A second click returns to the front camera and its mirroring, which shows that switching
        // is a toggle rather than a one-way move.
        activity.findViewById(R.id.switch_camera).performClick();
        assertTrue(pc.getVideoCapturer().isFrontFacing());
        assertTrue(local.isMirror());

        activity.findViewById(R.id.mute).performClick();
        assertTrue(state.isMicMute);
        assertFalse(pc.getPeerConnection().isAudioEnabled());
        // The button's selected flag is how the mute state shows on screen.
        assertTrue(activity.findViewById(R.id.mute).isSelected());
        activity.findViewById(R.id.mute).performClick();
        assertFalse(state.isMicMute);
        assertTrue(pc.getPeerConnection().isAudioEnabled());

        activity.findViewById(R.id.to_audio).performClick();
        // Turning to audio sets the chatting type to 1 and swaps in the audio fragment; video is
        // disabled on the connection and the capturer stops.
        assertEquals(1, WRTCManager.getInstance().getChattingType());
        assertTrue(CallTestSupport.shown(activity) instanceof AudioConnectedFragment);
        assertEquals(activity.getString(R.string.toast_chat_to_audio_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(pc.getPeerConnection().isVideoEnabled());
        assertFalse(pc.getVideoCapturer().isCapturing());
        // The callee only hears of the switch over the network, so this is polled; the call must
        // still be at status 9, the status connectOutgoing waits for as connected.
        t.waitUntil("callee told", () -> t.callee.hasReceived("audio"));
        assertEquals(9, t.status());
    }

    @Test
    public void tapWithAFewPixelsOfJitterStillSwapsTheVideos() {
        WRTCRoomActivity activity = t.connectOutgoing("video");
        SurfaceViewRenderer local = activity.findViewById(R.id.local_video_view);
        // Down at (20,20), a move to (22,20) and up there: a 2 px drift between down and up.
        local.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        local.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 22, 20, 0));
        local.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 22, 20, 0));
        // Called only to idle the main looper, so any work the touch posted has run before the
        // flag is read.
        CallTestSupport.shown(activity);
        // CallTestSupport reset connected to false, so true here can only come from this tap.
        assertTrue("a 2 px jitter is a tap, not a drag", VideoConnectedFragment.connected);
    }

    @Test
    public void tapBeforeTheFirstVideoSizeSwapsTheVideos() throws Exception {
        WRTCRoomActivity activity = t.connectOutgoing("video");
        // as on a first call whose peer has sent no frame yet: the manager has no ratio
        java.lang.reflect.Field ratio = WRTCManager.class.getDeclaredField("ratio");
        // Reflection reaches the private field; setting it to null gives a call where no remote
        // frame size has been reported yet.
        ratio.setAccessible(true);
        ratio.set(WRTCManager.getInstance(), null);
        activity.findViewById(R.id.local_video_view).performClick();
        // The click must still swap the videos rather than fail on the missing ratio.
        assertTrue(VideoConnectedFragment.connected);
    }

    @Test
    public void speakerTogglesBetweenSpeakerAndEarpiece() {
        WRTCRoomActivity activity = t.connectOutgoing("audio");
        AudioManager audioManager = (AudioManager) t.app.getSystemService(Context.AUDIO_SERVICE);
        State state = WRTCManager.getInstance().getCurrentState();
        // an audio call starts on the earpiece
        assertEquals(2, state.audioMode);
        assertFalse(audioManager.isSpeakerphoneOn());
        // Communication mode is already set while the audio is on the earpiece.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        activity.findViewById(R.id.hands_free).performClick();
        // Polled, with the main looper idled between checks, until audioMode reaches 1; then the
        // AudioManager speakerphone flag and the fragment's static audioMode must agree with it.
        t.waitUntil("speaker on", () -> state.audioMode == 1);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(1, AudioConnectedFragment.audioMode);

        activity.findViewById(R.id.hands_free).performClick();
        t.waitUntil("earpiece again", () -> state.audioMode == 2);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(2, AudioConnectedFragment.audioMode);

        // Mute in an audio call takes the same path as in video: the State flag is set and audio
        // is disabled on the connection.
        activity.findViewById(R.id.mute).performClick();
        assertTrue(state.isMicMute);
        assertFalse(PeerConnectionClient.getInstance().getPeerConnection().isAudioEnabled());
    }
}
