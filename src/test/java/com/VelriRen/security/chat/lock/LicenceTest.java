/*
 * Tests licence handling in Main_'s popups: the buy popup shown without a licence, a Premium
 * purchase whose outcome depends on what setPurchasedForTest reports, and a one-year Pro licence
 * earned by sending 20 invitations. Each test first runs the first-run flow to create a PIN. The
 * result is then read back through AppParameters under the keys License, mIsPremium, ValidUntill,
 * ValidUntillString and GoogleInvitationsCount. Every click is followed by idling the main looper
 * so posted work runs before the next assertion, and tearDown clears the purchased SKU.
 */
package com.VelriRen.security.chat.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.VelriRen.security.chat.lock.activities.Main_;
import com.android.vending.billing.BillingService;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Licence popups, buying Premium (store stand-in answers unpaid), Pro for a year by invitations. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * The controller is kept so tests can pause, stop, restart and resume the same Main_ instance.
     */
    private ActivityController<Main_> controller;
    private Main_ main;
    private AppParameters p;

    @After
    public void tearDown() {
        BillingService.setPurchasedForTest(null);
    }

    /** Launches Main_ and creates the PIN 1234 on the keypad, as a first-run user does. */
    private void openMainScreen() {
        launch();
        click(main, R.id.btnChangeMethod);
        // A new PIN is entered and then repeated, each time confirmed with OK.
        for (int round = 0; round < 2; round++) {
            typePin();
            click(main, R.id.btnOk);
        }
        idle(1000);
    }

    /** Launches Main_ up to its lock screen. */
    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A launch replaces both fields, so main and p always refer to the latest Main_.
        controller = Robolectric.buildActivity(Main_.class, launcher).setup();
        main = controller.get();
        p = new AppParameters(main);
        // Robolectric's default networks have no type name, which isOnline() reads: name them.
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        ReflectionHelpers.setField(cm.getNetworkInfo(0), "mTypeName", "MOBILE");
        ReflectionHelpers.setField(cm.getNetworkInfo(1), "mTypeName", "WIFI");
        idle(3500); // past the lock screen's 800 ms, its header (1 s) and camera (2 s) delays
    }

    private void typePin() {
        for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4})
            click(main, id);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener handled it, so a dead button fails
        // here.
        assertTrue(a.findViewById(id).performClick());
        idle(0);
    }

    private static PopupWindow popup() {
        // The last popup created must also still be showing, otherwise the assertion fails.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w != null && w.isShowing());
        return w;
    }

    private static View popupView(int id) {
        return popup().getContentView().findViewById(id);
    }

    private static void clickPopup(int id) {
        assertTrue(popupView(id).performClick());
        idle(0);
    }

    private static String text(int id) {
        return ((TextView) popupView(id)).getText().toString();
    }

    @Test
    public void noLicenceShowsBuyPopupOnMainScreenAndBehindImageBuy() {
        // Without any licence the buy popup opens by itself, offering the free year. Cancel closes
        // it, and imageBuy opens a new popup instance.
        openMainScreen();
        PopupWindow buy = popup();
        assertEquals(View.VISIBLE, popupView(R.id.btnUpdateFree1Year).getVisibility());
        clickPopup(R.id.btnCancel);
        assertFalse(buy.isShowing());

        click(main, R.id.imageBuy);
        assertNotSame(buy, popup());
        assertNotNull(popupView(R.id.btnUpdateFree1Year));
    }

    /** Buy Premium: the store's purchase screen covers Main, which waits there for its result. */
    private IntentForResult startPurchase() {
        clickPopup(R.id.btnUpdate);
        IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        // Stopping stands for the store screen covering Main_, which must not finish, and restart
        // brings it back before the result arrives.
        controller.pause().stop();
        assertFalse(main.isFinishing());
        controller.restart();
        return buy;
    }

    @Test
    public void buyPremiumStartsStoreFlowAndEndsUnpaid() {
        openMainScreen();
        IntentForResult buy = startPurchase();
        assertEquals(BillingService.ACTION_PURCHASE, buy.intent.getAction());
        assertEquals("premium", buy.intent.getStringExtra(BillingService.EXTRA_SKU));

        // RESULT_OK alone is not enough: with no purchased SKU the app shows not_bought and leaves
        // both licence keys unset.
        shadowOf(main).receiveResult(buy.intent, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.not_bought), ShadowToast.getTextOfLatestToast());
        assertEquals("", p.getString("License"));
        assertFalse(p.getBoolean("mIsPremium", false));
    }

    @Test
    public void ownPurchaseMarksPremiumAndLicencePopupShowsIt() {
        openMainScreen();
        IntentForResult buy = startPurchase();
        // Set before the result is delivered so the result handling sees the purchase.
        BillingService.setPurchasedForTest("premium");
        shadowOf(main).receiveResult(buy.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        assertTrue(p.getBoolean("mIsPremium", false));

        click(main, R.id.imageBuy);
        assertEquals("Premium Version", text(R.id.txtLicenseTitle));
        assertEquals(View.GONE, popupView(R.id.btnUpdate).getVisibility());
    }

    @Test
    public void twentyInvitationsGiveProForOneYear() {
        openMainScreen();
        clickPopup(R.id.btnUpdateFree1Year);
        clickPopup(R.id.btnUpdate);
        clickPopup(R.id.btnShare);
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.getAction());

        // Counts from separate results add up, 3 + 18 = 21, so reaching 20 can span several send
        // rounds.
        sendInvitations(invite, 3);
        sendInvitations(invite, 18);
        assertEquals(21, p.getInt("GoogleInvitationsCount", 0));
        assertEquals("21 Invitations sent.", text(R.id.txtCount));

        // With at least 20 sent, btnUpdate grants Pro until one year from today, stored as
        // yyyy-MM-dd.
        clickPopup(R.id.btnUpdate);
        Calendar year = Calendar.getInstance();
        year.add(Calendar.YEAR, 1);
        String end = DateFormat.format("yyyy-MM-dd", year).toString();
        assertTrue(p.getString("License").contains("Pro"));
        assertEquals(end, p.getString("ValidUntillString"));
        assertEquals("Pro Version", text(R.id.txtLicenseTitle));
        assertTrue(text(R.id.txtValidUntill).contains(end));
    }

    @Test
    public void proForOneYearShowsUntilValidUntillThenEnds() {
        AppParameters before = new AppParameters(RuntimeEnvironment.getApplication());
        // AppParameters takes the value first and the key second.
        before.setString("Full Pro version for 1 Year", "License");
        before.setString("2027-12-16", "ValidUntillString");
        before.setLoong(System.currentTimeMillis() + 60000, "ValidUntill");
        openMainScreen();
        click(main, R.id.imageBuy);
        assertEquals("Pro Version", text(R.id.txtLicenseTitle));
        assertEquals("License Finish after 2027-12-16", text(R.id.txtValidUntill));

        // Moving ValidUntill into the past and relaunching ends the licence. The PIN already
        // exists, so a single typing unlocks, after which the licence is cleared and the free-year
        // offer is back.
        p.setLoong(System.currentTimeMillis() - 1, "ValidUntill");
        launch();
        typePin();
        idle(1000);
        assertEquals("", p.getString("License"));
        assertEquals(View.VISIBLE, popupView(R.id.btnUpdateFree1Year).getVisibility());
    }

    @Test
    public void tooFewInvitationsAndFailedSendingGiveNoPro() {
        openMainScreen();
        clickPopup(R.id.btnUpdateFree1Year);
        clickPopup(R.id.btnUpdate);
        clickPopup(R.id.btnShare);
        Intent invite = shadowOf(main).getNextStartedActivity();
        sendInvitations(invite, 3);

        clickPopup(R.id.btnUpdate);
        // 20 needed minus 3 sent leaves 17.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("still have to send 17"));

        // A cancelled invite result shows a failure toast and leaves the count and licence
        // unchanged.
        shadowOf(main).receiveResult(invite, Activity.RESULT_CANCELED, null);
        assertEquals("Sending failed", ShadowToast.getTextOfLatestToast());
        assertEquals(3, p.getInt("GoogleInvitationsCount", 0));
        assertEquals("", p.getString("License"));
    }

    private void sendInvitations(Intent invite, int n) {
        // The count grows by the number of invitation ids in each result, so n ids stand for n
        // invitations.
        String[] ids = new String[n];
        for (int i = 0; i < n; i++)
            ids[i] = "id" + i;
        Intent data = new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, ids);
        shadowOf(main).receiveResult(invite, Activity.RESULT_OK, data);
        idle(0);
    }
}
