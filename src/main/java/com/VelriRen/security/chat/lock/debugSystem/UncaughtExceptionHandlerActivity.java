/*
 * Screen launched with "exception" and "error" extras after a crash. It sends a fatal exception
 * hit to the app tracker, then shows a dialog unless the ShowExceptionHandlerAgain preference is
 * false, in which case it finishes at once. Send Report opens a mail chooser, Don't Show Again
 * stores false in that preference, and cancelling closes the screen. Every path ends in finish.
 */
package com.VelriRen.security.chat.lock.debugSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.VelriRen.security.chat.lock.AppClass;
import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UncaughtExceptionHandlerActivity extends Activity {
	private String exception;
	private String errorMsg;
	AppClass app;
	AppParameters p;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.e("UN-Caught-EXCEPTION", "OnCreate");

		// This screen also reinstalls the handler, so a failure while the report is shown goes
		// through the same reporting path.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		setContentView(R.layout.debug_msg);
		p= new AppParameters(this);
		exception= getIntent().getStringExtra("exception");
		errorMsg= getIntent().getStringExtra("error");

		app=(AppClass) getApplication();
		Tracker t = app.getTracker(AppClass.TrackerName.APP_TRACKER);
		// The hit is sent before the preference check, so the exception is tracked even when the
		// dialog is suppressed.
		t.send(new HitBuilders.ExceptionBuilder().setDescription(exception).setFatal(true).build());
		AlertDialog.Builder adb= new AlertDialog.Builder(UncaughtExceptionHandlerActivity.this);
		adb.setIcon(R.mipmap.ic_launcher);
		adb.setTitle("Sorry...");
		adb.setMessage("It appears like our application has some error or exception. Please send the error report to our developers to consider this problem for better service.");
		adb.setPositiveButton("Send Report", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822") ;
				// setPackage limits the send intent to com.google.android.gm. If that package
				// cannot take it, ActivityNotFoundException is caught and a toast is shown
				// instead.
				i.setPackage("com.google.android.gm");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				i.putExtra(Intent.EXTRA_SUBJECT, "BUG Report : "+getPackageName());
				// The body holds the package name, the exception text and the error message on
				// separate lines. A missing extra appears as "null".
				i.putExtra(Intent.EXTRA_TEXT, getPackageName()+"\n"+exception+"\n"+errorMsg);
				try {
					startActivity(Intent.createChooser(i, "Send problem to Sample Studio"));
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(UncaughtExceptionHandlerActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
				// finish runs whether or not a mail client was found.
				finish(); 
			}
		});
		adb.setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The stored false makes the check below skip the dialog on every later crash.
				p.setBoolean(false, "ShowExceptionHandlerAgain");
				finish();
			}
		});
		adb.setCancelable(true);
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		// The preference defaults to true, so the dialog appears until the user picks Don't Show
		// Again.
		if(p.getBoolean("ShowExceptionHandlerAgain",true))
			adb.show();
		else finish();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
