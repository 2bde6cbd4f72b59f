/*
 * Exercises PIN recovery by e-mail against a local GreenMail SMTP server. setUp starts the server
 * on a free port with one user whose password is a token, points the SmtpHost and SmtpPort
 * preferences at it, stores the PIN 1234, adds a matching account, launches Main_ and taps the
 * recover button, so every test begins with RecoveryRequest set. Sending goes through the account
 * chooser, whose result pickAccount feeds back. The mailed six-digit code is stored as MD5 hex
 * under PINRecovery and typed on the keypad to reach the PIN change screen.
 */
package com.VelriRen.security.chat.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.VelriRen.security.chat.lock.activities.Main_;
import com.VelriRen.security.chat.lock.customviews.EditTextClearableEditable;
import com.VelriRen.security.chat.lock.fragments.LoginFragment;
import com.VelriRen.security.chat.lock.fragments.PINChangeFragment;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** PIN recovery by e-mail, through a GreenMail SMTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    /**
     * Serves as both the account name and the GreenMail login, so the token set in pickAccount is
     * checked as that user's password.
     */
    static final String ME = "me@gmail.com";
    GreenMail mail;
    AppParameters p;
    Main_ main;

    @Before
    public void setUp() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed again before GreenMail
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser(ME, ME, "tok-123"));
        mail.start();
        p = new AppParameters(RuntimeEnvironment.getApplication());
        p.setString("127.0.0.1", "SmtpHost");
        p.setInt(port, "SmtpPort");
        p.setString(md5("1234"), "Pdf!ghI@ujN#");
        p.setInt(1, "background"); // bundled p1: the wallpaper fails to load on a 2nd test's worker thread
        // The sending account; pickAccount returns this name from the chooser.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ME, "com.google"));
        main = Robolectric.buildActivity(Main_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle(3000);
        // Set only after launch, so from here on sending and other background work finish inside
        // the tap.
        BackgroundExecutor.setExecutor(Runnable::run);
        click("btnRecover");
        assertTrue(p.getBoolean("RecoveryRequest", false));
    }

    @After
    public void tearDown() {
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        mail.stop();
    }

    @Test
    public void mailedCodeOpensPinChangeAndNewPinEndsRecovery() throws Exception {
        // With no address kept yet, this asks for one in a dialog.
        click("btnChangeMethod");
        EditText in = dialogInput();
        in.setText("not-an-address");
        // An invalid address is refused with a toast, and the dialog comes back with the text
        // kept.
        ok();
        assertEquals(main.getString(R.string.notemail), ShadowToast.getTextOfLatestToast());
        in = dialogInput();
        assertEquals("not-an-address", in.getText().toString());
        // An ACTION_UP one pixel from the right edge lands on the clear control and empties the
        // field.
        in.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, in.getWidth() - 1, 1, 0));
        assertEquals("", in.getText().toString());
        in.setText("owner@example.org");
        ok();
        // A valid address is saved as soon as the dialog is accepted.
        assertEquals("owner@example.org", p.getString("PINRECOVERY"));

        // Accepting the address already started the chooser, so pickAccount skips the terms step.
        pickAccount("tok-123");
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        Matcher m = Pattern.compile("\\d{6}").matcher(GreenMailUtil.getBody(mail.getReceivedMessages()[0]));
        assertTrue(m.find());
        String code = m.group();
        // The code is kept only as MD5 hex under PINRecovery, a separate key from PINRECOVERY,
        // which holds the address.
        assertEquals(md5(code), p.getString("PINRecovery"));
        assertEquals("owner@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());

        // Changing only the first digit gives a wrong code of the same length: 123456 becomes
        // 923456 and 987654 becomes 087654.
        type((code.charAt(0) == '9' ? "0" : "9") + code.substring(1), "btnOk");
        assertEquals(main.getString(R.string.wrng), ShadowToast.getTextOfLatestToast());
        type(code, "btnOk");
        idle(1000);
        // The right code opens PINChangeFragment with isCorrectUser set, so the old PIN is never
        // asked for.
        PINChangeFragment change = (PINChangeFragment) top();
        assertTrue(change.isCorrectUser);
        type("5678", "btnOk");
        // Two matching entries store the new PIN and end the recovery request.
        type("5678", "btnOk");
        assertEquals(md5("5678"), p.getString("Pdf!ghI@ujN#"));
        assertFalse(p.getBoolean("RecoveryRequest", false));
    }

    @Test
    public void termsThenNoTokenOrRefusedServerSendNothing() throws Exception {
        // Because the address is already kept, sending goes through the terms dialog.
        p.setString("owner@example.org", "PINRECOVERY");
        // With no token, the send fails and no mail goes out.
        pickAccount(null);
        assertEquals(main.getString(R.string.sendingerror), ShadowToast.getTextOfLatestToast());
        // The server refuses this token as a password.
        pickAccount("wrong-token");
        assertEquals(main.getString(R.string.sendingerror), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mail.getReceivedMessages().length);
        // Failed sends leave no code hash stored.
        assertEquals("", p.getString("PINRecovery"));

        // A second tap on the recover button cancels the request and stays on LoginFragment.
        click("btnRecover");
        assertFalse(p.getBoolean("RecoveryRequest", false));
        assertTrue(top() instanceof LoginFragment);
    }

    /** Sends (through the terms dialog when the address is already kept) and answers the account chooser. */
    private void pickAccount(String token) {
        AccountManager am = AccountManager.get(main);
        // A token is stored for the account and scope only when one is given.
        if (token != null) am.setAuthToken(new Account(ME, "com.google"), "oauth2:https://mail.google.com/", token);
        // If no activity is pending, the chooser has not opened yet, so the terms dialog has to be
        // accepted first.
        if (shadowOf(main).peekNextStartedActivity() == null) {
            click("btnChangeMethod");
            assertEquals(main.getString(R.string.tc), shadowOf(dialog()).getTitle());
            ok();
        }
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser is recognised by its component, compared with a standard account-chooser
        // intent for the com.google account type.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null).getComponent(), chooser.getComponent());
        // Returns ME as the chosen account, which triggers the send.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ME));
        idle(100);
    }

    private void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private void type(String digits, String then) {
        for (char c : digits.toCharArray()) click("btn" + c);
        click(then);
    }

    private void click(String id) {
        // Ids are resolved by name, so "btn" plus a digit reaches a keypad button.
        top().getView().findViewById(main.getResources().getIdentifier(id, "id", main.getPackageName())).performClick();
        idle(1000);
    }

    private android.support.v4.app.Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private EditText dialogInput() {
        // The dialog's custom view is the clearable address field.
        return (EditTextClearableEditable) shadowOf(dialog()).getView();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        // Two zero-padded hex digits per byte give the same 32-character form as the stored
        // hashes.
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes())) b.append(String.format("%02x", x));
        return b.toString();
    }
}
