/*
 * Starts IabActivity through GameHost, as the game does, against a local server on a free port and
 * a billing binding that records each request before passing it on to MarketBillingService. Tests
 * act through GameHost steps (TAP: with a view's resource name, TAP:list: with a row, TYPE: with a
 * field and text) and wait with until(), which runs the host in steps of 50 and fails with the
 * host's description. An account is added in setUp, so sign-in succeeds unless a test refuses it.
 * The coin figures assume a new user starts with 500 on the server.
 */
package com.quabefen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.quabefen.client.api.PillTreeContentApi;
import com.quabefen.pilltree.server.PillTreeServer;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.dialogs.GrantPillsDialog;
import com.quabefen.spacecat.host.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The store screen as the host starts it, against the PillTree server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StoreTest {
    /**
     * The device account; the server's coins and purchases are read back for this user.
     */
    private static final String USER = "cat@example.com";

    private Application mApp;
    private PillTreeServer mServer;
    private GameHost mHost;
    /**
     * Every request the store sent to the Market, oldest first.
     */
    private final List<Bundle> mMarketRequests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = PillTreeServer.start(0);
        // The store reads the server's URL from the default shared preferences; commit makes it
        // stored before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(PillTreeContentApi.PREF_SERVER_URL, server()).commit();
        // Without a "com.google" account sign-in would fail and the store would show its error
        // panel.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account(USER, "com.google"));
        // the Market, played by its stand-in; the requests it gets are recorded
        final IMarketBillingService market = IMarketBillingService.Stub.asInterface(
                Robolectric.setupService(MarketBillingService.class).onBind(null));
        // The store binds to the Market by this intent; the stub records each request, then
        // returns the real service's answer.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new IMarketBillingService.Stub() {
                    public Bundle sendBillingRequest(Bundle request) throws RemoteException {
                        mMarketRequests.add(request);
                        return market.sendBillingRequest(request);
                    }
                });
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private String server() {
        // Base URL with its trailing slash; answer() appends requests like "info?game=...".
        return "http://localhost:" + mServer.getPort() + "/";
    }

    /** Starts the store as the host does (item: the item_name extra, or null) and waits for the server's info. */
    private void startStore(String item) {
        Intent intent = new Intent(mApp, IabActivity.class);
        if (item != null)
            intent.putExtra(IabActivity.ITEM_NAME_PARAM, item);
        mHost = GameHost.start(intent, IabActivity.class);
        // The no-network panel goes GONE once the server's info has arrived; until fails the test
        // if that does not happen in time.
        until(() -> view(R.id.iab_no_network).getVisibility() == View.GONE);
    }

    private void until(BooleanSupplier condition) {
        // At most 200 runs of 50, then one last check whose failure message is the host's
        // description.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            mHost.run(50);
        assertTrue(mHost.describe(), condition.getAsBoolean());
    }

    private View view(int id) {
        return mHost.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the shown view with that id, as the start command's TAP: step does. */
    private void click(int id) {
        // The step names the view by its resource entry name, e.g. "TAP:iab_detail_buy"; a view
        // that is not shown fails the step.
        mHost.send("TAP:" + mApp.getResources().getResourceEntryName(id));
    }

    private void clickRow(int position) {
        // position counts rows of the list adapter, section headers included.
        mHost.send("TAP:list:" + position);
    }

    @Test
    public void coinCountIsTheServersWithThePillsWonInGame() {
        // 120 pills won in game are sent at start: 500 + 120 = 620, shown and stored on the
        // server.
        Settings.addPendantPills(mApp, 120);
        startStore(null);
        until(() -> text(R.id.coins).equals("620"));
        assertEquals(620, mServer.getPillCoins("SpaceCat", USER));
        assertTrue(shown(R.id.iab_list));
    }

    @Test
    public void sectionsCollapseAndExpandAndStayAsLeft() {
        startStore(null);
        ListView list = (ListView) view(R.id.list);
        int count = list.getAdapter().getCount();
        clickRow(0); // the Cats header
        // Collapsing the Cats section removes its 13 item rows from the adapter and Ginger from
        // the screen.
        assertEquals(count - 13, list.getAdapter().getCount());
        assertFalse(mHost.screenText().contains("Ginger"));

        // The collapsed state outlives the activity, so a new store opens with the same count.
        startStore(null); // a new store keeps the section collapsed
        list = (ListView) view(R.id.list);
        assertEquals(count - 13, list.getAdapter().getCount());
        clickRow(0);
        assertEquals(count, list.getAdapter().getCount());
        assertTrue(mHost.screenText().contains("Ginger"));
    }

    @Test
    public void anItemOpensItsDetail() {
        startStore(null);
        // Row 0 is the Cats header, so row 2 is the second cat, Ginger.
        clickRow(2); // Ginger
        assertTrue(shown(R.id.iab_detail));
        assertFalse(shown(R.id.iab_list));
        assertEquals(R.drawable.iab_icoitem_cat_texture2,
                shadowOf(((ImageView) view(R.id.iab_detail_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Ginger", text(R.id.iab_detail_title));
        assertEquals(mApp.getString(R.string.cat_texture2_description), text(R.id.iab_detail_decription));
        // 300 is within the balance of 500, so the coin icon shows and the buy button offers the
        // purchase, enabled.
        assertEquals("300", text(R.id.iab_detail_price));
        assertTrue(shown(R.id.iab_detail_coin));
        assertEquals(mApp.getString(R.string.iab_purchase), text(R.id.iab_detail_buy));
        assertTrue(view(R.id.iab_detail_buy).isEnabled());
        click(R.id.iab_back_to_list);
        assertTrue(shown(R.id.iab_list));
    }

    @Test
    public void buyingDeductsTheCoinsAndInstallsTheItem() {
        // With the item_name extra the store opens straight on that item's detail.
        startStore("cat_texture2");
        assertTrue(shown(R.id.iab_detail));
        click(R.id.iab_detail_buy);
        // The coins drop from 500 to 200 as soon as the button is pressed, before the server has
        // answered.
        assertEquals("200", text(R.id.coins));
        until(() -> text(R.id.iab_detail_price).equals(mApp.getString(R.string.iab_installed)));
        assertFalse(shown(R.id.iab_detail_buy));
        assertEquals("Ginger is installed!", ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.hasPurchased("SpaceCat", USER, "cat_texture2"));
        assertTrue(PillTreeTools.isItemInstalled(mApp, "cat_texture2"));
        // After the refresh indicator hides, the server's own count must still read 200.
        until(() -> !shown(R.id.iab_refresh));
        assertEquals("200", text(R.id.coins));
    }

    @Test
    public void notEnoughCoinsOpensThePillsTab() {
        startStore("ufo_box_texture1"); // 1000 coins
        // 1000 is more than 500, so the button offers pill coins, and pressing it opens the pills
        // tab instead of buying.
        assertEquals(mApp.getString(R.string.iab_get_pillcoins), text(R.id.iab_detail_buy));
        click(R.id.iab_detail_buy);
        assertTrue(shown(R.id.iab_pills));
        assertFalse(shown(R.id.iab_detail));
        assertEquals("500", text(R.id.coins));
        assertFalse(mServer.hasPurchased("SpaceCat", USER, "ufo_box_texture1"));
    }

    @Test
    public void youTabShowsTheCodeAndTakesWhoReferred() throws Exception {
        // another player's code
        String token = answer("authenticate?game=SpaceCat&user=dog@example.com", "token");
        // A second player's referral code, fetched straight from the server by signing that player
        // in.
        String dogCode = answer("info?game=SpaceCat&token=" + token, "referralcode");
        startStore(null);
        click(R.id.iab_tab_you);
        assertTrue(shown(R.id.iab_user));
        // A code is six characters from A to Z and 2 to 9.
        assertTrue(text(R.id.my_referal).matches("[A-Z2-9]{6}"));

        mHost.send("TYPE:referalCode:NOBODY");
        click(R.id.refer);
        // The refer button is disabled while the request runs; being enabled again means the
        // refusal has arrived.
        until(() -> view(R.id.refer).isEnabled());
        assertEquals("Unknown referral code", ShadowToast.getTextOfLatestToast());

        mHost.send("TYPE:referalCode:" + dogCode);
        click(R.id.refer);
        // A valid code adds 300 coins, 500 to 800; after that the field is locked and the button
        // hidden.
        until(() -> text(R.id.coins).equals("800") && !shown(R.id.iab_refresh));
        assertEquals(dogCode, text(R.id.referalCode));
        assertFalse(view(R.id.referalCode).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.refer).getVisibility());
        assertEquals(800, mServer.getPillCoins("SpaceCat", USER));
    }

    private String answer(String request, String attribute) throws Exception {
        try (InputStream in = new URL(server() + request).openStream()) {
            // Reads the whole body as UTF-8 and returns the first attribute="value" match; no
            // match fails the test.
            Matcher m = Pattern.compile(attribute + "=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void pillsTabOffersFreePillsAndBuysPillsAtTheMarket() {
        startStore(null);
        click(R.id.iab_tab_pills);
        assertTrue(shown(R.id.iab_pills));
        // The pills tab shows the same 500 coins in its own view.
        assertEquals("500", text(R.id.coins_detail));
        click(R.id.iab_pills_1);
        // The free-pills offer only writes a "showOffers" log line under the tag checked here.
        assertTrue(ShadowLog.getLogsForTag("TapjoyConnect").get(0).msg.startsWith("showOffers"));

        click(R.id.iab_buy_pills_1);
        SelectPillsDialog dialog = (SelectPillsDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Choosing the third pack closes the dialog and sends a REQUEST_PURCHASE for "10k_pills"
        // to the Market.
        click(R.id.iab_pills_3);
        assertFalse(dialog.isShowing());
        Bundle request = mMarketRequests.get(mMarketRequests.size() - 1);
        assertEquals("REQUEST_PURCHASE", request.getString("BILLING_REQUEST"));
        assertEquals("10k_pills", request.getString("ITEM_ID"));
        // The Market service gives no pills here, so the count stays 500.
        assertEquals("500", text(R.id.coins)); // the Market stand-in is unpaid
    }

    @Test
    public void aboutTabShowsTheBuild() {
        startStore(null);
        click(R.id.iab_tab_about);
        assertTrue(shown(R.id.iab_about));
        // a view that is not shown fails the step, naming it
        assertTrue(assertThrows(IllegalArgumentException.class, () -> click(R.id.iab_detail_buy))
                .getMessage().contains("iab_detail_buy"));
        // The title shows the game name and the build's version, separated by a line break.
        assertEquals("SpaceCat\n1.0-debug", text(R.id.title));
    }

    @Test
    public void withoutNetworkThePanelSaysSoUntilTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the store shows the panel without asking the server, so the
        // server has no coins for the user (-1).
        shadowOf(cm).setActiveNetworkInfo(null);
        mHost = GameHost.start(new Intent(mApp, IabActivity.class), IabActivity.class);
        assertTrue(shown(R.id.iab_no_network));
        assertFalse(shown(R.id.iab_list));
        assertEquals(mApp.getString(R.string.network_error), text(R.id.iab_error_message));
        assertEquals(-1, mServer.getPillCoins("SpaceCat", USER)); // nothing asked

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network alone does nothing; tapping the buy tab makes the store try again,
        // which signs the user in with 500 coins.
        click(R.id.iab_tab_buy);
        until(() -> shown(R.id.iab_list));
        assertEquals(500, mServer.getPillCoins("SpaceCat", USER));
    }

    @Test
    public void aRefusedSignInShowsTheAuthenticationError() {
        mServer.refuseSignIn(USER);
        mHost = GameHost.start(new Intent(mApp, IabActivity.class), IabActivity.class);
        until(() -> text(R.id.iab_error_message).equals(mApp.getString(R.string.authentication_error)));
        assertTrue(shown(R.id.iab_no_network));
        assertFalse(shown(R.id.iab_list));
        // The number of client log lines is taken as the number of sign-in attempts; it stays the
        // same while the host runs, so a refusal is not retried on its own.
        int refusals = ShadowLog.getLogsForTag("PillTreeContentApi").size();
        mHost.run(500); // no sign-in again until the user acts
        assertEquals(refusals, ShadowLog.getLogsForTag("PillTreeContentApi").size());
        assertEquals(mApp.getString(R.string.authentication_error), text(R.id.iab_error_message));
    }

    @Test
    public void grantPillsDialogShowsThePillsGiven() {
        mHost = GameHost.startGame();
        new GrantPillsDialog((SpaceCatActivity) mHost.activity, 1500).show();
        mHost.run(500);
        // The dialog's text is format_grant_pills filled in with the 1500 given.
        assertTrue(mHost.screenText().contains(mApp.getString(R.string.format_grant_pills, 1500)));
    }
}
