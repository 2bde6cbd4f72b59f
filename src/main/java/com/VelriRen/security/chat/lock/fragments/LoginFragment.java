/*
 * Runs one lock screen that creates a PIN or pattern, checks it on later launches, and checks a
 * mailed recovery code, while the front camera takes a photo on failed tries. onCreate reads the
 * settings and the launching intent, and afterView then picks the recovery or the regular layout;
 * both layouts end in intializeCamera, which opens the camera a little later. Keypad digits, the
 * text watcher, the OK button and the pattern view all feed handleOK, which compares the md5 hex
 * of the input with the value stored under "Pdf!ghI@ujN#", removes this fragment and reports a
 * code to the host's listener. The destroyed flag is shared with the delayed runnables so they
 * skip their work once the view is gone.
 */
package com.VelriRen.security.chat.lock.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.CameraPreview;
import com.VelriRen.security.chat.lock.EmailUtil;
import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.customviews.EditTextClearableEditable;
import com.VelriRen.security.chat.lock.db.PUDB;
import com.VelriRen.security.chat.lock.inetrfaces.OnFragmentInteractionListener;
import com.VelriRen.security.chat.lock.lockpattern.widget.LockPatternUtils;
import com.VelriRen.security.chat.lock.lockpattern.widget.LockPatternView;
import com.VelriRen.security.chat.lock.model.Intruder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

// this fragment for creating, recovering & login
@EFragment(R.layout.fragment_loginn)
public class LoginFragment extends Fragment {

    /**
     * Injected animations. disapear_to_down also acts as the lockout timer, because
     * handleWrongEntry lifts the block only when this animation ends.
     */
    @AnimationRes
    Animation apear_disapear_mask, disapear_to_down, apear_logo;
    /**
     * True when the launching intent asks to unlock a given package. A correct PIN then stores
     * authorizePKG and reports code 2 instead of 1.
     */
    boolean isAuthorizing;
    /**
     * Created only when a recovery mail is being sent, or when the account picker returns. It
     * stays null before that.
     */
    EmailUtil eml;
    PUDB db;
    @ViewById
    Button
            btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnRecover, btnOk;
    @ViewById
    ImageView imgHeader, imgApp;
    @ViewById
    RelativeLayout rlBlocker;
    @ViewById
    ImageButton btnChangeMethod;
    @ViewById
    EditText edtPIN;
    @ViewById
    LinearLayout llKeyBad;
    @ViewById
    LockPatternView btrnLockPIN;
    /**
     * First entry while a new PIN is being created. Empty means the next entry is the first one;
     * non-empty means the next entry must match it.
     */
    String PIN = "";
    AppParameters appParameters;
    /**
     * Failed tries. Reaching 5 shows the blocker and sets KeyLocked, and both are reset when the
     * blocker animation ends.
     */
    int wrongAttemptsCount = 0;
    private OnFragmentInteractionListener mListener;

