/*
 * Shows the app's centered popups: the purchase offer, the current license, the invitation-based
 * free-year flow and the support form, plus a drop-down share menu. Each one is inflated from a
 * layout using the context given at construction. The centered popups all share the popupWindow
 * field, so every show method first calls dismiss() to close whatever is open before replacing it.
 * The share menu has its own field and is reused between calls. License state is read from and
 * written to AppParameters under keys such as "License", "ValidUntill" and
 * "GoogleInvitationsCount". The purchase and invite buttons cast the context to Main, so those
 * paths need a Main instance.
 */
package com.VelriRen.security.chat.lock.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.activities.Main;

import java.util.Date;

public class PopupManager {

    private static final String TAG = "POPupManager";
    /**
     * Shared by every centered popup; each show method overwrites it, so only the most recently
     * shown one can be dismissed through it.
     */
    private PopupWindow popupWindow;
    AppParameters appParameters;

    private PopupWindow popupWindowRanking;
    /**
     * Last support-type chooser, kept so that touching the type field does not stack a second
     * dialog while one is showing.
     */
    private AlertDialog mAlertDialog;
    /**
     * One listener serves all five share-menu buttons, so it has to tell them apart by the clicked
     * view.
     */
    View.OnClickListener onClickListener;
    /**
     * Used for inflating and for AppParameters, and cast to Main in the purchase and invite
     * handlers.
     */
    Context cont;

    public PopupManager(Context context, View.OnClickListener onCLickListener) {
        cont = context;
        onClickListener = onCLickListener;
        appParameters = new AppParameters(context);
    }

