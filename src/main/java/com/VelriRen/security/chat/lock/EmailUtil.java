/*
 * The steps must run in order on one instance, because the account name and token live in fields.
 * check() warns when no Google account exists, showGoogleAccountPicker opens the chooser, and
 * handleOnActivityResult stores the picked name. getToken then fetches the mail token off the UI
 * thread, and sendMail needs both the name and the token.
 */
package com.VelriRen.security.chat.lock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the PIN recovery code from the user's Google account: the account is picked with the
 * system chooser, its mail token comes from AccountManager and the mail goes by SMTP with XOAUTH2.
 */
public class EmailUtil {
    /**
     * Lets handleOnActivityResult recognise the chooser's result; results with other request codes
     * are ignored.
     */
    private static final int REQUEST_CODE = 1061;
    private static final String ACCOUNT_TYPE = "com.google";
    /**
     * Passed as the auth token type, so the token grants mail access and can log in to SMTP.
     */
    private static final String MAIL_SCOPE = "oauth2:https://mail.google.com/";

    private Activity act;
    private String accountName;
    private String token;

    public EmailUtil(Activity act) {
        this.act = act;
    }

    public void check() {
        // This only warns. It does not stop the later steps, which return false on their own when
        // no matching account is found.
        if (AccountManager.get(act).getAccountsByType(ACCOUNT_TYPE).length == 0) {
            Toast.makeText(act, act.getString(R.string.no_account), Toast.LENGTH_LONG).show();
        }
    }

    public void showGoogleAccountPicker(Fragment fragment) {
        // Limits the chooser to Google accounts; with false, the chooser may return at once when
        // exactly one account matches.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE},
                false, null, null, null, null);
        // Started from the fragment, so the result reaches that fragment's onActivityResult, which
        // has to pass it on to handleOnActivityResult.
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser or missing data keeps the name stored before, which may still be
        // null.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }
    }

    // blocking: call it off the UI thread
    public boolean getToken(Fragment fragment) {
        // Cleared first so that a failed attempt never leaves an old token for sendMail to use.
        token = null;
        if (accountName == null || accountName.length() == 0) {
            return false;
        }
        AccountManager am = AccountManager.get(act);
        Account account = null;
        // The account is looked up again by name because only the name comes back from the
        // chooser; an account removed since then gives false.
        for (Account a : am.getAccountsByType(ACCOUNT_TYPE)) {
            if (a.name.equals(accountName)) {
                account = a;
                break;
            }
        }
        if (account == null) {
            return false;
        }
        // An activity is passed so that AccountManager can show the consent screen if the user has
        // not yet granted mail access.
        Activity activity = fragment.getActivity() != null ? fragment.getActivity() : act;
        try {
            // getResult() waits for the account service and for any consent screen. Each kind of
            // failure is only logged and leaves the token null.
            Bundle result = am.getAuthToken(account, MAIL_SCOPE, null, activity, null, null).getResult();
            token = result.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException e) {
            Log.e("EmailUtil", "token canceled");
        } catch (AuthenticatorException e) {
            Log.e("EmailUtil", "token failed: " + e);
        } catch (IOException e) {
            Log.e("EmailUtil", "token failed: " + e);
        }
        return token != null && token.length() > 0;
    }

    public boolean sendMail(String to, String pin) {
        if (accountName == null || token == null) {
            return false;
        }
        AppParameters appParameters = new AppParameters(act.getApplicationContext());
        String host = appParameters.getString("SmtpHost");
        int port;
        boolean startTls;
        // A stored SmtpHost overrides the default: its port comes from SmtpPort (25 when unset)
        // and STARTTLS is off. With no stored host, Gmail's server on port 587 is used with
        // STARTTLS required.
        if (host.length() > 0) {
            port = appParameters.getInt("SmtpPort", 25);
            startTls = false;
        } else {
            host = "smtp.gmail.com";
            port = 587;
            startTls = true;
        }

        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.auth", "true");
        // With XOAUTH2 the token takes the place of the password in connect(), so no account
        // password is needed.
        props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        if (startTls) {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }
        // getInstance rather than getDefaultInstance, so these properties are not shared with
        // other mail sessions in the process.
        Session session = Session.getInstance(props);

        Transport transport = null;
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(accountName));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(act.getString(R.string.recovery_subject), "UTF-8");
            message.setText(act.getString(R.string.recovery_body, pin), "UTF-8");
            transport = session.getTransport("smtp");
            // Connects with an explicit host and port; the token goes where a password would.
            transport.connect(host, port, accountName, token);
            transport.sendMessage(message, message.getAllRecipients());
            return true;
        } catch (MessagingException e) {
            Log.e("EmailUtil", "sending failed: " + e);
            return false;
        } finally {
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    Log.e("EmailUtil", "closing failed: " + e);
                }
            }
        }
    }
}
