/*
 * Tests the server client against a local server started on a free port, and the billing classes
 * against a bound service that records each request. Every listener callback is written to a
 * blocking queue as "callback:value", and answer() waits on that queue, so each test follows
 * request and answer in order. The billing binding answers response code 3 while mPurchaseIntent
 * is null and 0 with the intent once it is set. Pill-coin figures assume 500 coins on the server
 * for a new user.
 */
package com.quabefen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.IMarketBillingService;
import com.quabefen.client.api.ItemListXMLHandler;
import com.quabefen.client.api.PillTreeContentApi;
import com.quabefen.client.api.PillTreeContentListener;
import com.quabefen.pilltree.server.PillTreeServer;
import com.quabefen.spacecat.data.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The store's PillTree client against the server stand-in, and the Market billing rules. */
@RunWith(RobolectricTestRunner.class)
public class PillTreeClientTest {
    /**
     * The account added to the AccountManager; the server keeps coins per game and per this user.
     */
    private static final String USER = "cat@example.com";

    private Application mApp;
    private PillTreeServer mServer;
    /**
     * Filled by the listener and read by answer() with a timeout; blocking, so the test thread can
     * wait for callbacks.
     */
    private final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<>();
    /**
     * Every Bundle the billing binding received, oldest first; tests inspect the last one or the
     * first one.
     */
    private final List<Bundle> mMarketRequests = new ArrayList<>();
    /** The Market's answer to a purchase request; null plays the unpaid Market. */
    private PendingIntent mPurchaseIntent;

