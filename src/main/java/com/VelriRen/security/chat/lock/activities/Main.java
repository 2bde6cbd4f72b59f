/*
 * Runs the app's lock screen. onCreate checks the stored licence, reads whether the activity was
 * launched to authorize a package, and after 800 ms adds the login fragment. From then on,
 * fragments drive navigation by calling onFragmentInteraction with numeric action codes. The
 * background image is loaded off the UI thread, either from the system wallpaper or from a bundled
 * drawable, optionally blurred, and handed to updateBackground on the UI thread.
 * isForOnActivityResult is set whenever another screen is launched for a result and cleared in
 * onActivityResult, so onStop knows whether to finish the activity.
 */
package com.VelriRen.security.chat.lock.activities;

import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.ImageBlur;
import com.VelriRen.security.chat.lock.InAppBilling.OURutil.VelrirenBillingHelper;
import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.debugSystem.ExceptionHandler;
import com.VelriRen.security.chat.lock.fragments.ImageSelectorFragment;
import com.VelriRen.security.chat.lock.fragments.ImageSelectorFragment_;
import com.VelriRen.security.chat.lock.fragments.IntruderFragment_;
import com.VelriRen.security.chat.lock.fragments.LoginFragment_;
import com.VelriRen.security.chat.lock.fragments.MainFragment;
import com.VelriRen.security.chat.lock.fragments.MainFragment_;
import com.VelriRen.security.chat.lock.fragments.PINChangeFragment;
import com.VelriRen.security.chat.lock.fragments.PINChangeFragment_;
import com.VelriRen.security.chat.lock.fragments.SettingsFragment;
import com.VelriRen.security.chat.lock.fragments.SettingsFragment_;
import com.VelriRen.security.chat.lock.inetrfaces.OnFragmentInteractionListener;
import com.VelriRen.security.chat.lock.popup.PopupManager;
import com.VelriRen.security.chat.lock.ranking.RankingSystem;
import com.VelriRen.security.chat.lock.reciver.MyDeviceAdminReceiver;
import com.VelriRen.security.chat.lock.services.MonitorService;
import com.google.android.gms.appinvite.AppInviteInvitation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.activity_main)
public class Main extends FragmentActivity implements OnFragmentInteractionListener {

	/**
	 * Played on the blurred image view when it fades in over the plain background.
	 */
	@AnimationRes
	Animation apear_blur;

	/**
	 * imgBack holds the unblurred picture and imgBackBlured the blurred copy shown over it.
	 */
	@ViewById
	ImageView imgBack, imgBackBlured;

	AppParameters p;

	/**
	 * Holds the most recent transaction; every action that changes fragments begins a new one.
	 */
	FragmentTransaction ft;

	/**
	 * When true, pressing back goes to the home screen instead of popping back.
	 */
	boolean isAuthorizing;
	
	private Handler h;

	/**
	 * Indexed by the stored customBackIndex. An index outside 0..7 throws inside getBackground,
	 * where it is caught, leaving the current image in place.
	 */
	int[] resources = { R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5, R.drawable.p6, R.drawable.p7, R.drawable.p8, };
	/**
	 * Stays empty unless the launching intent set isAuthorizing.
	 */
	String authorizePKG = "";

	private String TAG = "Main Activity";
	/**
	 * Set right after each startActivityForResult call, so the onStop that follows while the other
	 * screen covers this one does not finish the activity.
	 */
	public boolean isForOnActivityResult = false;
	
