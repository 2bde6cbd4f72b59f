/*
 * Drives MonitorService by hand under Robolectric. setUp stores the PIN hash, a JSON list of
 * watched packages and a foreground event for com.x. Each test builds the service with start() and
 * runs single polling passes with tick(), which return the activity the pass launched. Time is
 * moved by rewriting verifiedTIme on the service's own entries, and settings are changed between
 * ticks through the shared AppParameters. Main_ is driven through its keypad to show that a
 * correct PIN leaves a pass that the next tick consumes. Broadcast tests cover a restart on unlock
 * and a self-stop on screen off.
 */
package com.VelriRen.security.chat.lock.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.net.*;
import android.os.Looper;
import android.widget.ImageView;
import com.VelriRen.security.chat.lock.*;
import com.VelriRen.security.chat.lock.activities.Main_;
import com.VelriRen.security.chat.lock.model.AppLookUp;
import com.VelriRen.security.chat.lock.reciver.MyDeviceAdminReceiver;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.util.ReflectionHelpers;

/** The app lock monitor and Main's authorizing mode. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with the service, so a test changes its settings between ticks. The setters take the
     * value first and the key second.
     */
    AppParameters p = new AppParameters(app);
    /**
     * Both stay null until start() runs.
     */
    ServiceController<MonitorService> sc;
    MonitorService svc;

    @Before
    public void setUp() {
        p.setString("81dc9bdb52d04dc20036dbd8313ed055", "Pdf!ghI@ujN#"); // md5 of 1234
        p.setString("[{\"pkgName\":\"com.x\",\"active\":true},{\"pkgName\":\"com.off\"}]", "pkges");
        top("com.x");
        p.setInt(1, "background"); // bundled p1: WallpaperManager fails to load under Robolectric 4.18.1
    }

    void start() {
        // Only onCreate runs here. Tests that need onStartCommand call startCommand themselves.
        sc = Robolectric.buildService(MonitorService.class).create();
        svc = sc.get();
    }

    /**
     * Makes pkg the foreground app as the service's usage query sees it. Calling it again puts a
     * newer package on top.
     */
    void top(String pkg) {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        while (System.currentTimeMillis() <= now) Thread.yield(); // the next query ends after it
    }

    /**
     * Runs one pass of the monitor on the test thread. It returns the activity started, or null,
     * and taking it from the shadow's queue keeps later ticks apart.
     */
    Intent tick() {
        svc.task.run();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The entry for com.x is first because it is first in the stored JSON.
     */
    AppLookUp x() {
        return svc.lstLookUpTimeTable.get(0);
    }

    /**
     * Milliseconds left before com.x must be verified again. For example, a one-minute pass just
     * granted reads a little under 60000.
     */
    long window() {
        return x().verifiedTIme - System.currentTimeMillis();
    }

    @Test
    public void lockedAppAsksPinThenPassesForMethodWindow() {
        // Method 2 is the one-minute pass, as the minutes table in the next test shows.
        p.setInt(2, "currentMethod");
        p.setBoolean(false, "useSwipe");
        ColorDrawable icon = new ColorDrawable();
        shadowOf(app.getPackageManager()).setApplicationIcon("com.x", icon);
        // Robolectric's networks have no type name, which RankingSystem.isOnline needs (a device's have)
        for (NetworkInfo n : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            ReflectionHelpers.setField(n, "mTypeName", "MOBILE");
        start();
        Intent i = tick();
        assertEquals(Main_.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("isAuthorizing", false));
        assertEquals("com.x", i.getStringExtra("authorizePKG"));

        ActivityController<Main_> mc = Robolectric.buildActivity(Main_.class, i).setup();
        // Lets Main_'s posted work run, so the lock screen and the app icon are in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Main_ m = mc.get();
        assertSame(icon, ((ImageView) m.findViewById(R.id.imgApp)).getDrawable());
        // A wrong PIN, 5555, stores nothing and keeps Main_ open.
        for (int id : new int[]{R.id.btn5, R.id.btn5, R.id.btn5, R.id.btn5, R.id.btnOk})
            m.findViewById(id).performClick();
        assertEquals("", p.getString("authorizePKG"));
        assertFalse(m.isFinishing());
        // The right PIN, 1234, stores com.x under authorizePKG and finishes Main_. Stopping it
        // then starts MonitorService again.
        for (int id : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4})
            m.findViewById(id).performClick();
        assertEquals("com.x", p.getString("authorizePKG"));
        assertTrue(m.isFinishing());
        mc.pause().stop();
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The first tick after the pass consumes it and opens the one-minute window instead of
        // asking again.
        assertNull(tick());
        assertTrue(window() > 59000 && window() <= 60000);
        assertNull(tick()); // still on top: the window slides
        x().verifiedTIme -= 60000; // a minute passes
        // Once the deadline is in the past, the PIN screen comes back.
        assertTrue(tick().getBooleanExtra("isAuthorizing", false));
    }

    @Test
    public void passesAreConsumedOnceAndLastTheMethodWindow() {
        start();
        // Indexed by method. For example, method 4 is five minutes, so w must fall in (299000,
        // 300000]. Methods 0 and 1 are checked only from below.
        int[] minutes = {0, -1, 1, 2, 5, 10, 15, 30, 60};
        for (int m = 0; m < 9; m++) {
            p.setInt(m, "currentMethod");
            p.setString("com.x", "authorizePKG");
            // Every method starts from an expired entry.
            x().verifiedTIme = 0;
            assertNull(tick());
            long w = window();
            if (m == 0) assertTrue(w > Constatns.MONITOR_MAIN_PERIODIC_TIME);
            else if (m == 1) assertTrue(w > 2000000000L);
            else assertTrue(m + ": " + w, w > minutes[m] * 60000L - 1000 && w <= minutes[m] * 60000L);
        }
        // Each tick consumed its pass, so none is left.
        assertEquals("", p.getString("authorizePKG"));
        x().verifiedTIme = 0;
        // NowRanking without a pass gives a single ten-second window and is cleared. The next
        // expired tick asks for the PIN.
        p.setBoolean(true, "NowRanking");
        assertNull(tick());
        assertTrue(window() > 9000 && window() <= 10000);
        assertFalse(p.getBoolean("NowRanking", true));
        x().verifiedTIme = 0;
        assertTrue(tick().getBooleanExtra("isAuthorizing", false));
    }

    @Test
    public void inactiveOrUnknownAppStartsNothing() {
        start();
        // com.off has no active field in the JSON, so it is listed but not locked. com.unknown is
        // not listed at all.
        top("com.off");
        assertNull(tick());
        top("com.unknown");
        assertNull(tick());
    }

    @Test
    public void recentsAndDeviceAdminEntriesFollowSettings() {
        String rec = "com.android.systemui.recent.RecentsActivity", adm = "com.android.settings.DeviceAdminAdd";
        ComponentName admin = new ComponentName(app, MyDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With LockRecents on and the app an active admin, the service appends the recents screen
        // and the device-admin screen after the two stored packages.
        p.setBoolean(true, "LockRecents");
        shadowOf(dpm).setActiveAdmin(admin);
        start();
        assertEquals(rec, svc.lstLookUpTimeTable.get(2).pkgName);
        assertEquals(adm, svc.lstLookUpTimeTable.get(3).pkgName);
        assertTrue(svc.lstLookUpTimeTable.get(2).active && svc.lstLookUpTimeTable.get(3).active);
        // After a save, settingsUpdated makes the next tick read the settings again. The two extra
        // entries must then be kept and not appended a second time.
        svc.saveState(true);
        p.setBoolean(true, "settingsUpdated");
        tick();
        assertEquals(4, svc.lstLookUpTimeTable.size()); // kept, not added twice

        // Turning both off drops the two extra entries on the next tick.
        p.setBoolean(false, "LockRecents");
        dpm.removeActiveAdmin(admin);
        p.setBoolean(true, "settingsUpdated");
        tick();
        assertEquals(2, svc.lstLookUpTimeTable.size());
    }

    @Test
    public void backInAuthorizingModeGoesHome() {
        Intent i = new Intent(app, Main_.class).putExtra("isAuthorizing", true).putExtra("authorizePKG", "com.x");
        Main_ m = Robolectric.buildActivity(Main_.class, i).setup().get();
        // Back never shows the locked app. It starts the home screen and finishes.
        m.onBackPressed();
        assertTrue(shadowOf(m).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(m.isFinishing());
    }

    @Test
    public void userPresentRestartsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // idle() delivers the queued broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOffWithKeyguardOrNoPinStops() {
        // A lifelong pass (method 1) is consumed on the first tick, so com.x is verified when the
        // screen goes off.
        p.setInt(1, "currentMethod");
        p.setString("com.x", "authorizePKG");
        start();
        tick();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off alone does not stop the service while the keyguard is not in restricted input
        // mode.
        tick();
        assertFalse(shadowOf(svc).isStoppedBySelf());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        tick();
        assertTrue(shadowOf(svc).isStoppedBySelf());
        // Destroy saves com.x with its deadline reset to 0 and starts no new service.
        sc.destroy();
        assertTrue(p.getString("pkges").contains("\"verifiedTIme\":0,\"active\":true"));
        assertNull(shadowOf(app).getNextStartedService());

        // With the PIN hash cleared, startCommand stops the service at once.
        p.setString("", "Pdf!ghI@ujN#");
        start();
        sc.startCommand(0, 1);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        sc.destroy();
        assertNull(shadowOf(app).getNextStartedService()); // stays stopped
    }
}