    /** Writes down each answer of the server as "callback:value". */
    private final PillTreeContentListener mListener = new PillTreeContentListener() {
        public void onAuthenticationOk() { mAnswers.add("ok"); }
        public void onAuthenticationError() { mAnswers.add("authError"); }
        public void onGameInfoRetrieved(ItemListXMLHandler.GameInfo info) { mAnswers.add("info:" + info.pillCoins); }
        public void onItemDownloaded(String item) { mAnswers.add("downloaded:" + item); }
        public void onReferedCompleted(String code) { mAnswers.add("referred:" + code); }
        public void onBadRequest(String message) { mAnswers.add("bad:" + message); }
        public void onNetworkError(String message) { mAnswers.add("network:" + message); }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port; pointAt reads the real one through getPort.
        mServer = PillTreeServer.start(0);
        pointAt(mServer);
        // Makes bindService for the Market's BIND intent connect to this stub instead of failing
        // for a missing package.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new IMarketBillingService.Stub() {
                    public Bundle sendBillingRequest(Bundle request) {
                        mMarketRequests.add(request);
                        Bundle response = new Bundle();
                        // Response code 3 when no purchase intent is set, 0 otherwise; the intent
                        // itself is put in even when null.
                        response.putInt("RESPONSE_CODE", mPurchaseIntent == null ? 3 : 0);
                        response.putParcelable("PURCHASE_INTENT", mPurchaseIntent);
                        return response;
                    }
                });
    }

    @After
    public void tearDown() {
        // Only the server from setUp; a test that starts another one stops it itself.
        mServer.stop();
    }

    private void pointAt(PillTreeServer server) {
        // commit writes synchronously; the client reads this URL for each later request, which
        // lets a test switch servers mid-test.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(PillTreeContentApi.PREF_SERVER_URL, "http://localhost:" + server.getPort() + "/").commit();
    }

    private void addAccount() {
        // The client signs in with a "com.google" account; without one authenticate answers
        // authError.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account(USER, "com.google"));
    }

    private String answer() throws InterruptedException {
        // null after 20 seconds with no callback, so a missing answer fails an assert instead of
        // hanging the test.
        return mAnswers.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void signInNeedsAnAccountAndALiveSession() throws Exception {
        PillTreeContentApi api = new PillTreeContentApi(mApp);
        api.authenticate("SpaceCat", mListener);
        assertEquals("authError", answer()); // no account on the device
        addAccount();
        // A refusal for a different user must not affect USER's sign-in.
        mServer.refuseSignIn("dog@example.com");
        api.authenticate("SpaceCat", mListener);
        assertEquals("ok", answer());
        assertTrue(api.isAuthenticated());

        // The session token belongs to the first server, so the second one rejects it; the client
        // then answers authError and forgets that it was signed in.
        PillTreeServer other = PillTreeServer.start(0); // a server that never saw the session
        try {
            pointAt(other);
            api.getServerInfo("SpaceCat", mListener);
            assertEquals("authError", answer());
            assertFalse(api.isAuthenticated());
        } finally {
            other.stop();
        }
    }

    @Test
    public void refusalsAreBadRequestsAndAStoppedServerANetworkError() throws Exception {
        addAccount();
        PillTreeContentApi api = new PillTreeContentApi(mApp);
        api.authenticate("SpaceCat", mListener);
        assertEquals("ok", answer());
        // The item costs 1000 against 500 coins; it counts as being downloaded only until the
        // refusal arrives.
        api.downloadItem("SpaceCat", "ufo_box_texture1", mListener); // 1000 coins
        assertTrue(api.isBeingDownloaded("ufo_box_texture1"));
        assertEquals("bad:Not enough pill coins", answer());
        assertFalse(api.isBeingDownloaded("ufo_box_texture1"));
        assertFalse(PillTreeTools.isItemInstalled(mApp, "ufo_box_texture1"));
        api.setReferalCode("SpaceCat", "NOBODY", mListener);
        assertEquals("bad:Unknown referral code", answer());

        // Once the server is stopped the request fails at the connection, reported with a
        // "network:" prefix, and the session is kept.
        mServer.stop();
        api.getServerInfo("SpaceCat", mListener);
        assertTrue(answer().startsWith("network:"));
        assertTrue(api.isAuthenticated());
    }

    @Test
    public void pendingPillsAreSentOnceAndKeptWhenTheServerIsDown() throws Exception {
        addAccount();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 250 pending pills on top of the server's 500 give 750, both on the server and in the
        // local balance.
        Settings.addPendantPills(mApp, 250);
        Settings.submitPendantPills(activity);
        awaitNetwork();
        assertEquals(750, mServer.getPillCoins("SpaceCat", USER));
        assertEquals(750, PillTreeTools.loadPillCoins(mApp));
        Settings.submitPendantPills(activity); // nothing left to send
        awaitNetwork();
        assertEquals(750, mServer.getPillCoins("SpaceCat", USER));

        Settings.addPendantPills(mApp, 40);
        // Starting and stopping a server gives a port nothing listens on, so this submit fails and
        // the 40 pills stay pending.
        PillTreeServer down = PillTreeServer.start(0);
        down.stop();
        pointAt(down);
        Settings.submitPendantPills(activity);
        awaitNetwork();
        pointAt(mServer);
        // With the live server back, the 40 kept pills are sent: 750 + 40 = 790.
        Settings.submitPendantPills(activity); // sent the next time
        awaitNetwork();
        assertEquals(790, mServer.getPillCoins("SpaceCat", USER));
    }

    /** Waits until the requests made before have been answered: they run in order on one thread. */
    private void awaitNetwork() throws InterruptedException {
        // A fresh client with an empty referral code just produces one more answer; waiting for it
        // consumes it, so later polls do not see it.
        new PillTreeContentApi(mApp).setReferalCode("SpaceCat", "", mListener);
        assertTrue(answer() != null);
    }

    @Test
    public void theMarketsBroadcastsReachTheBillingServiceAndPurchasesGivePills() throws Exception {
        // Orders n1 and n2 are in state 0 and n3 is in state 1; the asserted balance is 500 + 1000
        // + 10000.
        String orders = "{\"orders\":["
                + "{\"productId\":\"1000_pills\",\"purchaseState\":0,\"notificationId\":\"n1\"},"
                + "{\"productId\":\"10k_pills\",\"purchaseState\":0,\"notificationId\":\"n2\"},"
                + "{\"productId\":\"3000_pills\",\"purchaseState\":1,\"notificationId\":\"n3\"},"
                + "{\"productId\":\"2000_pills\",\"purchaseState\":0,\"notificationId\":\"n4\"}]}";
        broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", orders).putExtra("inapp_signature", "sig"));
        assertEquals(500 + 1000 + 10000, PillTreeTools.loadPillCoins(mApp));
        // Signed data that is not JSON changes nothing: the balance stays 11500.
        broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", "not json"));
        assertEquals(11500, PillTreeTools.loadPillCoins(mApp));

        // A notification makes the service ask the Market for purchase information with that
        // notification id.
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n7"));
        Bundle request = mMarketRequests.get(mMarketRequests.size() - 1);
        assertEquals("GET_PURCHASE_INFORMATION", request.getString("BILLING_REQUEST"));
        assertEquals(Arrays.asList("n7"), Arrays.asList(request.getStringArray("NOTIFY_IDS")));
    }

    /** Delivers the broadcast to BillingReceiver and the service it starts to BillingService. */
    private void broadcast(Intent intent) {
        // Calls the receiver directly; what it starts is read back from the shadow application.
        new BillingReceiver().onReceive(mApp, intent);
        Intent started = shadowOf(mApp).getNextStartedService();
        // Bind intents for the Market appear in the started-service list without a component, so
        // they are skipped until BillingService's intent comes up.
        while (started.getComponent() == null) // the Market bindings are recorded too
            started = shadowOf(mApp).getNextStartedService();
        assertEquals(BillingService.class.getName(), started.getComponent().getClassName());
        // Runs the started service's command as the system would, then idles the main looper so
        // posted work finishes before the balance is checked.
        Robolectric.buildService(BillingService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyingPillsStartsTheMarketsPurchaseOnlyWhenItOffersOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingService billing = new BillingService(activity);
        // Idling lets the bind to the Market stub complete before the first request.
        shadowOf(Looper.getMainLooper()).idle();
        // With mPurchaseIntent null the stub answers code 3, so startBuyPills returns false, yet
        // the request with ITEM_ID was still sent.
        assertFalse(billing.startBuyPills("3000_pills", null)); // unpaid
        assertEquals("3000_pills", mMarketRequests.get(0).getString("ITEM_ID"));

        // FLAG_IMMUTABLE is required on recent API levels; with a purchase intent the stub answers
        // 0 and the purchase starts.
        mPurchaseIntent = PendingIntent.getActivity(mApp, 0, new Intent("market.PURCHASE"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(billing.startBuyPills("1000_pills", null));
        assertEquals(500, PillTreeTools.loadPillCoins(mApp)); // pills come with the Market's broadcast only
    }
}
