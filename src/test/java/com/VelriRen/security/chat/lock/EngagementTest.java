/*
 * Tests the app's engagement features: rating prompts when Main_ is left, share offers after an
 * authorizing unlock, the update check when online, crash reporting, the ad alarm set on user
 * present, licence gating of that ad, and the re-engagement screen and service. Shared app state
 * is written through AppParameters in @Before. @After restores the background executor, the
 * purchased licence and the default uncaught-exception handler, which individual tests replace.
 * The helpers advance the main looper by fixed milliseconds and take started activities in launch
 * order, so each assertion depends on the app's scheduled delays and on how many earlier starts
 * were consumed.
 */
package com.VelriRen.security.chat.lock;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.*;
import android.os.Looper;
import android.os.Process;
import android.widget.*;

import com.VelriRen.security.chat.lock.activities.Main_;
import com.VelriRen.security.chat.lock.adsmob.*;
import com.VelriRen.security.chat.lock.debugSystem.UncaughtExceptionHandlerActivity;
import com.VelriRen.security.chat.lock.fragments.MainFragment;
import com.VelriRen.security.chat.lock.ranking.*;
import com.VelriRen.security.chat.lock.reciver.AppReceiver;
import com.android.vending.billing.BillingService;
import com.drametro.ReEngagementActivity;
import com.drametro.ReEngagementService;

import java.io.File;
import java.time.Duration;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Rating prompts, update check, crash report, interstitial ads, re-engagement. */
@RunWith(RobolectricTestRunner.class)
public class EngagementTest {
    /**
     * JUnit makes a new instance per test, so these are rebuilt each time; the handler is captured
     * before the test's code can install the app's own.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppParameters p = new AppParameters(app);
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void online() { // host: untyped networks, no wallpaper
        p.setInt(1, "background");
        // Each network gets the name ConnectivityManager derives from its type, such as "WIFI" for
        // TYPE_WIFI, so network checks see the device as online; tests that need it offline
        // disconnect these same objects later.
        for (NetworkInfo ni : networks())
            ReflectionHelpers.setField(ni, "mTypeName", ConnectivityManager.getNetworkTypeName(ni.getType()));
    }

    private NetworkInfo[] networks() {
        return app.getSystemService(ConnectivityManager.class).getAllNetworkInfo();
    }

    @After
    public void reset() {
        // Tests that switch to an inline executor would otherwise leave later tests running
        // background work synchronously.
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        BillingService.setPurchasedForTest(null);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due, which is how the
     * app's posted delays are passed.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent next() {
        // Pops the oldest started activity not yet taken, or null when none is left, so each call
        // consumes one start.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void leaveMain() {
        // Pausing and stopping Main_ is the moment the rating screens are started, as the tests
        // below assert through next().
        Robolectric.buildActivity(Main_.class, launcher()).setup().pause().stop();
    }

    /**
     * Stores the hash and turns off useSwipe so the PIN field is used. The 3000 ms wait lets Main_
     * finish its delayed startup before the text is set, and the 700 ms wait lets the entered PIN
     * take effect.
     */
    private Main_ unlock(Intent intent) { // types the right PIN on the keypad
        p.setString("81dc9bdb52d04dc20036dbd8313ed055", "Pdf!ghI@ujN#"); // md5("1234")
        p.setBoolean(false, "useSwipe");
        Main_ main = open(Main_.class, intent);
        idle(3000);
        ((EditText) main.findViewById(R.id.edtPIN)).setText("1234");
        idle(700);
        return main;
    }

    private void clickDialog(int which) {
        // Acts on whichever dialog was shown last, then idle(0) runs the work the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0);
    }

    /**
     * The first leave starts the Google+ screen; any result from the +1 screen, even a cancel,
     * sets google_plus_page and changes the Later button text. Later leaves start the Play screen.
     * The negative button leaves it due, so it comes back. The positive button opens the store
     * page and sets PlayAppRanked, after which leaving starts nothing.
     */
    @Test
    public void leavingMainShowsGooglePlusThenPlayRating() {
        leaveMain();
        assertEquals(RankingActivityGooglePlus_.class.getName(), cls(next()));
        RankingActivityGooglePlus_ plus = open(RankingActivityGooglePlus_.class, null);
        plus.findViewById(R.id.plus_one_button).performClick();
        shadowOf(plus).receiveResult(next(), Activity.RESULT_CANCELED, null); // the +1 screen's result
        assertTrue(p.getBoolean("google_plus_page", false));
        assertEquals(app.getString(R.string.thanksThanks), ((Button) plus.findViewById(R.id.btnLater)).getText());

        for (int button : new int[] {BUTTON_NEGATIVE, BUTTON_POSITIVE}) { // Later keeps it due
            leaveMain();
            assertEquals(RankingActivityGooglePlay_.class.getName(), cls(next()));
            Activity play = open(RankingActivityGooglePlay_.class, null);
            clickDialog(button);
            assertTrue(play.isFinishing());
        }
        // Two starts remain queued here: the store link opened by the positive click is the only
        // one not yet taken.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), next().getData());
        assertTrue(p.getBoolean("PlayAppRanked", false));
        leaveMain();
        assertNull(next());
    }

    @Test
    public void authorizedUnlockOffersSharesGooglePlusThenTwitterThenFacebook() {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.google.android.apps.plus";
        // Registering a Google+ app that accepts image/jpeg sends is what lets the authorizing
        // unlock start the share screen; without it, nothing starts.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), target);
        unlock(launcher().putExtra("isAuthorizing", true).putExtra("authorizePKG", "com.other"));
        assertEquals(RankingActivityFacebook_.class.getName(), cls(next()));

        // Runs background work inline so the shared image is written before share checks its size.
        BackgroundExecutor.setExecutor(Runnable::run);
        // Each visit offers the next service in turn, and once all three flags are set the screen
        // finishes as soon as it opens.
        share(R.id.btnGoogle, "com.google.android.apps.plus", "rank_GooglePlus");
        share(R.id.btnTwitter, "com.twitter.android", "rank_twitter");
        share(R.id.btnFace, "com.facebook.katana", "rank_facebok");
        assertTrue(open(RankingActivityFacebook_.class, null).isFinishing());
    }

