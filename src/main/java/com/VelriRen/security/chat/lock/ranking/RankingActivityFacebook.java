/*
 * Asks the user to share a promotional image to one social app at a time, stepping through three
 * targets in a fixed order. onCreate marks "NowRanking" through AppParameters and builds the share
 * title and message, and the message ends with the app's Google Play link. After the views bind,
 * afterViews shows the panel for the first target whose rank flag is still false, then starts
 * intialize on a background thread, which writes the image to dest. Each share button acts only
 * once dest names an existing file; it then sets its target's flag and closes the activity after a
 * delay.
 */
package com.VelriRen.security.chat.lock.ranking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ranking)
public class RankingActivityFacebook extends Activity
{
	private String		TAG		= "RankingActivity";

	/**
	 * Replaced by intialize with the PNG path, and the click handlers read it to decide whether
	 * sharing can start.
	 */
	private File		dest	= new File("");

	String				title	= "";
	String				msg		= "";
	AppParameters		p;

	@ViewById
	LinearLayout		rlGoogle, rlFacebook, rlTwitter;

	@ViewById
	ImageButton			btnFace, btnGoogle, btnTwitter;

	@ViewById
	Button				btnLater;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		p = new AppParameters(this);
		p.setBoolean(true, "NowRanking");

		title = getString(R.string.title_rank);
		// The link is built from the running package name, so it points at whichever build is
		// installed.
		msg = getString(R.string.msg_rank) + " --> https://play.google.com/store/apps/details?id=" + getPackageName();
	}

	@AfterViews
	void afterViews()
	{

		// When offline, no panel visibility is changed here, so the layout's defaults stay.
		if (isOnline())
		{
			if (!p.getBoolean("rank_GooglePlus", false))
			{ // gooleplus ==> twitter ==> Facebook
				rlFacebook.setVisibility(View.GONE);
				rlTwitter.setVisibility(View.GONE);
				rlGoogle.setVisibility(View.VISIBLE);
			}
			else if (!p.getBoolean("rank_twitter", false))
			{ // twitter ==> Facebook
				rlFacebook.setVisibility(View.GONE);
				rlTwitter.setVisibility(View.VISIBLE);
				rlGoogle.setVisibility(View.GONE);
			}
			else if (!p.getBoolean("rank_facebok", false))
			{ // Facebook
				// Reached only when the first two flags are true; once all three are true the
				// activity finishes instead.
				rlFacebook.setVisibility(View.VISIBLE);
				rlTwitter.setVisibility(View.GONE);
				rlGoogle.setVisibility(View.GONE);
				
				
			} else finish();
		}
		// Runs outside the online check, so the image is written whether or not a panel was
		// chosen.
		intialize();
	}

	@Background
	void intialize()
	{

		// The bundled drawable is saved as PNG at quality 100 so a real file exists to attach to
		// the share intent. Write errors are only printed, which leaves dest without a file.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pnr_chat);
		dest = getOutputMediaFile();
		try
		{
			FileOutputStream out = new FileOutputStream(dest);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Picks a path in a nested tata/data/kata directory under external storage and creates the
	 * directories when they are missing; if mkdirs fails, it delegates to createInternalFile. The
	 * name joins "feed_", the formatted time and the current milliseconds, giving
	 * feed_<yyyyMMdd_HHmmss><millis>.png, so names differ unless made in the same millisecond.
	 */
	private File getOutputMediaFile()
	{
		File outputMediaFile = null;
		File mediaStorageDir = Environment.getExternalStorageDirectory();
		File finalPathFile = new File(mediaStorageDir.getPath() + File.separator + "tata"
				+ File.separator + "data" + File.separator + "kata");

		if (!finalPathFile.exists())
		{
			if (!finalPathFile.mkdirs())
			{
				Log.d("Login", "failed to create directory");

				outputMediaFile = createInternalFile();

				return outputMediaFile;
			}
			// create file
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

			outputMediaFile = new File(finalPathFile.getPath() + File.separator + "feed_" + timeStamp + System.currentTimeMillis() + ".png");
		} else
		{
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			outputMediaFile = new File(finalPathFile.getPath() + File.separator + "feed_" + timeStamp + System.currentTimeMillis() + ".png");
		}

		return outputMediaFile;
	}

	@Click
	void btnFace()
	{
		// The file exists only once the background write has opened it, so an earlier tap does
		// nothing and leaves the flag unset.
		if (dest.exists())
		{
			share("com.facebook.katana", dest.toString(), msg, title);
			// The flag is set right after the share intent is sent, whether or not the user
			// completes the post, so this target is skipped next time.
			p.setBoolean(true, "rank_facebok");
			exit();
		}
	}

	@Click
	void btnGoogle()
	{
		if (dest.exists())
		{
			share("com.google.android.apps.plus", dest.toString(), msg, title);
			p.setBoolean(true, "rank_GooglePlus");
			exit();
		}
	}

	@Click
	void btnTwitter()
	{
		if (dest.exists())
		{
			share("com.twitter.android", dest.toString(), msg, title);
			p.setBoolean(true, "rank_twitter");
			exit();
		}
	}

	/**
	 * Finishes on the UI thread 1500 ms after being called, rather than at once.
	 */
	@UiThread(delay = 1500)
	void exit()
	{
		finish();
	}

	/**
	 * Uses the same layout and naming as getOutputMediaFile, but under the app's private files
	 * directory; returns null when the directories cannot be created.
	 */
	private File createInternalFile()
	{
		File outputMediaFile = null;
		File mediaStorageDir = getFilesDir();
		File finalPathFile = new File(mediaStorageDir.getPath() + File.separator + "tata"
				+ File.separator + "data" + File.separator + "kata");

		if (!finalPathFile.exists())
		{
			if (!finalPathFile.mkdirs())
			{
				Log.d("Login", "failed to create directory");

				return outputMediaFile;
			}
			// create file
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

			outputMediaFile = new File(finalPathFile.getPath() + File.separator + "feed_" + timeStamp + System.currentTimeMillis() + ".png");
		} else
		{
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			outputMediaFile = new File(finalPathFile.getPath() + File.separator + "feed_" + timeStamp + System.currentTimeMillis() + ".png");
		}

		return outputMediaFile;
	}

	@Click
	void btnLater()
	{
		finish();
	}

	/**
	 * Sends an ACTION_SEND restricted by setPackage to one app, with the same "title - message"
	 * text as subject and body and the image as a file Uri stream. Any exception, such as no
	 * activity in that package, is logged and swallowed, so callers carry on and still set their
	 * flag.
	 */
	public void share(String nameApp, String imagePath, String message, String title)
	{
		try
		{

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");

			share.putExtra(Intent.EXTRA_SUBJECT, title + " - " + message);
			share.putExtra(Intent.EXTRA_TEXT, title + " - " + message);

			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
			share.setPackage(nameApp);
			startActivity(share);
		} catch (Exception e)
		{
			Log.e("VM", "Exception while sending image on" + nameApp + " " + e.toString());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Returns true if any network whose type name is WIFI or MOBILE, compared ignoring case, is
	 * connected; other types never count.
	 */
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
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{

		super.onSaveInstanceState(outState);

	}

}