    /**
     * Offers the paid upgrade and, to users without a Pro license, the free one-year route through
     * invitations.
     */
    public void showProUpdate(final View viewParent) {
        dismiss();
        View popupView;
        LayoutInflater layoutInflater = (LayoutInflater) cont
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupView = layoutInflater.inflate(R.layout.popup_buy, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);


        Button btnUpdate = (Button) popupView.findViewById(R.id.btnUpdate);
        Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
        Button btnUpdateFree1Year = (Button) popupView.findViewById(R.id.btnUpdateFree1Year);
        // Any License text containing "Pro" hides the free-year offer, including the "Full Pro
        // version for 1 Year" value written by the invitation flow, so it cannot be claimed again
        // from here.
        if (appParameters.getString("License").contains("Pro")) {
            btnUpdateFree1Year.setVisibility(View.GONE);
        }
        btnUpdateFree1Year.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showProUpdate1Year(viewParent);
            }
        });
        btnUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Launching purchase FLOW");
                popupWindow.dismiss();
                ((Main) cont).velrirenBillingHelper.IntializeBuy();

            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Taps outside are not treated as a dismissal, so the popup stays until a button or
        // dismiss() closes it.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.PopupAnimation2);
        // Centered in the window that viewParent belongs to; viewParent only supplies that window.
        popupWindow.showAtLocation(viewParent, Gravity.CENTER, 0, 0);

    }

    public void showCurrentLicense(final View viewParent) {
        dismiss();
        // A License value shorter than two characters, together with mIsPremium false, counts as
        // no license and redirects to the purchase offer instead.
        if (appParameters.getString("License").length() < 2 && !appParameters.getBoolean("mIsPremium", false)) {
            showProUpdate(viewParent);
        } else {

            View popupView;
            LayoutInflater layoutInflater = (LayoutInflater) cont
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            popupView = layoutInflater.inflate(R.layout.popup_current_lisence, null);

            popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);


            ImageView imgLicense = (ImageView) popupView.findViewById(R.id.imgLicense);
            Button btnUpdate = (Button) popupView.findViewById(R.id.btnUpdate);
            Button btnThanks = (Button) popupView.findViewById(R.id.btnThanks);
            TextView txtLessAds = (TextView) popupView.findViewById(R.id.txtLessAds);
            TextView txtNoAds = (TextView) popupView.findViewById(R.id.txtNoAds);
            TextView txtLicenseTitle = (TextView) popupView.findViewById(R.id.txtLicenseTitle);
            TextView txtValidUntill = (TextView) popupView.findViewById(R.id.txtValidUntill);

            // Pro is tested before Pre, so a value containing both is shown as Pro.
            if (appParameters.getString("License").contains("Pro")) {
                imgLicense.setImageResource(R.drawable.pro1);
                // ValidUntillString is the yyyy-MM-dd text stored when the free year is granted.
                txtValidUntill.setText("License Finish after " + appParameters.getString("ValidUntillString"));
                txtLicenseTitle.setText("Pro Version");
                btnUpdate.setVisibility(View.VISIBLE);
                txtLessAds.setVisibility(View.VISIBLE);
                txtNoAds.setVisibility(View.GONE);


            } else if (appParameters.getString("License").contains("Pre")) {
                imgLicense.setImageResource(R.drawable.permuim);
                txtValidUntill.setText("Full Version Forever");
                txtLicenseTitle.setText("Premium Version");
                btnUpdate.setVisibility(View.GONE);
                txtLessAds.setVisibility(View.GONE);
                txtNoAds.setVisibility(View.VISIBLE);

            } else {
                txtValidUntill.setText("");
                txtLicenseTitle.setText("");
                imgLicense.setImageResource(R.drawable.ic_launcher);

            }
            // From the Pro view this reopens the purchase offer, where the free-year button is
            // then hidden.
            btnUpdate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    showProUpdate(viewParent);


                }
            });
            btnThanks.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            popupWindow.setOutsideTouchable(false);
            popupWindow.setAnimationStyle(R.style.PopupAnimation2);
            popupWindow.showAtLocation(viewParent, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Progress screen for the invitation route: shows how many invitations were sent and unlocks
     * the year at 20.
     */
    public void showProUpdate1YearProcess(final View viewParent) {
        dismiss();
        View popupView;
        LayoutInflater layoutInflater = (LayoutInflater) cont
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupView = layoutInflater.inflate(R.layout.popup_buy_1_year_process, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);


        Button btnUpdate = (Button) popupView.findViewById(R.id.btnUpdate);
        Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
        ImageButton btnShare = (ImageButton) popupView.findViewById(R.id.btnShare);

        TextView txtCount = (TextView) popupView.findViewById(R.id.txtCount);
        txtCount.setText(appParameters.getInt("GoogleInvitationsCount", 0) + " Invitations sent.");

        // At 20 or more the claim button pulses (5 percent, 300 ms per swing); below that the
        // share button pulses (10 percent, 600 ms) instead. Both repeat forever, reversing, around
        // a pivot 50 px from the view's top-left corner.
        if (appParameters.getInt("GoogleInvitationsCount", 0) >= 20) {
            ScaleAnimation anim = new ScaleAnimation(1f, 1.05f, 1f, 1.05f, 50f, 50f);
            anim.setDuration(300);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            btnUpdate.startAnimation(anim);
        } else {
            ScaleAnimation animo = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, 50f, 50f);
            animo.setDuration(600);
            animo.setRepeatCount(Animation.INFINITE);
            animo.setRepeatMode(Animation.REVERSE);
            btnShare.startAnimation(animo);
        }

        btnShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Marks the one-year process as under way before handing off to Main's invite
                // flow; Cancel clears the same flag.
                appParameters.setBoolean(true, "isOneYearProcess");
                ((Main) cont).onInviteClicked();
            }
        });
        btnUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read again on click rather than taken from the label shown when the
                // popup opened.
                if (appParameters.getInt("GoogleInvitationsCount", 0) >= 20) {
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.getTime();
                    // Expiry is now plus one calendar year; Calendar clamps a leap day to the last
                    // day of February.
                    cal.add(java.util.Calendar.YEAR, 1);
                    Date dateAfterOneYear = cal.getTime();

                    // This License text contains "Pro", so showCurrentLicense takes its Pro branch
                    // and showProUpdate hides the free offer afterwards.
                    appParameters.setString("Full Pro version for 1 Year", "License");

                    long mValidUntillTime = dateAfterOneYear.getTime();
                    // Epoch milliseconds are kept for comparisons, and a separate yyyy-MM-dd
                    // string is kept for display.
                    appParameters.setLoong(mValidUntillTime, "ValidUntill");
                    // DateFormat.format returns a CharSequence; appending "" turns it into a
                    // String.
                    appParameters.setString( DateFormat.format("yyyy-MM-dd", dateAfterOneYear)+"", "ValidUntillString");

                    popupWindow.dismiss();
                    showCurrentLicense(viewParent);

                } else {

                    // Only reached below 20, so the remaining number is 20 minus the count. For
                    // example, 13 sent gives "You still have to send 7 invitations".
                    Toast.makeText(cont, "You still have to send "+(20-appParameters.getInt("GoogleInvitationsCount", 0))+" invitations. to get FREE PRO version." , Toast.LENGTH_LONG).show();

                }
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                appParameters.setBoolean(false, "isOneYearProcess");
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.PopupAnimation2);
        popupWindow.showAtLocation(viewParent, Gravity.CENTER, 0, 0);
    }

    /**
     * Explains the free year. Its confirm button opens the invitation progress screen; no billing
     * call is made from here.
     */
    public void showProUpdate1Year(final View viewParent) {
        dismiss();
        View popupView;
        LayoutInflater layoutInflater = (LayoutInflater) cont
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupView = layoutInflater.inflate(R.layout.popup_buy_1_year, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);


        Button btnUpdate = (Button) popupView.findViewById(R.id.btnUpdate);
        Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);

        btnUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Launching purchase FLOW");
                popupWindow.dismiss();
                showProUpdate1YearProcess(viewParent);

            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.PopupAnimation2);
        popupWindow.showAtLocation(viewParent, Gravity.CENTER, 0, 0);
    }

    /**
     * Created on first use and kept for the manager's lifetime, so later calls only toggle its
     * visibility.
     */
    private PopupWindow popupWindowShare;

    public void showAndToggleShareNetworks(final View anchor) {
        // When the share menu is hidden, this closes a centered popup first. dismiss() closes only
        // one window per call.
        if (popupWindowShare == null || !popupWindowShare.isShowing())
            dismiss(); // a showing share popup is left for the toggle below to close
        // The first call builds the menu and shows it at once; later calls go to the toggle
        // branch.
        if (popupWindowShare == null) {

            View popupView;
            LayoutInflater layoutInflater = (LayoutInflater) cont
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            popupView = layoutInflater.inflate(R.layout.popup_share, null);

            popupWindowShare = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);


            ImageButton btnFace = (ImageButton) popupView.findViewById(R.id.btnFace);
            ImageButton btnTwitter = (ImageButton) popupView.findViewById(R.id.btnTwitter);
            ImageButton btnGoogle = (ImageButton) popupView.findViewById(R.id.btnGplus);
            ImageButton btnSend = (ImageButton) popupView.findViewById(R.id.btnSend);
            ImageButton btnSupport = (ImageButton) popupView.findViewById(R.id.btnSupport);


            // The menu does not close itself on these clicks; the shared listener decides what
            // happens.
            btnFace.setOnClickListener(onClickListener);
            btnTwitter.setOnClickListener(onClickListener);
            btnGoogle.setOnClickListener(onClickListener);
            btnSend.setOnClickListener(onClickListener);
            btnSupport.setOnClickListener(onClickListener);


            popupWindowShare.setAnimationStyle(R.style.PopupAnimationDropDown);
            // Drops down directly below the anchor, with no offset.
            popupWindowShare.showAsDropDown(anchor, 0, 0);

        } else {
            if (popupWindowShare.isShowing()) {
                popupWindowShare.dismiss();
            } else {
                popupWindowShare.showAsDropDown(anchor, 0, 0);
            }
        }

    }

    /**
     * Closes at most one popup, checking the share menu first, then popupWindow, then
     * popupWindowRanking. If the share menu and a centered popup are both open, a second call is
     * needed to close the other. Returns true when something was closed, so a caller can tell
     * whether the call did anything.
     */
    public boolean dismiss() {
        if (popupWindowShare != null && popupWindowShare.isShowing()) {
            popupWindowShare.dismiss();
        } else if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else if (popupWindowRanking != null && popupWindowRanking.isShowing()) {
            popupWindowRanking.dismiss();
        } else {
            return false;
        }
        return true;
    }

    public void showSuportPopup(final Activity act, final View parentView, int selectedIndex) {
        dismiss();
        // Inflates with the activity's base context rather than cont; act itself is kept for
        // dialogs and for starting the mail chooser.
        final Context context = act.getBaseContext();

        View popupView;
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupView = layoutInflater.inflate(R.layout.popup_support, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);


        Button btnSend = (Button) popupView.findViewById(R.id.btnSend);
        Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);

        final EditText edtType = (EditText) popupView.findViewById(R.id.edtType);

        final EditText edtEmail = (EditText) popupView.findViewById(R.id.edtEmail);

        final EditText edtTitle = (EditText) popupView.findViewById(R.id.edtTitle);

        final EditText edtMessage = (EditText) popupView.findViewById(R.id.edtMessage);

        // A non-negative selectedIndex preselects that entry of supportType and must be inside the
        // array, or the lookup throws. A negative index shows entry 0 only as a hint, the same
        // text the chooser uses as its title.
        if (selectedIndex >= 0) {
            edtType.setText(context.getResources().getStringArray(R.array.supportType)[selectedIndex]);
        } else {
            edtType.setHint(context.getResources().getStringArray(R.array.supportType)[0]);
        }

        // Returning true consumes every touch, so the keyboard never opens for this field. The
        // isShowing check stops the down and up events of one tap from each opening a dialog.
        edtType.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mAlertDialog == null) {
                    showChoices(act, edtType);
                } else if (!mAlertDialog.isShowing()) {
                    showChoices(act, edtType);
                }
                return true;
            }
        });

        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The rfc822 type narrows the chooser to mail apps.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                // Subject is the title followed by the type in parentheses, e.g. "Crash (Bug)".
                // The body lists type, sender address and message on separate lines.
                i.putExtra(Intent.EXTRA_SUBJECT, edtTitle.getText() + " (" + edtType.getText() + ")");
                i.putExtra(Intent.EXTRA_TEXT, edtType.getText() + "\n" + edtEmail.getText() + "\n" + edtMessage.getText());
                try {
                    act.startActivity(Intent.createChooser(i, "Send by e-mail"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(act, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                // The form closes whether or not a mail app was found.
                popupWindow.dismiss();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true); // the form's fields take typing
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.PopupAnimation2);
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    /**
     * Entry 0 of supportType is the dialog title and only entries from index 1 are listed, so a
     * click at position which maps back to index which + 1; the first row is index 1.
     */
    private void showChoices(final Activity act, final EditText edtType) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(act);
        builderSingle.setIcon(R.drawable.support);
        // Cancelable, so back or an outside tap closes the chooser without changing the field.
        builderSingle.setCancelable(true);

        builderSingle.setTitle(act.getResources().getStringArray(R.array.supportType)[0]);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(act, android.R.layout.select_dialog_singlechoice);
        for (int i = 1; i < act.getResources().getStringArray(R.array.supportType).length; i++) {
            arrayAdapter.add(act.getResources().getStringArray(R.array.supportType)[i]);
        }

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = act.getResources().getStringArray(R.array.supportType)[which + 1];
                        edtType.setText(strName);
                    }
                });
        // Replaces the previous dialog reference, which the touch handler checks before opening
        // another.
        mAlertDialog = builderSingle.create();
        mAlertDialog.show();
    }
}
