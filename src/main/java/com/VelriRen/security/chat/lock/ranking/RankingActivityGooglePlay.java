/*
 * Shows a non-cancelable dialog that asks the user to rate the app on Google Play; it is built in
 * onCreate over the annotated layout. The positive button opens the store listing and then
 * finishes. The negative button finishes and clears the "PlayAppRanked" flag, which RankingSystem
 * checks before starting this activity again.
 */
package com.VelriRen.security.chat.lock.ranking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_ranking_inter)
public class RankingActivityGooglePlay extends Activity {
	private String TAG = "RankingActivity";
	AppParameters p;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		p = new AppParameters(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.we_would_be_pleased);
		builder.setPositiveButton(R.string.rank,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Tries the market scheme first; if startActivity throws, the same intent
						// is retried with an http store URL, and an exception there is not caught.
						try {
							intent.setData(Uri.parse("market://details?id="
									+ getPackageName()));
							startActivity(intent);
						} catch (Exception e) {
							intent.setData(Uri
									.parse("http://market.android.com/details?id="
											+ getPackageName()));
							startActivity(intent);
						}
						// The flag is set only when a WIFI or MOBILE network is connected, so an
						// offline tap leaves the prompt eligible next time.
						if (isOnline()) {
							p.setBoolean(true, "PlayAppRanked");

						}
						finish();
					}
				});
		// Without cancel, the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
						finish();
						p.setBoolean(false, "PlayAppRanked");

					}
				});
		builder.show();

	}

	@AfterViews
	void afterViews() {
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Same check as in RankingSystem: true when any WIFI or MOBILE network is connected.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		boolean connected = false;
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					connected = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					connected = true;
		}
		return connected;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

}
