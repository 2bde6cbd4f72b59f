/*
 * Hosts a +1 button for the app's Google Play page, plus a later button. onResume sets up the
 * button each time the activity resumes. The result that comes back through onActivityResult marks
 * "google_plus_page", which stops RankingSystem from starting this activity again.
 */
package com.VelriRen.security.chat.lock.ranking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.R;
import com.google.android.gms.plus.PlusOneButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ranking_googleplus)
public class RankingActivityGooglePlus extends Activity
{
	private String		TAG				= "RankingActivity";
	String				prayerNowPage	= "FACEBOOK_PAGE_ID";
	/**
	 * Request code handed to the +1 button; onActivityResult does not compare against it.
	 */
	private static final int PLUS_ONE_REQUEST_CODE = 7865;
	AppParameters		p;

	@ViewById
	LinearLayout		rlGooglePlus;
	
	@ViewById
	PlusOneButton	plus_one_button;
	
	@ViewById
	Button btnLater;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		p = new AppParameters(this);
	}

	@AfterViews
	void afterViews()
	{

	}

	@Click
	void btnLater()
	{
		finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Called in onResume rather than after view binding, so the button is set up again with
		// the same URL each time the activity returns to the foreground.
		plus_one_button.initialize("https://play.google.com/store/apps/details?id=" + getPackageName(), PLUS_ONE_REQUEST_CODE);

		// Button size
		plus_one_button.setSize(3);


		// How the +1 count annotation is shown next to the button
		plus_one_button.setAnnotation(2);
	}

	public boolean isOnline()
	{
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		boolean connected = false;
		for (NetworkInfo ni : netInfo)
		{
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

        // Any result code sets the flag, including RESULT_CANCELED; the two log lines are the only
        // difference.
        if (resultCode == Activity.RESULT_OK) {
            Log.d("RANK", "RESULT_OK");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d("RANK", "RESULT_CANCELED");
        }
        p.setBoolean(true, "google_plus_page");
        // The later button stays, now showing a thank-you text, and still just finishes.
        btnLater.setText(getString(R.string.thanksThanks));
        
    }

	
}