    /**
     * Checks that exactly one of the three rows is shown and that it is the expected one. The
     * click must send a non-empty image file to that package and set the flag, and 1500 ms later
     * the screen finishes.
     */
    private void share(int button, String pkg, String flag) {
        Activity a = open(RankingActivityFacebook_.class, null);
        int shown = 0;
        for (int row : new int[] {R.id.rlGoogle, R.id.rlTwitter, R.id.rlFacebook})
            shown += a.findViewById(row).isShown() ? 1 : 0;
        assertEquals(1, shown);
        assertTrue(a.findViewById(button).isShown());
        a.findViewById(button).performClick();
        Intent sent = next();
        assertEquals(pkg, sent.getPackage());
        assertTrue(new File(sent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).length() > 0);
        assertTrue(p.getBoolean(flag, false));
        idle(1500);
        assertTrue(a.isFinishing());
    }

    @Test
    public void mainScreenOnlineChecksForUpdate() {
        unlock(launcher());
        assertFalse(ShadowLog.getLogsForTag("UpdateChecker").isEmpty());
    }

    @Test
    public void noPromptNorUpdateCheckOfflineOrWithoutShareTarget() {
        // Same authorizing unlock as the share test, but with no Google+ app registered, so
        // nothing starts.
        unlock(launcher().putExtra("isAuthorizing", true).putExtra("authorizePKG", "com.other"));
        assertNull(next()); // Google+ is no share target here
        for (NetworkInfo ni : networks())
            shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        Main_ main = unlock(launcher());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertTrue(ShadowLog.getLogsForTag("UpdateChecker").isEmpty());
        leaveMain();
        assertNull(next());
    }

    @Test
    public void uncaughtExceptionOpensCrashReport() {
        // Opening Main_ installs the handler called below; the process kill is only recorded, so
        // the test goes on.
        open(Main_.class, launcher());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent crash = next();
        assertEquals(UncaughtExceptionHandlerActivity.class.getName(), cls(crash));
        assertEquals("boom", crash.getStringExtra("error"));

        // The positive button opens a chooser whose text holds the exception class and message,
        // and the report finishes.
        Activity report = open(UncaughtExceptionHandlerActivity.class, crash);
        clickDialog(BUTTON_POSITIVE);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("IllegalStateException") && text.contains("boom"));
        assertTrue(report.isFinishing());

        open(UncaughtExceptionHandlerActivity.class, crash);
        // After the negative button, a report opened again finishes straight away.
        clickDialog(BUTTON_NEGATIVE);
        assertTrue(open(UncaughtExceptionHandlerActivity.class, crash).isFinishing());
    }

    @Test
    public void userPresentSchedulesAdAlarmOnceWhichOpensAdScreen() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The first user-present broadcast schedules the alarm. A second one a minute later
        // neither adds an alarm nor moves its trigger time.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(60000);
        long due = alarms.peekNextScheduledAlarm().triggerAtTime;
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(due, alarms.peekNextScheduledAlarm().triggerAtTime);

        // The alarm starts InterstatialMonitor, which stops itself after starting
        // InterstatialOther; that screen finishes once its ad request fails.
        Intent ad = fireAlarm(alarms);
        assertEquals(InterstatialMonitor.class.getName(), cls(ad));
        Service monitor = Robolectric.buildService(InterstatialMonitor.class, ad).create().startCommand(0, 1).get();
        assertTrue(shadowOf(monitor).isStoppedBySelf());
        Intent screen = next();
        assertEquals(InterstatialOther.class.getName(), cls(screen));
        Activity other = open(InterstatialOther.class, screen);
        idle(0); // the ad SDK stand-in reports a failure
        assertTrue(other.isFinishing());
    }

    /**
     * Instead of waiting for the trigger time, re-broadcasts the alarm's saved intent. Started
     * services are cleared first, so the result is only what this broadcast started, or null.
     */
    private Intent fireAlarm(ShadowAlarmManager alarms) {
        PendingIntent operation = alarms.peekNextScheduledAlarm().operation;
        Intent saved = shadowOf(operation).getSavedIntent();
        assertNull(saved.getAction());
        assertEquals(1, saved.getIntExtra(AppReceiver.KEYMAIN, 0));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(saved);
        idle(0);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void premiumLicenceGetsNoAd() {
        BillingService.setPurchasedForTest("premium");
        open(Main_.class, launcher());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        // An alarm is still scheduled, since fireAlarm needs one, but with premium bought firing
        // it starts no service.
        assertNull(fireAlarm(shadowOf(app.getSystemService(AlarmManager.class))));
    }

    @Test
    public void reEngagementClosesAfterFailedAdAndServiceTakesAnyIntent() {
        Activity a = open(ReEngagementActivity.class, new Intent().putExtra("", "s1"));
        assertTrue(a.isFinishing()); // after the failed ad

        ReEngagementService s = Robolectric.buildService(ReEngagementService.class).create().get();
        // The service stores a true flag in the app's preferences and returns START_STICKY both
        // for an intent and for the null intent a restart delivers.
        assertEquals(Service.START_STICKY, s.onStartCommand(new Intent().putExtra("", "s1"), 0, 1));
        assertTrue(app.getSharedPreferences("", 0).getBoolean("", false));
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 2));
    }
}
