/*
 * Runs the in-app store screen as one layout with five panels: item list, item detail, user and
 * referral, coin purchase, and about. Server requests go through PillTreeContentApi, which answers
 * through the PillTreeContentListener callbacks; these set mNetworkError on the calling thread and
 * post their view work to the main thread. hideAllOtherTabs alone decides which panel is visible.
 * Most callbacks end by re-applying mLastShownView through it or by asking for fresh game info.
 * The coin balance is cached in mPillCoins and saved through PillTreeTools, and the server figure
 * replaces it whenever game info arrives.
 */
package com.quabefen.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.quabefen.client.api.ItemListXMLHandler;
import com.quabefen.client.api.PillTreeContentApi;
import com.quabefen.client.api.PillTreeContentListener;
import com.quabefen.client.sql.ItemsContentProvider;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.data.Settings;

public class IabActivity extends Activity implements AdapterView.OnItemClickListener, PillTreeContentListener,
        View.OnClickListener, TapjoyFeaturedAppNotifier {
    /**
     * Game identifier sent with every server call this screen makes.
     */
    private static final String GAME_NAME = "SpaceCat";

    /**
     * Intent extra key. Any extras bundle makes onCreate open the detail view for the name stored
     * under this key.
     */
    public static final String ITEM_NAME_PARAM = "item_name";

    static final int PAYPAL_RETURN_CODE = 0;

    private PillTreeItemsAdapter mItemsAdapter;

    /**
     * Cached coin balance. It changes locally on a purchase or a referral, and updateGameInfo
     * replaces it with the server figure.
     */
    private int mPillCoins;

    private PillTreeContentApi mPillTreeApi;

    private String mBuildString;

    /**
     * Resource id of the panel last passed to hideAllOtherTabs. It restores the same panel after a
     * re-layout, an error or fresh game info.
     */
    private int mLastShownView;

    /**
     * Stays set after the user leaves the detail view, so updateGameInfo keeps refreshing that
     * item's button state.
     */
    private String mCurrentItemName; // it will come from bundle for
    // detailedViews

    private boolean mNetworkError;

    /**
     * Price of the detail item, read from the "price" column of its row.
     */
    private int mCurrentItemPrice;

    /**
     * True when the detail item's row has buyed set to 1. A bought item downloads again without
     * costing coins.
     */
    private boolean mItemIsPurchased;

    /**
     * Static request flag. While it is true, onResume and hideAllOtherTabs ask for fresh game
     * info; within this class only updateGameInfo clears it.
     */
    public static boolean sShouldRefresh = false;

    private BillingService mBillingService;

    /**
     * Any successful result, whatever the request code, shows the refresh indicator and fetches
     * game info again.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            findViewById(R.id.iab_refresh).setVisibility(View.VISIBLE);
            mPillTreeApi.getServerInfo(GAME_NAME, this);
        }
    }

    /**
     * Binds data and listeners to a freshly inflated layout and restores the last panel; onCreate
     * and onConfigurationChanged both use it. The detail view is rebuilt from mCurrentItemName
     * through a database query, while the other panels only need their visibility set.
     */
    private void assignViews() {
        updatePillCoinsDisplay();
        updateReferralCode(PillTreeTools.loadReferralCode(this));
        updateReferredByInfo(PillTreeTools.loadReferredBy(this));
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mItemsAdapter);
        list.setOnItemClickListener(this);
        setOnClickListener(this);
        if (mLastShownView == R.id.iab_detail)
            openDetailedView(mCurrentItemName);
        else
            hideAllOtherTabs(mLastShownView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.submitPendantPills(this);
        mBillingService = new BillingService(this);
        mPillTreeApi = new PillTreeContentApi(this);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // The platform requires requestFeature to be called before setContentView, so the window
        // setup comes first.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.in_app_billing);

        mPillCoins = PillTreeTools.loadPillCoins(this);
        // The adapter must exist before assignViews attaches it to the list.
        mItemsAdapter = new PillTreeItemsAdapter(this);
        // With no network, nothing is requested and the panels show the network error. With an
        // existing session, game info is fetched at once. Without a session, assignViews reaches
        // hideAllOtherTabs, which starts sign-in.
        if (!isNetworkAvailable()) {
            mNetworkError = true;
        } else if (mPillTreeApi.isAuthenticated()) {
            mPillTreeApi.getServerInfo(GAME_NAME, this);
            findViewById(R.id.iab_refresh).setVisibility(View.VISIBLE);
        }
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            mCurrentItemName = extra.getString(ITEM_NAME_PARAM);
            mLastShownView = R.id.iab_detail;
        } else {
            mLastShownView = R.id.iab_list;
        }
        assignViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sShouldRefresh) {
            // refresh the server info without switching the shown tab
            mPillTreeApi.getServerInfo(GAME_NAME, this);
            findViewById(R.id.iab_refresh).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection created in onCreate; the coin-pack dialog opened from
        // this screen uses the same instance.
        mBillingService.unbind();
    }

    /**
     * Counts any active network as available, whether or not it reports itself as connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Handles the buttons bound in setOnClickListener, populateAboutPage and hideAllOtherTabs.
     * Every click, including close, first retries after an earlier failure once a network exists:
     * sign-in if there is no session, otherwise a game info fetch.
     */
    public void onClick(View view) {
        // check if network has been established, if true and not authenticated
        // then do it
        if (mNetworkError && isNetworkAvailable()) {
            // hidden again once the server info has been received and updated
            findViewById(R.id.iab_refresh).setVisibility(View.VISIBLE);
            if (!mPillTreeApi.isAuthenticated())
                mPillTreeApi.authenticate(GAME_NAME, this);
            else
                mPillTreeApi.getServerInfo(GAME_NAME, this);
        }
        switch (view.getId()) {
            case R.id.iab_close:
                close();
                break;
            case R.id.iab_tab_buy:
                hideAllOtherTabs(R.id.iab_list);
                break;
            case R.id.iab_tab_you:
                hideAllOtherTabs(R.id.iab_user);
                break;
            case R.id.iab_tab_pills:
                hideAllOtherTabs(R.id.iab_pills);
                break;
            case R.id.iab_tab_about:
                hideAllOtherTabs(R.id.iab_about);
                populateAboutPage();
                break;
            case R.id.pilltree_link:
                openPillTreeWebsite();
                break;
            case R.id.iab_back_to_list:
                hideAllOtherTabs(R.id.iab_list);
                break;
            case R.id.iab_detail_buy:
                onBuyItemClicked(view);
                break;
            case R.id.iab_buy_pills_1:
                SelectPillsDialog dialog = new SelectPillsDialog(this, mBillingService);
                dialog.show();
                break;
            case R.id.iab_pillcoins_info:
                PillTreeTools.showInfoDialog(this, R.string.iab_pillcoins_explanation);
                break;
            case R.id.refer:
                TextView tv = (TextView) findViewById(R.id.referalCode);
                String code = tv.getText().toString();
                // The button stays disabled until onBadRequest enables it again, or until a
                // successful referral hides it through updateReferredByInfo.
                view.setEnabled(false);
                mPillTreeApi.setReferalCode(GAME_NAME, code, this);
                break;
            case R.id.iab_referral_info:
                PillTreeTools.showInfoDialog(this, R.string.iab_referral_explanation);
            default:
                break;
        }
    }

    /**
     * Coins are deducted locally before the download starts. For example, a 500-coin item that is
     * not yet bought sends a user with 300 coins to the pills tab. A user with 800 coins drops to
     * 300 and the download is requested. A bought item skips the charge, and the next game info
     * replaces the local balance.
     */
    private void onBuyItemClicked(View view) {
        // user clicked the button that downloads the item or shows the pills tab
        if (!mItemIsPurchased && mCurrentItemPrice > mPillCoins) {
            hideAllOtherTabs(R.id.iab_pills);
        } else {
            if (!mItemIsPurchased)
                updatePillCoins(mPillCoins - mCurrentItemPrice);
            ((Button) view).setText(getString(R.string.iab_downloading));
            view.setEnabled(false);
            TextView priceView = (TextView) findViewById(R.id.iab_detail_price);
            priceView.setText(getString(R.string.iab_downloading));
            mPillTreeApi.downloadItem(GAME_NAME, mCurrentItemName, this);
            mItemsAdapter.notifyDataSetChanged();
        }
    }

    private void openPillTreeWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://developer.example"));
        startActivity(intent);
    }

    /**
     * Reads the build string once per activity instance and reuses it on later visits to the about
     * tab.
     */
    private void populateAboutPage() {
        findViewById(R.id.pilltree_link).setOnClickListener(this);
        if (mBuildString == null)
            mBuildString = PillTreeTools.getBuildString(this);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mBuildString);
    }

    /**
     * Hides every panel and tab arrow, then shows the arrow for viewToShow together with either
     * that panel or the no-network panel. On every call it also binds the coin-offer buttons again
     * and fetches game info if sShouldRefresh is set, so any panel switch can send requests.
     */
    private void hideAllOtherTabs(int viewToShow) {
        mLastShownView = viewToShow;
        findViewById(R.id.iab_list).setVisibility(View.GONE);
        findViewById(R.id.iab_pills).setVisibility(View.GONE);
        findViewById(R.id.iab_user).setVisibility(View.GONE);
        findViewById(R.id.iab_about).setVisibility(View.GONE);
        findViewById(R.id.iab_detail).setVisibility(View.GONE);
        findViewById(R.id.iab_no_network).setVisibility(View.GONE);
        findViewById(R.id.iab_tab_buy_arrow).setVisibility(View.INVISIBLE);
        findViewById(R.id.iab_tab_you_arrow).setVisibility(View.INVISIBLE);
        findViewById(R.id.iab_tab_pills_arrow).setVisibility(View.INVISIBLE);
        findViewById(R.id.iab_tab_about_arrow).setVisibility(View.INVISIBLE);
        findViewById(getArrowForView(viewToShow)).setVisibility(View.VISIBLE);
        // the about page is always shown regardless of the network,
        // else we show a message unless there is no network error and we are authenticated
        if (!mNetworkError && mPillTreeApi.isAuthenticated() || viewToShow == R.id.iab_about) {
            findViewById(viewToShow).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iab_no_network).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.iab_error_message);
            if (mNetworkError)
                tv.setText(R.string.network_error);
            else {
                // Reaching this branch means no error but no session, so each panel switch without
                // a session sends another sign-in request.
                tv.setText(R.string.iab_authenticating);
                mPillTreeApi.authenticate(GAME_NAME, this);
                findViewById(R.id.iab_refresh).setVisibility(View.VISIBLE);
            }
        }
        // the free pills buttons open the Tapjoy offers
        findViewById(R.id.iab_pills_1).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                TapjoyConnect.getTapjoyConnectInstance().showOffers();
            }
        });
        findViewById(R.id.iab_pills_2).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
            }
        });

        findViewById(R.id.iab_buy_pills_1).setOnClickListener(this);
        // re-get info if needed
        if (sShouldRefresh) {
            mPillTreeApi.getServerInfo(GAME_NAME, this);
            findViewById(R.id.iab_refresh).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The detail view shares the buy tab's arrow and the no-network panel shares the about tab's;
     * any other id yields 0.
     */
    private int getArrowForView(int viewToShow) {
        int arrowId;
        switch (viewToShow) {
            case R.id.iab_list:
            case R.id.iab_detail:
                arrowId = R.id.iab_tab_buy_arrow;
                break;
            case R.id.iab_user:
                arrowId = R.id.iab_tab_you_arrow;
                break;
            case R.id.iab_about:
            case R.id.iab_no_network:
                arrowId = R.id.iab_tab_about_arrow;
                break;
            case R.id.iab_pills:
                arrowId = R.id.iab_tab_pills_arrow;
                break;
            default:
                arrowId = 0;
        }
        return arrowId;
    }

    /**
     * Decides from what is on screen rather than from mLastShownView. For example, if the detail
     * view was chosen but the no-network panel is showing, back closes the screen.
     */
    public void back() {
        // if we are on the detailed view, back should just return to the list
        // view
        if (findViewById(R.id.iab_detail).getVisibility() == View.VISIBLE)
            hideAllOtherTabs(R.id.iab_list);
        else
            close();
    }

    private void close() {
        finish();
    }

    /**
     * The flag is set before posting, so the panel re-applied on the main thread already shows the
     * network error.
     */
    public void onNetworkError(final String message) {
        mNetworkError = true;
        // Since the original thread belongs to the network thread, we have to
        // run it
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(IabActivity.this, message, Toast.LENGTH_SHORT).show();
                updateNetworkError();
            }
        });

    }

    /**
     * Re-applying the current panel while mNetworkError is set swaps that panel for the no-network
     * panel.
     */
    protected void updateNetworkError() {
        hideAllOtherTabs(mLastShownView);
    }

    /**
     * Touches no views on the callback thread; the panels change only when onGameInfoRetrieved
     * delivers the fetched info.
     */
    public void onAuthenticationOk() {
        mNetworkError = false;
        mPillTreeApi.getServerInfo(GAME_NAME, this);
    }

    public void onAuthenticationError() {
        // As after a network error, sign-in is retried on the next click, not at once by
        // hideAllOtherTabs (which would loop).
        mNetworkError = true;
        runOnUiThread(new Runnable() {
            public void run() {
                PillTreeTools.onAuthenticationError(IabActivity.this);
                // Because the flag is set, hideAllOtherTabs writes the generic network error text,
                // so the next line replaces it with the sign-in error.
                hideAllOtherTabs(mLastShownView);
                ((TextView) findViewById(R.id.iab_error_message)).setText(R.string.authentication_error);

            }
        });
    }

    /**
     * Enables the buy button that onBuyItemClicked disabled, then refreshes game info so the
     * balance and item states come from the server.
     */
    public void onItemDownloaded(final String item) {
        mNetworkError = false; // no network error
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(IabActivity.this,
                        PillTreeTools.getItemDisplayName(IabActivity.this, item) + " is installed!", Toast.LENGTH_SHORT)
                        .show();
                // Compared with mCurrentItemName because the user may have opened another item
                // while the download ran.
                if (item.equals(mCurrentItemName))
                    setDetailInstalled();
                findViewById(R.id.iab_detail_buy).setEnabled(true);
                mPillTreeApi.getServerInfo(GAME_NAME, IabActivity.this);
                findViewById(R.id.iab_refresh).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Replaces the price text with the installed label and removes the buy button from the layout.
     */
    protected void setDetailInstalled() {
        TextView priceView = (TextView) findViewById(R.id.iab_detail_price);
        priceView.setText(getString(R.string.iab_installed));
        findViewById(R.id.iab_detail_buy).setVisibility(View.GONE);
    }

    /**
     * Passes the parsed info to the main thread, where updateGameInfo applies it to the views.
     */
    public void onGameInfoRetrieved(final ItemListXMLHandler.GameInfo res) {
        mNetworkError = false; // no network error
        runOnUiThread(new Runnable() {
            public void run() {
                updateGameInfo(res);
            }
        });
    }

    public void onReferedCompleted(final String referalCode) {
        mNetworkError = false; // no network error
        runOnUiThread(new Runnable() {
            public void run() {

                Toast.makeText(IabActivity.this, "Refered Completed", Toast.LENGTH_SHORT).show();
                // The local credit shows at once, for example 1200 becomes 1500 and is saved,
                // until the server total arrives and overwrites it.
                mPillCoins += 300;
                updatePillCoins(mPillCoins);
                updateReferredByInfo(referalCode);
                PillTreeTools.saveReferredBy(IabActivity.this, referalCode);
                // getServerInfo to update amount of coins
                mPillTreeApi.getServerInfo(GAME_NAME, IabActivity.this);
                findViewById(R.id.iab_refresh).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the given message in a Toast and resets the referral button and
     * the detailed view.
     */
    public void onBadRequest(final String message) {
        mNetworkError = false; // no network error
        // Since the original thread belongs to the network thread, we have to
        // run it
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(IabActivity.this, message, Toast.LENGTH_SHORT).show();
                // A rejected referral code would leave the button disabled from onClick, so it is
                // enabled again here.
                findViewById(R.id.refer).setEnabled(true);
                if (findViewById(R.id.iab_detail).getVisibility() == View.VISIBLE)
                    // reload the detailed view when it is on screen
                    openDetailedView(mCurrentItemName);
            }
        });

    }

    /**
     * Item rows (view type 8) open the detail view. Any other row collapses or expands its section.
     */
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        // items open the detailed view, section headers collapse or expand
        PillTreeItemsAdapter adapt = (PillTreeItemsAdapter) parent.getAdapter();
        if (adapt.getItemViewType(position) == PillTreeItemsAdapter.VIEW_TYPE_ITEM)
            openDetailedView(adapt.getNameAtPosition(position));
        else
            adapt.collapseOrExpandSection(position);
    }

    /**
     * Shows the detail panel for itemName, fills it from the item's provider row, then expands the
     * item's section in the list and scrolls to it. The item must have a row, because the cursor
     * is read right after moveToFirst.
     */
    private void openDetailedView(String itemName) {
        synchronized (this) {
            mCurrentItemName = itemName;
            // The panel is switched before it is filled, so mLastShownView becomes the detail view
            // even when the no-network panel shows instead.
            hideAllOtherTabs(R.id.iab_detail);
            Cursor c = getItemCursorByName(itemName);
            c.moveToFirst();
            ImageView iv = (ImageView) findViewById(R.id.iab_detail_icon);
            iv.setImageResource(PillTreeTools.getItemIcon(itemName));
            TextView tv = (TextView) findViewById(R.id.iab_detail_title);
            tv.setText(PillTreeTools.getItemDisplayName(this, itemName));
            // The price is read here as well as in updateDetailedViewButton, so onBuyItemClicked
            // has it even for bought or downloading items.
            mCurrentItemPrice = c.getInt(c.getColumnIndex("price"));
            tv = (TextView) findViewById(R.id.iab_detail_decription);
            tv.setText(PillTreeTools.getItemDescription(this, itemName));
            updateDetailedViewButton(c);
            // select the item on the list
            int sectionType = c.getInt(c.getColumnIndex("type"));
            mItemsAdapter.expandSection(sectionType);
            int position = mItemsAdapter.findPositionByName(itemName);
            ListView list = (ListView) findViewById(R.id.list);
            list.setSelection(position);
            c.close();
        }
    }

    /**
     * Queries the items provider for rows whose name equals itemName, passed as a selection
     * argument, and returns all columns.
     */
    protected Cursor getItemCursorByName(String itemName) {
        return getContentResolver().query(ItemsContentProvider.Item.CONTENT_URI, null, "name = ?",
                new String[] { itemName }, null);
    }

    /**
     * Sets the button and price label for one of four states: installed (button removed),
     * downloading (disabled), bought (download label, no charge) or not bought (price with coin
     * icon). For example, a price of 500 with 500 coins gets the purchase label, while 499 coins
     * gets the get-coins label. mItemIsPurchased changes only in the last two states.
     */
    protected synchronized void updateDetailedViewButton(Cursor c) {
        Button button = (Button) findViewById(R.id.iab_detail_buy);
        TextView priceView = (TextView) findViewById(R.id.iab_detail_price);
        findViewById(R.id.iab_detail_coin).setVisibility(View.GONE);
        if (c.getInt(c.getColumnIndex("installed")) == 1) {
            setDetailInstalled();
        } else {
            button.setVisibility(View.VISIBLE);
            if (mPillTreeApi.isBeingDownloaded(mCurrentItemName)) {
                button.setEnabled(false);
                button.setText(getString(R.string.iab_downloading));
                priceView.setText(getString(R.string.iab_downloading));
            } else {
                button.setEnabled(true);
                if (c.getInt(c.getColumnIndex("buyed")) == 1) {
                    mItemIsPurchased = true;
                    priceView.setText(getString(R.string.iab_purchased));
                    button.setText(getString(R.string.iab_download_install));
                } else {
                    mItemIsPurchased = false;
                    mCurrentItemPrice = c.getInt(c.getColumnIndex("price"));
                    priceView.setText(String.valueOf(mCurrentItemPrice));
                    findViewById(R.id.iab_detail_coin).setVisibility(View.VISIBLE);
                    if (mCurrentItemPrice <= mPillCoins)
                        button.setText(getString(R.string.iab_purchase));
                    else
                        button.setText(getString(R.string.iab_get_pillcoins));
                }
            }
        }
    }

    /**
     * A null or empty code means the user has no referrer yet, so the field stays editable and the
     * refer button shows. Otherwise the field is locked and the button is hidden, keeping its
     * layout space.
     */
    protected void updateReferredByInfo(String referalCode) {
        TextView tv = (TextView) findViewById(R.id.referalCode);
        // if it's empty
        if (referalCode == null || referalCode.length() == 0) {
            tv.setText("");
            tv.setEnabled(true);
            // no code yet, let the user enter one
            findViewById(R.id.refer).setVisibility(View.VISIBLE);
        } else {
            tv.setText(referalCode);
            tv.setEnabled(false);
            findViewById(R.id.refer).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears sShouldRefresh before calling hideAllOtherTabs, so that call does not request the
     * same info again. It then saves the referral data, replaces the balance and refreshes the
     * detail button for the last opened item.
     */
    protected void updateGameInfo(ItemListXMLHandler.GameInfo res) {
        sShouldRefresh = false;
        hideAllOtherTabs(mLastShownView);
        PillTreeTools.saveReferralCode(this, res.referralCode);
        PillTreeTools.saveReferredBy(this, res.referredBy);

        // Through updatePillCoinsDisplay, this also hides the refresh indicator shown while the
        // request was pending.
        updatePillCoins(res.pillCoins);
        updateReferralCode(res.referralCode);
        updateReferredByInfo(res.referredBy);
        if (mCurrentItemName != null) {
            Cursor c = getItemCursorByName(mCurrentItemName);
            c.moveToFirst();
            updateDetailedViewButton(c);
            c.close();
        }
    }

    private void updateReferralCode(String referalCode) {
        TextView myReferal = (TextView) findViewById(R.id.my_referal);
        myReferal.setText(referalCode);
    }

    /**
     * Single path for balance changes: the field, the saved copy and both labels are updated
     * together.
     */
    private void updatePillCoins(int pillCoins) {
        mPillCoins = pillCoins;
        PillTreeTools.savePillCoins(this, pillCoins);
        updatePillCoinsDisplay();
    }

    /**
     * Writes the balance to the main and detail labels and hides the refresh indicator.
     */
    private void updatePillCoinsDisplay() {
        TextView coins = (TextView) findViewById(R.id.coins);
        coins.setText(String.valueOf(mPillCoins));
        TextView coins_detail = (TextView) findViewById(R.id.coins_detail);
        coins_detail.setText(String.valueOf(mPillCoins));
        findViewById(R.id.iab_refresh).setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the tabs, close, referral and detail buttons. The about link and the coin-pack button
     * are bound in populateAboutPage and hideAllOtherTabs instead.
     */
    private void setOnClickListener(View.OnClickListener onClickListener) {
        findViewById(R.id.iab_close).setOnClickListener(onClickListener);
        findViewById(R.id.iab_tab_about).setOnClickListener(onClickListener);
        findViewById(R.id.iab_tab_buy).setOnClickListener(onClickListener);
        findViewById(R.id.iab_tab_pills).setOnClickListener(onClickListener);
        findViewById(R.id.iab_tab_you).setOnClickListener(onClickListener);
        findViewById(R.id.refer).setOnClickListener(onClickListener);
        findViewById(R.id.iab_back_to_list).setOnClickListener(onClickListener);
        findViewById(R.id.iab_detail_buy).setOnClickListener(onClickListener);
        findViewById(R.id.iab_referral_info).setOnClickListener(onClickListener);
        findViewById(R.id.iab_pillcoins_info).setOnClickListener(onClickListener);
    }

    /**
     * Inflates the layout again for the new configuration. The fields keep their values, so
     * assignViews can rebuild the same panel and values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.in_app_billing);
        assignViews();
    }

    /**
     * Shows the full-screen featured app ad as soon as the offers library returns one; a failed
     * response is ignored.
     */
    public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
        TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
    }

    public void getFeaturedAppResponseFailed(String error) {

    }
}
