/*
 * Lets a user who knows the current PIN set a new one, either by keypad digits or by a drawn
 * pattern turned into a string. Every entry goes through handleOK, which works as a small state
 * machine. First the entry is checked against the stored MD5 hex hash. Once isCorrectUser is true,
 * the next entry is held in PIN, and the one after must match it before its hash replaces the
 * stored value and the fragment pops off the back stack. A mismatch clears PIN and restarts the
 * new-PIN step, while the "useSwipe" flag decides which input is visible.
 */
package com.VelriRen.security.chat.lock.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.db.PUDB;
import com.VelriRen.security.chat.lock.inetrfaces.OnFragmentInteractionListener;
import com.VelriRen.security.chat.lock.lockpattern.widget.LockPatternUtils;
import com.VelriRen.security.chat.lock.lockpattern.widget.LockPatternView;

import java.security.MessageDigest;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EFragment(R.layout.fragment_pin_change)
public class PINChangeFragment extends Fragment {

    @ViewById
    Button btnRecover;
    @ViewById
    Button btnOk;
    @ViewById
    ImageButton btnChangeMethod;
    @ViewById
    Button btn0;
    @ViewById
    Button btn1;
    @ViewById
    Button btn2;
    @ViewById
    Button btn3;
    @ViewById
    Button btn4;
    @ViewById
    Button btn5;
    @ViewById
    Button btn6;
    @ViewById
    Button btn7;
    @ViewById
    Button btn8;
    @ViewById
    Button btn9;
    @ViewById
    FrameLayout fCamera;

    @ViewById
    EditText edtPIN;

    @ViewById
    LinearLayout llKeyBad;

    @AnimationRes
    Animation apear_disapear_mask;

    /**
     * The first entry of the new PIN. Empty means handleOK is still waiting for that first entry.
     */
    String PIN = "";

    PUDB db;
    AppParameters p;

    private OnFragmentInteractionListener mListener;
    /**
     * This field is public, so it may already be true when the view is built. In that case
     * afterView shows the new-PIN hint and handleOK skips the old-PIN check.
     */
    public boolean isCorrectUser = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p = new AppParameters(getActivity().getApplicationContext());
        db = new PUDB(getActivity());

    }
    @AfterViews
    void afterView(){
        Log.d("Login Fragment","after views");
        // When useSwipe is false, the keypad is shown and the toggle button shows the swipe icon,
        // so the icon always names the other mode.
        if (!p.getBoolean("useSwipe", false)) {
            btnChangeMethod.setImageResource(R.drawable.swipe);
            btrnLockPIN.setVisibility(View.GONE);
            llKeyBad.setVisibility(View.VISIBLE);
        } else {
            btnChangeMethod.setImageResource(R.drawable.keypad);
            btrnLockPIN.setVisibility(View.VISIBLE);
            llKeyBad.setVisibility(View.GONE);
        }
        if(isCorrectUser) {
               edtPIN.setHint(getString(R.string.hint));


        }
        // The listener is attached here because btrnLockPIN is injected only once the views exist.
        btrnLockPIN.setOnPatternListener(mLockPatternViewListener);
        btrnLockPIN.setTactileFeedbackEnabled(true);
        btrnLockPIN.setInStealthMode(false);
    }
    @ViewById
    LockPatternView btrnLockPIN;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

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

    @Click
    void btnChangeMethod() {
        // Switching modes works only above API level GINGERBREAD_MR1. On older levels a toast is
        // shown and the stored mode stays as it is.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {

            if (p.getBoolean("useSwipe", false)) {
                p.setBoolean(false, "useSwipe");
                btnChangeMethod.setImageResource(R.drawable.swipe);
                btrnLockPIN.setVisibility(View.GONE);
                llKeyBad.setVisibility(View.VISIBLE);
            } else {
                p.setBoolean(true, "useSwipe");
                btnChangeMethod.setImageResource(R.drawable.keypad);
                btrnLockPIN.setVisibility(View.VISIBLE);

                llKeyBad.setVisibility(View.GONE);
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            Toast.makeText(getActivity(), getString(R.string.nots),
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Click
    void btnOk() {
        // Keypad entries shorter than 4 characters are rejected and cleared. Pattern entries reach
        // handleOK directly and skip this length check.
        if (edtPIN.getText().toString().length() < 4) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.shrt), Toast.LENGTH_SHORT).show();
            edtPIN.setText("");
        } else {
            handleOK(edtPIN.getText().toString(), true);

        }
    }

    Handler h = new Handler();

    /**
     * Example: the stored hash is of "1234". Entering 1234 sets isCorrectUser. Then "5678" is held
     * in PIN, and "5678" again saves its hash and leaves the screen. Entering "5679" instead would
     * reset PIN and ask for the new PIN from the start.
     */
    private void handleOK(String pinCode, boolean help) {
        if (isCorrectUser) {
            // In case password is correct
            if (PIN.length() == 0) {
                // check if first time
                btrnLockPIN.setSuccess(true);

                PIN = pinCode;
                edtPIN.setHint(getString(R.string.gain));
                edtPIN.setText("");

            } else if (PIN.compareTo(pinCode) == 0) {

                btrnLockPIN.setSuccess(true);

                // The new hash is written before the back stack is popped, and any pending
                // RecoveryRequest flag is cleared once the PIN has been replaced.
                p.setString(md5(pinCode), "Pdf!ghI@ujN#");
                getFragmentManager().popBackStack();
                if (p.getBoolean("RecoveryRequest", false))
                     p.setBoolean(false, "RecoveryRequest");

            } else {
                btrnLockPIN.setSuccess(false);
                Toast.makeText(getActivity().getApplicationContext(),
                        "PIN mismatch", Toast.LENGTH_SHORT).show();
                PIN = "";
                edtPIN.setHint(getString(R.string.eyp));
                edtPIN.setText("");
            }

        } else {
            // Compares the stored hash string with the lowercase hex MD5 of the entry.
            if (p.getString("Pdf!ghI@ujN#").compareTo(md5(pinCode)) == 0) {
                btrnLockPIN.setSuccess(true);

                isCorrectUser = true;
                edtPIN.setText("");
                edtPIN.setHint(getString(R.string.eyp2));

            } else if (p.getString("Pdf!ghI@ujN#").compareTo(md5(pinCode)) != 0) {
                btrnLockPIN.setSuccess(false);

                // When help is false, a wrong entry only marks the pattern view as failed. Both
                // callers pass true.
                if (help) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.wrong2), Toast.LENGTH_SHORT).show();
                    edtPIN.setText("");
                    edtPIN.setHint(getString(R.string.enter));
                }
            }

        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and formats each byte with %02X as
     * two hex digits, lowercased at the end. For example, byte 0x0A becomes "0A" and then "0a",
     * giving 32 characters for the 16-byte digest. Any exception returns an empty string.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("md5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02X", messageDigest[i]));
            return hexString.toString().toLowerCase();

        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Appends the digit to the current text. There is no length limit here.
     */
    private void writeDigit(int dig) {
        edtPIN.setText(edtPIN.getText().toString() + dig);
    }


    // region Lock Pattern
    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            Log.d("PINcHANGER", "pattern detected"); // the pattern itself is the secret: kept out of the log

            // The pattern is turned into a string by LockPatternUtils and then handled exactly
            // like a keypad entry that passed the length check.
            handleOK(LockPatternUtils.patternToString_1_9(pattern),true);

        }

    };

// endregion
}
