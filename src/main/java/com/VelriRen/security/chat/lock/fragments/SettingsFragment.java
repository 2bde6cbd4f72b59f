/*
 * Lets the user change lock settings. The check boxes write LockRecents and
 * CaptureOnlyIfPasswordWrong to AppParameters. The buttons either ask the host activity to act
 * through onFragmentInteraction codes (4 device admin, 888 intruders, 999 PIN, 777 background) or
 * open PopupManager's share and support popups. refresh() reloads the check boxes and the
 * device-admin label from stored state on each resume and whenever the host calls
 * onFragmentResumeHandler. The host must implement OnFragmentInteractionListener.
 */
package com.VelriRen.security.chat.lock.fragments;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.inetrfaces.OnFragmentInteractionListener;
import com.VelriRen.security.chat.lock.popup.PopupManager;
import com.VelriRen.security.chat.lock.reciver.MyDeviceAdminReceiver;

import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings)
public class SettingsFragment extends Fragment {

    @ViewById
    CheckBox chkLockRecents;
    @ViewById
    CheckBox chkCaptureOnlyIfPasswordWrong;
    @ViewById
    Button btnDeviceAdmin;
    @ViewById
    Button btnIntruders;
    @ViewById
    Button btnChangePIN;
    @ViewById
    Button btnBackground;
    @ViewById
    ImageButton btnShareApp;

    AppParameters p;
    private PopupManager popup;
    private OnFragmentInteractionListener mListener;

    private String TAG = "SettingsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p = new AppParameters(getActivity().getApplicationContext());
        // One listener serves every popup button and dispatches on the clicked view's id.
        popup = new PopupManager(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btnSupport) {
                    // The support popup is anchored at the share button.
                    popup.showSuportPopup(getActivity(), btnShareApp, -1);
                } else if (id == R.id.btnFace) {
                    shareApp("com.facebook.katana");
                } else if (id == R.id.btnTwitter) {
                    shareApp("com.twitter.android");
                } else if (id == R.id.btnGplus) {
                    shareApp("com.google.android.apps.plus");
                } else if (id == R.id.btnSend) {
                    // btnSend shares through the system chooser instead of a fixed app.
                    shareApp(null);
                }
            }
        });
    }

    // null network: let the user choose the app
    private void shareApp(String networkPackage) {
        popup.dismiss();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // The shared text ends with a store page link built from this app's package name.
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.title_rank) + " - " + getString(R.string.msg_rank)
                + " --> https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        try {
            if (networkPackage != null) {
                // setPackage sends the intent straight to that app; if the app is not installed,
                // startActivity throws ActivityNotFoundException, which is caught below.
                i.setPackage(networkPackage);
                startActivity(i);
            } else {
                startActivity(Intent.createChooser(i, "Share via"));
            }
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No app to share with: " + networkPackage);
            Toast.makeText(getActivity(), "The app is not installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @CheckedChange
    void chkLockRecents(boolean isChecked) {
        // Compared first because setChecked in refresh() also fires this handler; only a real
        // change writes the value and sets settingsUpdated.
        if (isChecked != p.getBoolean("LockRecents", false)) {
            p.setBoolean(isChecked, "LockRecents");
            p.setBoolean(true, "settingsUpdated");
        }
    }

    @CheckedChange
    void chkCaptureOnlyIfPasswordWrong(boolean isChecked) {
        // Written on every change, including ones refresh() causes. With nothing stored, the first
        // refresh checks the box and so saves the default true.
        p.setBoolean(isChecked, "CaptureOnlyIfPasswordWrong");
    }

    @Click
    void btnDeviceAdmin() {
        mListener.onFragmentInteraction(4);
    }

    @Click
    void btnIntruders() {
        mListener.onFragmentInteraction(888);
    }

    @Click
    void btnChangePIN() {
        mListener.onFragmentInteraction(999);
    }

    @Click
    void btnBackground() {
        mListener.onFragmentInteraction(777);
    }

    @Click
    void btnShareApp() {
        popup.showAndToggleShareNetworks(btnShareApp);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void onFragmentResumeHandler() {
        Log.d(TAG, "onFragmentResumeHandler");
        refresh();
    }

    private void refresh() {
        // Returns early before the views are injected or after detaching, so a call from the host
        // at that point does nothing.
        if (getActivity() == null || chkLockRecents == null)
            return;

        chkLockRecents.setChecked(p.getBoolean("LockRecents", false));
        // Default true: with nothing stored, the box shows as checked.
        chkCaptureOnlyIfPasswordWrong.setChecked(p.getBoolean("CaptureOnlyIfPasswordWrong", true));

        DevicePolicyManager mDPM = (DevicePolicyManager) getActivity()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mDeviceAdminSample = new ComponentName(getActivity(),
                MyDeviceAdminReceiver.class);
        // Reads fresh on each refresh whether MyDeviceAdminReceiver is an active device admin,
        // since that can change outside this screen.
        if (mDPM.isAdminActive(mDeviceAdminSample))
            btnDeviceAdmin.setText(R.string.device_admin_on);
        else
            btnDeviceAdmin.setText(R.string.device_admin_off);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the activity, so a host without the interface fails
            // when attaching.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the host activity after detaching.
        mListener = null;
    }

}
