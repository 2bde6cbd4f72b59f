/*
 * Drives the Main_ activity under Robolectric through the lock screen: creating a PIN on the
 * keypad or by drawing a pattern, unlocking, blocking after five wrong PINs, the recovery button,
 * switching input methods, intruder photos and changing the PIN. Each test first writes
 * preferences through AppParameters, then calls start, which launches from the launcher intent and
 * advances the main looper's virtual clock so the delayed screens appear. Every helper looks views
 * up in the fragment currently in R.id.container, so a lookup made after a screen change reaches
 * the new fragment. PINs are checked as 32-digit lowercase MD5 hex stored under KEY.
 */
package com.VelriRen.security.chat.lock;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;

import com.VelriRen.security.chat.lock.activities.Main_;
import com.VelriRen.security.chat.lock.db.PUDB;
import com.VelriRen.security.chat.lock.fragments.MainFragment;
import com.VelriRen.security.chat.lock.fragments.PINChangeFragment;
import com.VelriRen.security.chat.lock.model.Intruder;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Create the PIN, unlock, keypad/pattern, intruder photo, change PIN. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Preference key under which the app keeps the PIN's MD5 hex; tests both seed it and read it
     * back.
     */
    private static final String KEY = "Pdf!ghI@ujN#";
    /**
     * Indexed by digit value, so BTN[7] is R.id.btn7.
     */
    private static final int[] BTN = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
    /**
     * Uses the application's preferences, which the activity also reads, so values set here before
     * start are the ones the lock screen sees.
     */
    private final AppParameters p = new AppParameters(RuntimeEnvironment.getApplication());
    private ActivityController<Main_> ctl;
    private Main_ main;

    /**
     * Undoes the static state changed by frontCamera and the blocker test, so the next test starts
     * with no registered camera and a running choreographer.
     */
    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void createPinOnKeypadTwice() throws Exception {
        // useSwipe false puts the lock screen on the keypad instead of the pattern view.
        p.setBoolean(false, "useSwipe");
        start();
        // A three-digit entry is refused as too short before any comparison.
        enter("123");
        assertToast(R.string.tooshort);
        // Two different entries reset creation: nothing is stored, and the next pair starts over.
        enter("1111");
        enter("2222");
        assertToast(R.string.mis);
        assertEquals("", p.getString(KEY));
        enter("1234");
        enter("1234");
        assertEquals(md5("1234"), p.getString(KEY));
        // Gives the transition to the main screen time to run.
        idle(700);
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void createPinByDrawingPattern() throws Exception {
        // useSwipe is left unset, so this relies on the pattern view being shown by default.
        start();
        // 1 -> 3 passes over 2, then back along the bottom row: cells in drawing order
        draw(1, 3, 9, 7);
        // A second identical drawing confirms the pattern, just as the second keypad entry does.
        draw(1, 3, 9, 7);
        // Going from 3 to 9 also passes over 6, so the stored sequence is 1236987.
        assertEquals(md5("1236987"), p.getString(KEY));
        idle(700);
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void rightPinUnlocks() throws Exception {
        p.setString(md5("1234"), KEY);
        p.setBoolean(false, "useSwipe");
        start(1600); // a quick user: the 300 ms exit animation spans the delayed header (1 s after)
        type("1234");
        // Long enough for the exit animation and the delayed work it spans.
        idle(4000);
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void leavingRightAfterTheRightPinDoesNotCrash() throws Exception {
        p.setString(md5("1234"), KEY);
        p.setBoolean(false, "useSwipe");
        start();
        type("1234");
        // Stops the activity after saving its state while the unlock transition is still pending;
        // the idle then runs that transition, and the test passes only if nothing throws and the
        // activity ends up finishing.
        ctl.pause().saveInstanceState(new Bundle()).stop();
        idle(1000);
        assertTrue(main.isFinishing());
    }

    @Test
    public void quickSecondTapOnForgotPinLeavesRecoveryScreen() throws Exception {
        p.setString(md5("1234"), KEY);
        start();
        view(R.id.btnRecover).performClick();
        idle(400); // this screen goes 500 ms after the first tap: the second tap's screen is gone then
        view(R.id.btnRecover).performClick();
        idle(4000);
        // The screen left standing is the recovery one: the request flag is set and the button's
        // label is "<--".
        assertTrue(p.getBoolean("RecoveryRequest", false));
        assertEquals("<--", ((Button) view(R.id.btnRecover)).getText().toString());
    }

    @Test
    public void fiveWrongPinsBlockKeysUntilAnimationEnds() throws Exception {
        ShadowChoreographer.setPaused(true); // else Robolectric plays the blocker's animation at once
        p.setString(md5("1234"), KEY);
        p.setBoolean(false, "useSwipe");
        start();
        // Four wrong entries only show a toast; the blocker stays hidden and KeyLocked stays
        // unset.
        for (int i = 0; i < 4; i++)
            enter("9999");
        assertToast(R.string.wrong);
        assertEquals(View.GONE, view(R.id.rlBlocker).getVisibility());
        assertFalse(p.getBoolean("KeyLocked", false));
        // The fifth wrong entry shows the blocker and persists KeyLocked.
        enter("9999");
        assertEquals(View.VISIBLE, view(R.id.rlBlocker).getVisibility());
        assertTrue(p.getBoolean("KeyLocked", false));
        // A new activity reads KeyLocked, so the block survives a relaunch.
        start(); // back on the lock screen: still blocked
        assertEquals(View.VISIBLE, view(R.id.rlBlocker).getVisibility());
        // paused, Robolectric's choreographer doesn't advance the 30 s animation: step its clock
        Animation a = view(R.id.rlBlocker).getAnimation();
        // The first call lets the animation take the current time as its start if it has none yet,
        // so the later calls can be offset from getStartTime.
        a.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        // One second before the 30 s end, the lock still holds.
        a.getTransformation(a.getStartTime() + 29000, new Transformation());
        assertTrue(p.getBoolean("KeyLocked", false));
        // At the full 30 s the animation ends; its end handling hides the blocker and clears
        // KeyLocked, and the stored PIN is left untouched.
        a.getTransformation(a.getStartTime() + 30000, new Transformation());
        assertEquals(View.GONE, view(R.id.rlBlocker).getVisibility());
        assertFalse(p.getBoolean("KeyLocked", false));
        assertEquals(md5("1234"), p.getString(KEY));
    }

    @Test
    public void switchKeypadAndPatternOnLockAndChangeScreens() throws Exception {
        p.setString(md5("1234"), KEY);
        start();
        assertShows(R.id.btrnLockPIN, R.id.llKeyBad);
        view(R.id.btnChangeMethod).performClick();
        // The method button swaps the two views and persists the choice as useSwipe false.
        assertShows(R.id.llKeyBad, R.id.btrnLockPIN);
        assertFalse(p.getBoolean("useSwipe", true));
        type("1234");
        idle(700);
        // Calling onFragmentInteraction with 999 leads to PINChangeFragment, as
        // changePinChecksOldThenTakesNewTwice asserts.
        main.onFragmentInteraction(999);
        idle(100);
        // The change screen starts on the keypad, following the stored useSwipe.
        assertShows(R.id.llKeyBad, R.id.btrnLockPIN);
        view(R.id.btnChangeMethod).performClick();
        assertShows(R.id.btrnLockPIN, R.id.llKeyBad);
        assertTrue(p.getBoolean("useSwipe", false));
        idle(100);
        draw(1, 3, 9, 7);
        // The drawn sequence must not appear in any log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("1236987")));
    }

    @Test
    public void wrongPinTakesIntruderPhoto() throws Exception {
        // Registers a front camera so the lock screen attaches a CameraPreview.
        frontCamera();
        p.setString(md5("1234"), KEY);
        p.setBoolean(false, "useSwipe");
        start();
        assertTrue(((ViewGroup) view(R.id.fCamera)).getChildAt(0) instanceof CameraPreview);
        assertTrue(intruders().isEmpty());
        enter("5555");
        List<Intruder> rows = intruders();
        assertEquals(1, rows.size());
        // The row keeps the wrong PIN exactly as typed, and its photo is a real file.
        assertEquals("5555", rows.get(0).Password);
        assertTrue(new File(rows.get(0).Path).isFile());
        assertTrue(rows.get(0).Path.startsWith(main.getFilesDir().getPath())); // not shared storage
    }

    @Test
    public void openingTakesPhotoWhenCaptureOnlyIfWrongIsOff() throws Exception {
        frontCamera();
        // With this off, simply opening the lock screen takes a photo within the time start idles.
        p.setBoolean(false, "CaptureOnlyIfPasswordWrong");
        p.setString(md5("1234"), KEY);
        start();
        assertEquals(1, intruders().size());
    }

    @Test
    public void changePinChecksOldThenTakesNewTwice() throws Exception {
        p.setString(md5("1234"), KEY);
        p.setBoolean(false, "useSwipe");
        start();
        type("1234");
        idle(700);
        main.onFragmentInteraction(999);
        idle(100);
        assertTrue(top() instanceof PINChangeFragment);
        // Two digits are refused with the change screen's own too-short string.
        enter("12");
        assertToast(R.string.shrt);
        // The first entry is checked against the old PIN.
        enter("9999");
        assertToast(R.string.wrong2);
        enter("1234");
        // Once the old PIN is accepted, two different new PINs produce a mismatch toast and leave
        // the old hash in place.
        enter("5678");
        enter("8765");
        assertEquals("PIN mismatch", ShadowToast.getTextOfLatestToast());
        assertEquals(md5("1234"), p.getString(KEY));
        enter("4321");
        enter("4321");
        assertEquals(md5("4321"), p.getString(KEY));
        idle(100);
        assertTrue(top() instanceof MainFragment);
    }

    private void start() {
        start(4000); // lock screen at 800 ms, camera 2 s later, opening photo 1 s after that
    }

    private void start(long ms) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start and resume before any virtual time
        // passes.
        ctl = Robolectric.buildActivity(Main_.class, launcher).setup();
        main = ctl.get();
        // Robolectric's networks have no type name, which MainFragment.isOnline reads
        for (NetworkInfo ni : main.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // The networks are patched before this idle, so the delayed work that reads them sees the
        // names.
        idle(ms);
    }

    private void idle(long ms) {
        // Runs every main-looper task that falls due within ms of virtual time, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private void type(String digits) {
        // Each character must be a digit: for '5', c - '0' is 5, which picks R.id.btn5; any other
        // character falls outside BTN.
        for (char c : digits.toCharArray())
            view(BTN[c - '0']).performClick();
    }

    private void enter(String digits) {
        type(digits);
        view(R.id.btnOk).performClick();
    }

    private void draw(int... digits) {
        View v = view(R.id.btrnLockPIN);
        float x = 0, y = 0;
        for (int i = 0; i < digits.length; i++) {
            // Cells are numbered 1 to 9 row by row; digit 9 gives column (9-1)%3 = 2 and row
            // (9-1)/3 = 2, so on a 300 px wide view x = 2.5 * 300 / 3 = 250, the centre of the
            // cell.
            x = ((digits[i] - 1) % 3 + .5f) * v.getWidth() / 3;
            y = ((digits[i] - 1) / 3 + .5f) * v.getHeight() / 3;
            // The first point presses down and every later one moves, all with event times of 0.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? ACTION_DOWN : ACTION_MOVE, x, y, 0));
        }
        // Lifting at the last point ends the gesture there.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_UP, x, y, 0));
    }

    private void assertShows(int shown, int hidden) {
        assertEquals(View.VISIBLE, view(shown).getVisibility());
        assertEquals(View.GONE, view(hidden).getVisibility());
    }

    private void assertToast(int res) {
        // Only the latest toast is compared, so an earlier one goes unchecked.
        assertEquals(main.getString(res), ShadowToast.getTextOfLatestToast());
    }

    private List<Intruder> intruders() {
        return new PUDB(main).getIntruders();
    }

    private static void frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 becomes a front-facing camera in Robolectric's camera list.
        ShadowCamera.addCameraInfo(0, info);
    }

    private static String md5(String s) throws Exception {
        // %032x left-pads with zeros, so a digest whose first byte is below 0x10 still gives 32
        // hex digits; signum 1 keeps a digest with its top bit set positive.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }
}
