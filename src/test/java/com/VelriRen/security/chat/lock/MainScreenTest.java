/*
 * Exercises the main screen reached after a first launch and the screens that open from it: the
 * locked-app list and the add-app drawer, the lock-method picker, the alert icon, settings
 * toggles, the share and support popups, the intruder photo viewer, the background choice and
 * device admin. openMain creates the PIN 1234 on the keypad so every test starts on MainFragment,
 * and openSettings goes one step further. setUp makes AndroidAnnotations background work run
 * inline and tearDown restores it. click idles the main looper a second after its taps so delayed
 * UI settles before the assertions, and view searches the whole activity rather than one fragment.
 */
package com.VelriRen.security.chat.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.VelriRen.security.chat.lock.activities.Main_;
import com.VelriRen.security.chat.lock.db.PUDB;
import com.VelriRen.security.chat.lock.fragments.*;
import com.VelriRen.security.chat.lock.model.*;
import com.VelriRen.security.chat.lock.reciver.MyDeviceAdminReceiver;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Main screen, settings, intruder viewer, background and device admin, from the launcher through a new PIN. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppParameters p = new AppParameters(app);
	/**
	 * Its Robolectric shadow lets tests switch the app's admin receiver on and off.
	 */
	private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
	/**
	 * The app's own admin receiver, which the add-admin intent must name.
	 */
	private final ComponentName admin = new ComponentName(app, MyDeviceAdminReceiver.class);
	private ActivityController<Main_> ctl;
	private Main_ main;

	@Before
	public void setUp() {
		// Background-annotated work now runs on the calling thread, so loads finish inside the
		// call that starts them.
		BackgroundExecutor.setExecutor(Runnable::run);
		// Robolectric's networks have no type name
		for (NetworkInfo n : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
			ReflectionHelpers.setField(n, "mTypeName", n.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
	}

	@After
	public void tearDown() {
		// Restores the real executor so later tests are not left running tasks inline.
		BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
	}

	@Test
	public void mainScreenLocksAddsAppAndSavesOnLeaving() throws Exception {
		install("com.whatsapp", "WhatsApp");
		install("com.viber.voip", "Viber");
		install("org.example.notes", "Notes");
		openMain();
		ListView list = view(R.id.listApps);
		// Only two rows appear: Notes starts outside the locked list.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("WhatsApp", text(row.findViewById(R.id.txtName)));
		// Marks the first row active; it is saved that way on leaving.
		row.findViewById(R.id.chkActive).performClick();

		// Opens the drawer that lists the other launcher apps.
		click(R.id.sldHandle, 1);
		ListView all = view(R.id.listAllApps);
		assertEquals(1, all.getAdapter().getCount()); // neither the locked apps nor this app
		// Adding Notes shows a toast of its label followed by R.string.added.
		all.performItemClick(null, 0, 0);
		assertEquals("Notes" + app.getString(R.string.added), ShadowToast.getTextOfLatestToast());

		String[] methods = app.getResources().getStringArray(R.array.LockMethods);
		// Ten steps right stop at index 8 and ten steps left stop at 0, so the method index is
		// clamped to 0..8 rather than wrapping.
		click(R.id.btnRight, 10);
		assertEquals(methods[8], text(view(R.id.txtMethod)));
		click(R.id.btnLeft, 10);
		assertEquals(methods[0], text(view(R.id.txtMethod)));
		click(R.id.btnRight, 2);

		// Pausing is what writes the list, the method and settingsUpdated to preferences.
		ctl.pause();
		// The list is stored as JSON under pkges, with the added app appended after the original
		// two.
		AppLookUp[] saved = new Gson().fromJson(p.getString("pkges"), AppLookUp[].class);
		assertEquals("org.example.notes", saved[2].pkgName);
		// The untouched second row stays inactive.
		assertTrue(saved[0].active && !saved[1].active && saved[2].active);
		assertEquals(2, p.getInt("currentMethod"));
		assertTrue(p.getBoolean("settingsUpdated", false));
	}

	@Test
	public void leavingWhileTheAppListLoadsDoesNotCrash() {
		openMain();
		List<Runnable> loads = new ArrayList<>();
		// From now on tasks are only queued, so the drawer's load is still pending when the
		// activity is destroyed.
		BackgroundExecutor.setExecutor(loads::add);
		// Any uncaught exception becomes a test failure.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { throw new AssertionError(e); });
		click(R.id.sldHandle, 1);
		ctl.pause().stop().destroy();
		// Runs the loads after destroy; their late completion must throw nothing.
		loads.forEach(Runnable::run);
		idle(1000);
	}

	@Test
	public void laterRunsShowTheSavedListWithoutSystemScreensAndTheSavedMethod() throws Exception {
		install("com.whatsapp", "WhatsApp");
		// The saved list holds a system admin screen and an app that is not installed; only the
		// latter is shown, and the newly installed app is not added.
		p.setString("[{\"pkgName\":\"com.android.settings.DeviceAdminAdd\"},{\"pkgName\":\"org.example.mail\"}]", "pkges");
		p.setInt(4, "currentMethod");
		openMain();
		Adapter list = ((ListView) view(R.id.listApps)).getAdapter();
		assertEquals(1, list.getCount());
		assertEquals("org.example.mail", ((AppLookUp) list.getItem(0)).pkgName);
		assertEquals(app.getResources().getStringArray(R.array.LockMethods)[4], text(view(R.id.txtMethod)));
	}

	@Test
	public void alertIconShowsForAdminOffNoRecoveryMailOrAnIntruderUnseenForAnHour() {
		// Admin is on, but there is no recovery address yet, so the icon still shows.
		shadowOf(dpm).setActiveAdmin(admin);
		MainFragment mainScreen = openMain();
		View alert = view(R.id.imgAlert);
		assertEquals(View.VISIBLE, alert.getVisibility()); // no recovery e-mail

		p.setString("me@example.org", "PINRECOVERY");
		dpm.removeActiveAdmin(admin);
		// Re-evaluates the icon without recreating the fragment.
		mainScreen.onFragmentResumeHandler();
		assertEquals(View.VISIBLE, alert.getVisibility());

		shadowOf(dpm).setActiveAdmin(admin);
		PUDB db = new PUDB(app);
		// Arguments are path, time in milliseconds as a string, seen flag and PIN, as the viewer
		// tests show; this unseen intruder is one minute old.
		db.addIntruder("x", "" + (System.currentTimeMillis() - 60_000), false, "1");
		mainScreen.onFragmentResumeHandler();
		// With admin on, an address set and the only unseen intruder a minute old, the icon hides.
		assertEquals(View.GONE, alert.getVisibility());

		// An unseen intruder two hours old (7,200,000 ms) is past the hour and brings the icon
		// back.
		db.addIntruder("y", "" + (System.currentTimeMillis() - 7_200_000), false, "2");
		mainScreen.onFragmentResumeHandler();
		assertEquals(View.VISIBLE, alert.getVisibility());
	}

	@Test
	public void settingsSavesTogglesOpensScreensAndBackRefreshes() {
		MainFragment mainScreen = openSettings();
		// Settings goes on top of the main fragment, which is only hidden.
		assertTrue(mainScreen.isHidden());
		CheckBox recents = view(R.id.chkLockRecents), capture = view(R.id.chkCaptureOnlyIfPasswordWrong);
		// CaptureOnlyIfPasswordWrong is on by default.
		assertTrue(capture.isChecked());
		// Each toggle writes its preference at once and flags settingsUpdated.
		recents.performClick();
		capture.performClick();
		assertTrue(p.getBoolean("LockRecents", false) && p.getBoolean("settingsUpdated", false));
		assertFalse(p.getBoolean("CaptureOnlyIfPasswordWrong", true));

		click(R.id.btnChangePIN, 1);
		assertTrue(top() instanceof PINChangeFragment);
		// Admin is switched on while the change screen is showing, so going back must refresh the
		// settings label.
		shadowOf(dpm).setActiveAdmin(admin);
		back();
		assertEquals(app.getString(R.string.device_admin_on), text(view(R.id.btnDeviceAdmin)));
		back();
		// The second back returns to the very same main fragment and shows it again.
		assertSame(mainScreen, top());
		assertFalse(mainScreen.isHidden());
	}

	@Test
	public void supportButtonOfShareOpensFormWhoseSendMailsIt() {
		openSettings();
		click(R.id.btnShareApp, 1);
		popup().findViewById(R.id.btnSupport).performClick();
		assertTrue(shadowOf(app).getLatestPopupWindow().isFocusable()); // else no keyboard reaches the form
		((EditText) popup().findViewById(R.id.edtTitle)).setText("Crash");
		((EditText) popup().findViewById(R.id.edtMessage)).setText("It stops");
		popup().findViewById(R.id.btnSend).performClick();

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The title is followed by a space and a parenthesized part, which is empty here.
		assertEquals("Crash ()", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The message follows two newlines.
		assertEquals("\n\nIt stops", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Sending also dismisses the form.
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void shareButtonTogglesItsPopupAndClosesOthersFirst() {
		openSettings();
		click(R.id.btnShareApp, 1);
		PopupWindow share = shadowOf(app).getLatestPopupWindow();
		// A second tap on share closes its own popup, and a third reopens it.
		click(R.id.btnShareApp, 1);
		assertFalse(share.isShowing());
		click(R.id.btnShareApp, 1);
		assertTrue(share.isShowing());
		popup().findViewById(R.id.btnSupport).performClick();
		PopupWindow support = shadowOf(app).getLatestPopupWindow();
		// While the support form is open, tapping share closes the form and leaves the share popup
		// showing.
		click(R.id.btnShareApp, 1);
		assertFalse(support.isShowing());
		assertTrue(share.isShowing());
	}

	@Test
	public void deletingThePhotoOnTheFirstPageShowsAndMarksTheNext() throws Exception {
		PUDB db = new PUDB(app);
		// These paths point at no file, so only the texts on the pages are checked.
		db.addIntruder("/none1.data", "1000", false, "1111");
		db.addIntruder("/none2.data", "2000", false, "2222");
		openSettings();
		click(R.id.btnIntruders, 1);
		// Deletes the page shown first, which is the later entry at 2000.
		click(R.id.btnDelete, 1);
		// The remaining entry becomes the current page, showing its PIN and its 1000 ms time
		// formatted.
		assertEquals("1111", text(view(R.id.txtPassword)));
		assertEquals(android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", 1000L).toString(), text(view(R.id.txtDate)));
		assertTrue(db.getIntruders().get(0).IsSeen);
	}

	@Test
	public void intruderViewerPagesMarksSeenDeletesAndClosesWhenEmpty() throws Exception {
		File photo = new File(app.getFilesDir(), "a.data");
		// A bundled image copied into the files directory gives one page a real photo.
		Files.copy(app.getResources().openRawResource(R.drawable.p3), photo.toPath());
		PUDB db = new PUDB(app);
		db.addIntruder(photo.getPath(), "1000", false, "1111");
		db.addIntruder("/none.data", "2000", false, "2222");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the image view's decoding
		openSettings();
		click(R.id.btnIntruders, 1);

		ViewPager pager = view(R.id.mPager);
		// The viewer opens on the newest entry and marks only that one seen; rows come back newest
		// first.
		assertEquals("2222", text(view(R.id.txtPassword)));
		assertTrue(db.getIntruders().get(0).IsSeen && !db.getIntruders().get(1).IsSeen);
		// Moving to the next page marks that entry seen.
		pager.setCurrentItem(1);
		assertEquals("1111", text(view(R.id.txtPassword)));
		assertTrue(db.getIntruders().get(1).IsSeen);
		for (int i = 0; i < 2; i++) {
			SubsamplingScaleImageView image = pager.getChildAt(i).findViewById(R.id.imageView);
			// Drawing once starts the view's decode, and the idle lets the result post back.
			image.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
			idle(500);
			assertTrue(image.isImageLoaded());
		}

		// Deleting the current page, the one with the real photo, also removes its file.
		click(R.id.btnDelete, 1);
		assertFalse(photo.exists());
		assertEquals("2222", db.getIntruders().get(0).Password);
		// Deleting the last entry closes the viewer back to settings with the no-picture toast.
		click(R.id.btnDelete, 1);
		assertTrue(db.getIntruders().isEmpty());
		assertTrue(top() instanceof SettingsFragment);
		assertEquals(app.getString(R.string.no_pic), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backgroundPickStoresItAndRedrawsBothLayers() {
		openSettings();
		click(R.id.btnBackground, 1);
		GridView grid = view(R.id.grdBackgrounds);
		// Grid position 2 stores background mode 1 with customBackIndex 2 and selects the bundled
		// p3 image.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		idle(500);
		assertEquals(1, p.getInt("background"));
		assertEquals(2, p.getInt("customBackIndex"));
		assertTrue(top() instanceof SettingsFragment);

		Bitmap p3 = ImageBlur.drawableToBitmap(app.getResources().getDrawable(R.drawable.p3));
		// The plain layer holds p3 unchanged and the blurred layer holds fastblur of p3 with
		// radius 100.
		assertTrue(p3.sameAs(bitmapOf(R.id.imgBack)));
		assertTrue(ImageBlur.fastblur(p3, 100).sameAs(bitmapOf(R.id.imgBackBlured)));
	}

	@Test
	public void deviceAdminOpensTheSystemAddAdminScreenForTheAppsReceiver() throws Exception {
		openSettings();
		click(R.id.btnDeviceAdmin, 1);
		// Started for a result, naming the app's receiver.
		Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
		assertEquals(admin, add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		ctl.pause().stop();
		assertFalse(main.isFinishing()); // waits for the result

		ResolveInfo receiver = new ResolveInfo();
		// Reads the receiver's declared meta-data, which must list the force-lock policy.
		receiver.activityInfo = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
		assertTrue(new DeviceAdminInfo(app, receiver).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
	}

	/** Starts from the launcher and creates the PIN 1234 on the keypad. */
	private MainFragment openMain() {
		ctl = Robolectric.buildActivity(Main_.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		main = ctl.get();
		// Waits past the first-launch delay until the PIN creation screen is up.
		idle(1000);
		// Switches from the pattern view to the keypad.
		click(R.id.btnChangeMethod, 1);
		// Two rounds of 1234 followed by OK: the entry and its confirmation.
		for (int round = 0; round < 2; round++) {
			for (int key : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4})
				click(key, 1);
			click(R.id.btnOk, 1);
		}
		return (MainFragment) top();
	}

	private MainFragment openSettings() {
		MainFragment mainScreen = openMain();
		click(R.id.btnSettings, 1);
		assertTrue(top() instanceof SettingsFragment);
		return mainScreen;
	}

	private void install(String pkg, String label) throws Exception {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName start = new ComponentName(pkg, pkg + ".Start");
		// nonLocalizedLabel gives the app its list label without any resources.
		pm.addActivityIfNotPresent(start).applicationInfo.nonLocalizedLabel = label;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher filter is what lets launcher queries find the activity.
		pm.addIntentFilterForActivity(start, launcher);
	}

	private View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	private Bitmap bitmapOf(int id) {
		// The background layers hold BitmapDrawables, so their pixels can be compared with sameAs.
		return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
	}

	private Fragment top() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private void back() {
		main.onBackPressed();
		idle(1000);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private <V extends View> V view(int id) {
		// Searches the whole activity window rather than only the top fragment.
		return (V) main.findViewById(id);
	}

	private void click(int id, int times) {
		for (int i = 0; i < times; i++)
			view(id).performClick();
		// One idle after all the taps, not one after each.
		idle(1000);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