    private Camera mCamera;
    private CameraPreview mCameraPreview;
    /**
     * Set in onDestroyView and onDestroy, and read by every delayed runnable before it touches
     * views or the camera.
     */
    private boolean destroyed = false;
    /**
     * Stays empty unless the fragment is authorizing. setAppInfo looks up this package's icon, and
     * a correct PIN saves it under "authorizePKG".
     */
    String authorizePKG = "";
    /**
     * Created on the thread that builds the fragment, which is the UI thread, so the posted
     * runnables run there too.
     */
    Handler handler = new Handler();
    @ViewById
    FrameLayout fCamera;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appParameters = new AppParameters(getActivity().getApplicationContext());
        // Read before the views exist so that afterViewRegular can already rely on it when it
        // calls setAppInfo.
        isAuthorizing = getActivity().getIntent().getBooleanExtra("isAuthorizing", false);
        if (isAuthorizing) {
            authorizePKG = getActivity().getIntent().getStringExtra("authorizePKG");
        }
        db = new PUDB(getActivity());
    }

    @AfterViews
    void afterView() {
        Log.d("Login Fragment", "after views");
        // Shows the header logo 1000 ms after the views are ready, unless the view has been
        // destroyed by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    imgHeader.setVisibility(View.VISIBLE);
                    imgHeader.startAnimation(apear_logo);
                }
            }
        },1000);

        // RecoveryRequest is a saved setting that btnRecover flips. In recovery mode OK checks the
        // mailed code and the method button sends that code.
        if (appParameters.getBoolean("RecoveryRequest", false)) {
            afterViewWithBinRecovery();
        } else {
            afterViewRegular();
        }
        // The pattern listener is set in both modes, so a drawn pattern always goes to handleOK.
        btrnLockPIN.setOnPatternListener(mLockPatternViewListener);
        btrnLockPIN.setTactileFeedbackEnabled(true);
        btrnLockPIN.setInStealthMode(false);
    }

    /**
     * The recover button becomes a back arrow and the method button becomes send. No text watcher
     * is added here, so in this mode only OK checks the typed code.
     */
    private void afterViewWithBinRecovery() {
        btnRecover.setText("<--");
        btnChangeMethod.setImageResource(R.drawable.send);
        edtPIN.setHint(getString(R.string.enter_pin));
        intializeCamera();
    }

    /**
     * AndroidAnnotations runs this on the UI thread 2000 ms after the call. It opens the front
     * camera and adds its preview. If a PIN exists and CaptureOnlyIfPasswordWrong is false, it
     * takes one photo 1000 ms after the preview is added. Any exception is only logged, so the
     * screen still works without a camera.
     */
    @UiThread(delay = 2000)
    void intializeCamera() {
        Log.i("Login Fragment", "intializing");
        try {
            if (!destroyed) {
                mCamera = getCameraInstance();
                // getCameraInstance returns null when no front camera opens. The preview is then
                // built with null, and a later captureImage fails inside its own catch.
                mCameraPreview = new CameraPreview(getActivity(), mCamera);
                fCamera.addView(mCameraPreview);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if((appParameters.getString("Pdf!ghI@ujN#").length() >0)){
                            if(!appParameters.getBoolean("CaptureOnlyIfPasswordWrong", true)){
                                if (!destroyed)
                                captureImage();
                            }
                        }
                    }
                },1000);
            } else {
                Log.e("Login Fragment", "EXIT Intiating Camera");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Regular mode, used both for first-time PIN creation and for normal unlocking.
     */
    private void afterViewRegular() {
        if(isAuthorizing){
            setAppInfo();
        }
        btnRecover.setText(getString(R.string.str));
        // useSwipe defaults to true, which shows the pattern view. The button shows the icon of
        // the other method, the one a tap switches to.
        if (!appParameters.getBoolean("useSwipe", true)) {
            btnChangeMethod.setImageResource(R.drawable.swipe);
            btrnLockPIN.setVisibility(View.GONE);
            llKeyBad.setVisibility(View.VISIBLE);
        } else {
            btnChangeMethod.setImageResource(R.drawable.keypad);
            btrnLockPIN.setVisibility(View.VISIBLE);
            llKeyBad.setVisibility(View.GONE);
        }
        // A lockout survives restarts. The count is set to 5, and handleWrongEntry raises it to 6,
        // which passes its >= 5 test, so the blocker shows again at once and replays its full
        // animation.
        if (appParameters.getBoolean("KeyLocked", false)) {
            wrongAttemptsCount = 5;
            handleWrongEntry();
        }

        edtPIN.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // we don't want to key intercept if no PIN powered
                if (appParameters.getString("Pdf!ghI@ujN#").length() == 0)
                    return;
                // Every change of the text is checked without help, so a wrong partial entry never
                // counts as a failure and only an exact match unlocks. Example: with PIN 1234
                // stored, typing checks "1", "12" and "123" silently, and "1234" matches and
                // closes the screen.
                if (edtPIN.getText().toString().length() > 0) {
                    handleOK(edtPIN.getText().toString(), false);
                }
            }
        });
        intializeCamera();
    }

    /**
     * If the package is not installed, the exception is printed and imgApp keeps its layout image.
     */
    private void setAppInfo() {
        try {
            Drawable icon = getActivity().getPackageManager()
                    .getApplicationIcon(authorizePKG);
            imgApp.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Walks all cameras and opens the first front-facing one that opens without error. A failing
     * front camera is logged and the search goes on. It returns null when there is none.
     */
    private Camera getCameraInstance() {
        Camera c = null;
        int camIdx, cameraCount;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    c = Camera.open(camIdx);
                    return c;
                } catch (RuntimeException e) {
                    Log.e("Login Fragment", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        return c;
    }
    /**
     * An empty click handler makes the blocker overlay clickable, so during a lockout it consumes
     * taps that would otherwise reach the keypad beneath it.
     */
    @Click
    public void rlBlocker() {

    }
    private File getOutputMediaFile() {
        // the app's own storage: other apps must not read the folder names taken from the PIN's hash
        File mediaStorageDir = getActivity().getFilesDir();
        // The folder comes from the stored hash: three 10-character slices of the 32-character
        // hex, e.g. "0123456789abcdef0123456789abcdef" gives 0123456789/abcdef0123/456789abcd. The
        // stored value must have at least 30 characters, or substring throws.
        File finalPathFile = new File(mediaStorageDir.getPath() + File.separator +
                appParameters.getString("Pdf!ghI@ujN#").substring(0, 10) + File.separator +
                appParameters.getString("Pdf!ghI@ujN#").substring(10, 20) + File.separator +
                appParameters.getString("Pdf!ghI@ujN#").substring(20, 30));
        File file;
        // The file name is "feed_", then the timestamp in yyyyMMdd_HHmmss form, then epoch
        // milliseconds, then ".data". The milliseconds keep two shots in the same second apart. If
        // mkdirs fails, createInternalFile tries the same path once more.
        if (!finalPathFile.exists()) {
            if (!finalPathFile.mkdirs()) {
                Log.d("Login", "failed to create directory");
                file = createInternalFile();
            } else {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date());
                file =
                        new File(finalPathFile.getPath() + File.separator + "feed_" + timeStamp
                                + System.currentTimeMillis() + ".data");

            }
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date());
            file =
                    new File(finalPathFile.getPath() + File.separator + "feed_" + timeStamp
                            + System.currentTimeMillis() + ".data");

        }
        return file;
    }

    /**
     * Same path as getOutputMediaFile, but returns null when the folder still can't be made, and
     * onPictureTaken then skips the save.
     */
    private File createInternalFile() {
        File mediaStorageDir =getActivity().getFilesDir();
        File finalPathFile = new File(mediaStorageDir.getPath() + File.separator +
                appParameters.getString("Pdf!ghI@ujN#").substring(0, 10) + File.separator +
                appParameters.getString("Pdf!ghI@ujN#").substring(10, 20) + File.separator +
                appParameters.getString("Pdf!ghI@ujN#").substring(20, 30));
        File file;
        if (!finalPathFile.exists()) {
            if (!finalPathFile.mkdirs()) {
                Log.d("Login", "failed to create directory");
                file =null;
            } else {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date());
                file =
                        new File(finalPathFile.getPath() + File.separator + "feed_" + timeStamp
                                + System.currentTimeMillis() + ".data");

            }
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date());
            file =
                    new File(finalPathFile.getPath() + File.separator + "feed_" + timeStamp
                            + System.currentTimeMillis() + ".data");

        }
        return file;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener. The cast error is rethrown with a message
        // naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Works only once a PIN exists. It takes a photo first, then 500 ms later, after
     * captureImage's 300 ms preview restart, it flips RecoveryRequest, removes this fragment and
     * reports 0 to the host.
     */
    @Click
    void btnRecover() {
        if((appParameters.getString("Pdf!ghI@ujN#").length() >0)){
            captureImage();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) return; // a quick second tap: the first one already left this screen
                    // invert
                    if (appParameters.getBoolean("RecoveryRequest", false))
                        appParameters.setBoolean(false, "RecoveryRequest");
                    else

                        appParameters.setBoolean(true, "RecoveryRequest");
                    FragmentTransaction ft = getActivity().getSupportFragmentManager()
                            .beginTransaction();

                    ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                    ft.remove(LoginFragment.this);
                    ft.commit();
                    mListener.onFragmentInteraction(0);
                }
            },500);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each call counts one failure. At 5 or more it saves KeyLocked and slides the blocker away;
     * the listener is set before the animation's first frame, so onAnimationEnd still fires. The
     * lockout lasts as long as disapear_to_down runs, then the count and KeyLocked are cleared.
     */
    void handleWrongEntry() {
        wrongAttemptsCount++;
        if (wrongAttemptsCount >= 5) {
            appParameters.setBoolean(true, "KeyLocked");
            rlBlocker.setVisibility(View.VISIBLE);
            rlBlocker.startAnimation(disapear_to_down);
            getActivity().openOptionsMenu();
            getActivity().closeOptionsMenu();
            disapear_to_down.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rlBlocker.setVisibility(View.GONE);
                    wrongAttemptsCount = 0;
                    appParameters.setBoolean(false, "KeyLocked");

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Each step has its own try, so release still runs when stopPreview throws. The field is then
     * nulled, so a second call does nothing.
     */
    void confirmStoppingCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e("Login", "Already Preview Stopped");
            }
            try {
                mCamera.release();
            } catch (Exception e) {
                Log.e("Login", "Already Preview Released");
            }
            mCamera = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true; // the screen is gone: the delayed header and camera must not run
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("LoginFragment", "Login Destroyed");
        destroyed = true;
        // The camera is released only here, not in onDestroyView, so a photo being saved as the
        // view goes away can still finish.
        confirmStoppingCamera();
    }

    /**
     * Each digit button appends through writeDigit, and the new text goes straight through the
     * text watcher.
     */
    @Click
    void btn0() {
        writeDigit(0);

    }

    @Click
    void btn1() {
        writeDigit(1);
    }

    @Click
    void btn2() {
        writeDigit(2);
    }

    @Click
    void btn3() {
        writeDigit(3);
    }

    @Click
    void btn4() {
        writeDigit(4);
    }

    @Click
    void btn5() {
        writeDigit(5);
    }

    @Click
    void btn6() {
        writeDigit(6);
    }

    @Click
    void btn7() {
        writeDigit(7);
    }

    @Click
    void btn8() {
        writeDigit(8);
    }

    @Click
    void btn9() {
        writeDigit(9);
    }

    /**
     * In recovery mode this button sends the recovery code. Otherwise it toggles between pattern
     * and keypad and saves the choice, but only on API levels above FROYO; at FROYO or below it
     * only shows a message.
     */
    @Click
    void btnChangeMethod() {

        if (appParameters.getBoolean("RecoveryRequest", false)) {
            createAndSendPINRecovery(false);
            Log.d("LoginFragment", "sending recovery BIN");
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            if (appParameters.getBoolean("useSwipe", true)) {
                appParameters.setBoolean(false, "useSwipe");
                btnChangeMethod.setImageResource(R.drawable.swipe);
                btrnLockPIN.setVisibility(View.GONE);
                llKeyBad.setVisibility(View.VISIBLE);
            } else {
                appParameters.setBoolean(true, "useSwipe");
                btnChangeMethod.setImageResource(R.drawable.keypad);
                btrnLockPIN.setVisibility(View.VISIBLE);
                llKeyBad.setVisibility(View.GONE);
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            Toast.makeText(getActivity(), getString(R.string.support), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * With a valid saved address and takePermission false, it shows a notice whose OK calls this
     * again with true. With true, it creates EmailUtil and opens the account picker, whose result
     * arrives in onActivityResult and leads to getTokenAndSendEmail. An invalid address opens
     * askForEmailAddress, whose valid entry is saved and calls this with true, skipping the
     * notice.
     */
    private void createAndSendPINRecovery(boolean takePermission) {
        Log.d("Login", "createAndSendPINRecovery");
        String email = appParameters.getString("PINRECOVERY");
        if (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            Log.d("Login", "1 receipt email found");
            if (!takePermission) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.tc));
                builder.setMessage(getString(R.string.better_security));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createAndSendPINRecovery(true);
                    }
                });
                builder.show();
            } else {
                eml = new EmailUtil(getActivity());
                eml.check();
                eml.showGoogleAccountPicker(this);
            }
        } else {
            askForEmailAddress(email.trim());

        }
    }

    /**
     * Runs on a background thread. After the token and the mail both succeed, it stores the md5 of
     * the new code under "PINRecovery", a key separate from "PINRECOVERY" that holds the address,
     * so handleOKreCOVERY accepts the code only after a successful send. Any failure or exception
     * ends in the error toast.
     */
    @Background
    void getTokenAndSendEmail() {
        try {
            if (eml.getToken(this)) {
                String PINN = createPIN();
                if (eml.sendMail(appParameters.getString("PINRECOVERY"), PINN)) {
                    showMessage(getString(R.string.sentto) + appParameters.getString("PINRECOVERY"));
                    appParameters.setString(md5(PINN), "PINRecovery");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showMessage(getString(R.string.sendingerror));
    }

    /**
     * Six independent digits 0-9 joined as text, so leading zeros stay, e.g. 0,4,7,0,1,9 gives
     * "047019". There are 1,000,000 possible codes.
     */
    private String createPIN() {
        SecureRandom r = new SecureRandom();
        return "" + r.nextInt(10) + r.nextInt(10) + r.nextInt(10) + r.nextInt(10) + r.nextInt(10) + r.nextInt(10);
    }

    @UiThread
    void showMessage(String s) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Login", "onActivityResult");
        if (resultCode != Activity.RESULT_OK)
            return; // no account picked: nothing to send
        if (eml == null) // the screen was made anew while the picker was open
            eml = new EmailUtil(getActivity());
        // Passes the picker result to EmailUtil before sending, since getTokenAndSendEmail asks
        // the same instance for a token.
        eml.handleOnActivityResult(requestCode, resultCode, data);
        getTokenAndSendEmail();
    }

    /**
     * The dialog is prefilled with the last text. An invalid entry reopens the same dialog with
     * that text plus a toast. Cancel does nothing, so no mail is sent.
     */
    private void askForEmailAddress(String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.TC));
        builder.setMessage(getString(R.string.youmust));
        final EditTextClearableEditable input = new EditTextClearableEditable(
                getActivity());
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(getString(R.string.entermail));
        input.setText(email);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Patterns.EMAIL_ADDRESS.matcher(input.getText().toString().trim()).matches()) {
                    appParameters.setString(input.getText().toString().trim(), "PINRECOVERY");
                    createAndSendPINRecovery(true);
                } else {
                    askForEmailAddress(input.getText().toString().trim());
                    Toast.makeText(getActivity(), getString(R.string.notemail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cncl), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * In recovery mode OK checks the mailed code. Otherwise fewer than 4 characters are rejected,
     * the field is cleared and a photo is taken. Longer input goes to handleOK with help, and this
     * press is what counts a wrong PIN, while the watcher's silent checks never do.
     */
    @Click
    void btnOk() {
        if (appParameters.getBoolean("RecoveryRequest", false)) {
            handleOKreCOVERY(edtPIN.getText().toString());
        } else if (!appParameters.getBoolean("RecoveryRequest", false)) {

            if (edtPIN.getText().toString().length() < 4) {

                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.tooshort),
                        Toast.LENGTH_SHORT).show();
                edtPIN.setText("");
                // not allowed to hit wrong and capture image if power off
                if((appParameters.getString("Pdf!ghI@ujN#").length() >0)){
                captureImage();
            }
            } else handleOK(edtPIN.getText().toString(),true);
        }
    }

    /**
     * takePicture stops the preview, so it is restarted after 300 ms to allow later shots. A null
     * camera throws inside the try and is only logged, so without a camera no photo is taken and
     * nothing else changes.
     */
    void captureImage(){

        try {
            mCamera.takePicture(null, null, mPicture);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCamera.startPreview();
                    } catch (Exception e) {

                        if (e != null) {
                            Log.e("Tag", e.toString());
                        } else {
                            Log.e("Tag", "Error in Image capturing");
                        }
                    }
                }
            },300);
        } catch (Exception e) {
            if (e != null) {
                Log.e("Tag", e.toString());
            } else {
                Log.e("Tag", "Error in Image capturing");
            }
        }
    }

    /**
     * Receives the JPEG bytes, writes them to a new file, then records an Intruder with the time
     * in milliseconds, the path, lastPIN and IsSeen false, and saves LastIntruderTime. The
     * database row and the time are written only after the file write succeeds; write errors are
     * only printed.
     */
    PictureCallback mPicture = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("Login", "Picture Taken");
            File pictureFile = getOutputMediaFile();
            if (pictureFile != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                    Date date = new Date();
                    Intruder mIntruder = new Intruder();
                    mIntruder.Time = date.getTime() + "";
                    mIntruder.Path = pictureFile.getAbsolutePath();
                    mIntruder.Password = lastPIN;
                    mIntruder.IsSeen = false;
                    db.addIntruder(mIntruder);
                    appParameters.setString(date.getTime() + "", "LastIntruderTime");
                    Log.d("Login", "Picture Saved " + pictureFile.getAbsolutePath());

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    };
    /**
     * The last input given to handleOK, typed text or a pattern string, saved with each photo.
     */
    String lastPIN = "";
    /**
     * With no stored hash it creates a PIN: the first entry goes into PIN, and a matching second
     * entry stores its md5 and reports 1, e.g. "1235" then "1235" saves the hash, while "1235"
     * then "1236" empties PIN and asks again. With a stored hash, a match reports 2 when
     * authorizing or 1 otherwise. A mismatch with withHelp false only marks the pattern as failed.
     */
    private void handleOK(String s, boolean withHelp) {
        lastPIN = s;
        if (appParameters.getString("Pdf!ghI@ujN#").length() == 0) {

            if (PIN.length() == 0) {
                btrnLockPIN.setSuccess(true);
                PIN = s;
                edtPIN.setHint(getString(R.string.enteragain));
                edtPIN.setText("");
            } else if (PIN.compareTo(s) == 0) {
                btrnLockPIN.setSuccess(true);
                appParameters.setString(md5(s), "Pdf!ghI@ujN#");
                // close
                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();

                ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                ft.remove(this);
                ft.commit();
                mListener.onFragmentInteraction(1);
            } else {
                btrnLockPIN.setSuccess(false);
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mis),
                        Toast.LENGTH_SHORT).show();
                PIN = "";
                edtPIN.setHint(getString(R.string.again));
                edtPIN.setText("");
            }

        } else {
            if (appParameters.getString("Pdf!ghI@ujN#").compareTo(md5(s)) == 0) {
                btrnLockPIN.setSuccess(true);
                edtPIN.setTextColor(Color.GREEN);
                if (isAuthorizing) {
                    appParameters.setString(authorizePKG, "authorizePKG");
                    // close
                    FragmentTransaction ft = getActivity().getSupportFragmentManager()
                            .beginTransaction();

                    ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                    ft.remove(this);
                    ft.commit();
                    mListener.onFragmentInteraction(2);
                } else {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager()
                            .beginTransaction();

                    ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                    ft.remove(this);
                    ft.commit();
                    mListener.onFragmentInteraction(1);
                }
            } else if (appParameters.getString("Pdf!ghI@ujN#").compareTo(md5(s)) != 0) {
                btrnLockPIN.setSuccess(false);
                // Only OK presses and finished patterns pass withHelp true, so only they take a
                // photo and count toward the 5-try lockout.
                if(withHelp){
                captureImage();
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.wrong), Toast.LENGTH_SHORT)
                        .show();
                edtPIN.setText("");
                edtPIN.setHint(getString(R.string.enterr));
                    handleWrongEntry();
                } }
        }

    }

    /**
     * Needs a hash saved by a successful mail. A match removes this fragment and reports -999. A
     * mismatch takes a photo, clears the field and counts a failure. With no code yet it only
     * shows the request message.
     */
    private void handleOKreCOVERY(String s) {

        if (appParameters.getString("PINRecovery").length() > 0) {

            if (appParameters.getString("PINRecovery").compareTo(md5(s)) == 0) {

                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();

                ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                ft.remove(this);
                ft.commit();

                mListener.onFragmentInteraction(-999);
            } else if (appParameters.getString("PINRecovery").compareTo(md5(s)) != 0) {
                captureImage();
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.wrng),
                        Toast.LENGTH_SHORT).show();
                edtPIN.setText("");
                edtPIN.setHint(getString(R.string.Enter));
                handleWrongEntry();

            }

        } else {
            showMessage(getString(R.string.request));

        }

    }

    /**
     * Hashes the string's default-charset bytes and writes each of the 16 digest bytes as two hex
     * digits, so the result is 32 lowercase characters, e.g. byte 0x0A becomes "0a". Any exception
     * leaves the result empty.
     */
    public String md5(String s) {
        String hashword = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte[] md5hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < md5hash.length; i++) {
                hexString.append(String.format("%02X", md5hash[i]));
            }
            hashword = hexString.toString().toLowerCase();

        } catch (Exception e) {

        }
        return hashword;
    }



    private void writeDigit(int i) {
        // Appends the digit to the current text, e.g. "12" plus 3 gives "123". setText fires the
        // text watcher, so each tap is checked right away.
        edtPIN.setText(edtPIN.getText().toString() + i);

    }

    /**
     * Only onPatternDetected acts. The finished pattern becomes a string through LockPatternUtils
     * and goes to handleOK with help, so each wrong pattern counts toward the lockout.
     */
    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {

        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {

            handleOK(LockPatternUtils.patternToString_1_9(pattern), true);

        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }
    };

}