	protected void onResume() {
		 super.onResume();
		 h.postDelayed(new Runnable() {
			 
			 @Override
			 public void run() {
			 }
		 }, 3000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Installed before anything else in onCreate, so a crash in the remaining setup also
		// reaches this handler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		p = new AppParameters(this);
		// Pro for a year ends once ValidUntill has passed: from then on there is no licence.
		if (p.getString("License").contains("Pro") && p.getLong("ValidUntill") < System.currentTimeMillis())
			p.setString("", "License");
			
		isAuthorizing = getIntent().getBooleanExtra("isAuthorizing", false);
		if (isAuthorizing)
			authorizePKG = getIntent().getStringExtra("authorizePKG");

		h=new Handler();
		// The login fragment is added through action 0 after 800 ms rather than directly in
		// onCreate.
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				onFragmentInteraction(0);
				
			}
		}, 800);
		
		
		// Created once here, then passed to the main fragment in action 1, consulted first in
		// onActivityResult, and released in onDestroy.
		velrirenBillingHelper=new VelrirenBillingHelper(this);
		popup =new PopupManager(this, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}

	@AfterViews
	void afterViews() {
		// The plain image is loaded first; the blurred copy is loaded only by action 1 (after
		// login) or action -777.
		getBackground(false);

	}

	/**
	 * Returns at once; the decoding and blurring below run on a background thread.
	 */
	@Background
	void getBackground(boolean blured) {
		try {
			Drawable d = null;

			// A stored value of 0 selects the system wallpaper; any other value selects a bundled
			// drawable.
			if (p.getInt("background") == 0) {

				WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
				d = wallpaperManager.getDrawable();

			} else {

				int index = p.getInt("customBackIndex");
				d = getResources().getDrawable(resources[index]);

			}

			if (blured) {

				// Blurs the drawable's bitmap with a radius of 100 before it is shown.
				Bitmap bit = ImageBlur.fastblur(ImageBlur.drawableToBitmap(d), 100);
				updateBackground(bit, true);

			} else {

				Bitmap bit = ImageBlur.drawableToBitmap(d);
				updateBackground(bit, false);

			}

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	@UiThread
	void updateBackground(Bitmap img, boolean animate) {
		// animate also marks which bitmap this is: a blurred bitmap goes to the overlay and fades
		// in, while a plain one replaces the base image without animation.
		if (animate) {
			imgBackBlured.setImageBitmap(img);
			imgBackBlured.setVisibility(View.VISIBLE);
			imgBackBlured.startAnimation(apear_blur);

		} else {
			imgBack.setImageBitmap(img);

		}
	}

	private FragmentManager.OnBackStackChangedListener getListener() {
		// After the back stack changes, findFragmentById returns the fragment now on top of the
		// container. If that is the main or settings fragment, it is told it has resumed so it can
		// refresh.
		FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				Log.d("MAIN", "<<<<<");
				FragmentManager manager = getSupportFragmentManager();
				if (manager != null) {
					try {
						Fragment f = manager.findFragmentById(R.id.container);

						if (f instanceof MainFragment) {

							((MainFragment) f).onFragmentResumeHandler();

						} else if (f instanceof SettingsFragment) {

							((SettingsFragment) f).onFragmentResumeHandler();

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		return result;
	}

	
	@Override
	public void onBackPressed() {
		// Starts the home screen in a new task and finishes, so back never returns to the screen
		// that launched this activity.
		if (isAuthorizing) {
			Log.d(TAG, "onBackPressed Intent ---> Category_Home");
			
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			
			finish();
		} else {
			
			Log.d(TAG, "onBackPressed ---> super.onBackPressed()"); 
			super.onBackPressed();
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Google api
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private int REQUEST_INVITE = 2506;

	public VelrirenBillingHelper velrirenBillingHelper;

	// ///////////////////
	// Invitations Task //
	// ///////////////////
	public void onInviteClicked() {
		// The result comes back to onActivityResult under REQUEST_INVITE.
		Intent intent = new AppInviteInvitation.IntentBuilder("AppLock").setMessage("Try No.1 AppLocK in the world." ).setDeepLink(Uri.parse("https://play.google.com/store/apps/details?id=com.VelriRen.security.chat.lock&hl=en")).build();
		startActivityForResult(intent, REQUEST_INVITE);
		isForOnActivityResult=true;
	}
	
	protected void onStop() {
		
		super.onStop();
		
		 // The monitor service is started on every stop, whether or not the activity finishes.
		 Intent i=new Intent( this,MonitorService.class);
		 startService(i);
		 
		 // The activity finishes whenever it leaves the screen, except while it waits on a result
		 // (the device admin, invitation or purchase screen), so returning to it goes through the login fragment again.
		 if(!isForOnActivityResult)
			finish();
		 
		 // Skipped when action 2 has already shown its own rating prompt.
		 if(!isFastFinish)
		 RankingSystem.ShowGooglePlusAndGooglePlayRank(this);
		 
	}
	private boolean isFastFinish=false;
	/**
	 * Codes: 0 login, 1 main screen after a delay, 2 exit, 3 settings, 4 device-admin request, 888
	 * intruder view, 999 and -999 PIN change, 777 image selector, -777 background reload. Any
	 * other code does nothing.
	 */
	public void onFragmentInteraction(int action) {
		if (action == 0) {
			try {
				ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
				// Not put on the back stack, so pressing back cannot pop the login fragment.
				ft.add(R.id.container, new LoginFragment_());
				ft.commit();

				// Each call with action 0 registers one more listener.
				getSupportFragmentManager().addOnBackStackChangedListener(getListener());
			} catch (Exception e) {

				e.printStackTrace();

			}

		} else if (action == 1) {

			h=new Handler ();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (isFinishing())
						return; // left within the 600 ms: the state is saved, so a commit would throw
					ft = getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
					// Added on top of the login fragment rather than replacing it, and given the
					// activity's shared billing helper.
					MainFragment_ mainFragment=new MainFragment_();
					mainFragment.setVelrirenBillingHelper(velrirenBillingHelper);
					ft.add(R.id.container, mainFragment);
					ft.commit();
					// The blurred background fades in together with the main fragment.
					getBackground(true);
					
				}
			}, 600);
			

		} else if (action == 2) {
			// Set before finish, so the onStop that follows skips its own rating prompt.
			isFastFinish=true;
			Main.this.finish();
			RankingSystem.ShowFacebookRank(this);

		} else if (action == 3) {
			ft = getSupportFragmentManager().beginTransaction();
			// The second pair of animations runs when back pops this entry.
			ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);
			SettingsFragment_ settingsF = new SettingsFragment_();
			ft.add(R.id.container, settingsF);
			// A back-stack entry lets back pop the settings fragment and fires the listener, which
			// refreshes the fragment below it.
			ft.addToBackStack(null);
			ft.commit();

		} else if (action == 4) {
			// Asks the system to make this app a device administrator; the result returns to
			// onActivityResult with request code 32165.
			ComponentName mDeviceAdminSample = new ComponentName(this, MyDeviceAdminReceiver.class);
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_msg));
			
			startActivityForResult(intent, 32165);
			isForOnActivityResult=true;
			
		} else if (action == 888) {
			
			ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);
			ft.add(R.id.container, new IntruderFragment_());
			ft.addToBackStack(null);
			ft.commit();
		} else if (action == 999) {
			
			ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);
			ft.add(R.id.container, new PINChangeFragment_());
			ft.addToBackStack(null);
			ft.commit();

		} else if (action == -999) {
			
			ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);
			
			PINChangeFragment f=new PINChangeFragment_();
			// -999 opens the same fragment with isCorrectUser already true, while 999 leaves it at
			// its default.
			f.isCorrectUser=true;
			
			ft.add(R.id.container, f);
			ft.addToBackStack(null);
			ft.commit();

		} else if (action == 777) {

			ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);
			ImageSelectorFragment f = new ImageSelectorFragment_();
			ft.add(R.id.container, f);
			ft.addToBackStack(null);
			ft.commit();

		} else if (action == -777) {
			
			// Reloads both layers, plain and blurred, after the background choice has changed.
			getBackground(false);
			getBackground(true);

		}
	}
	
	
	private PopupManager popup;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG,"onActivityResult");
		
		
		// Cleared first, so the next onStop finishes the activity again.
		isForOnActivityResult=false;
		boolean isHandledBilling = false;

		// The billing helper gets the result first, and super runs only if the helper did not
		// handle it. The invitation check below runs either way.
		isHandledBilling=velrirenBillingHelper.onActivityResult(requestCode, resultCode, data);
		
		if(!isHandledBilling)
			super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_INVITE) {
			
			if (resultCode == RESULT_OK) {

				String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
				Toast.makeText(this, "Thanks, Invitations sent to " + ids.length + " of your friends.", Toast.LENGTH_LONG).show();
				
				// The invite count is added up only while the one-year process flag is set. For
				// example, a stored count of 3 plus 2 new invitations saves 5.
				if ( p.getBoolean("isOneYearProcess", false)) {
					
					final int noInviateUsers = p.getInt("GoogleInvitationsCount", 0) + ids.length;
					
					p.setInt(noInviateUsers, "GoogleInvitationsCount");
					
					
					// The popup is anchored to the background image view.
					popup.showProUpdate1YearProcess(imgBack);

				}

			} else {
				Toast.makeText(this, "Sending failed", Toast.LENGTH_LONG).show();
			}
		}

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "@#$ onDestroy");
		// Releases the billing helper created in onCreate.
		if (velrirenBillingHelper != null) {
			velrirenBillingHelper.onDestroy();
	
		}

	}
	
}
