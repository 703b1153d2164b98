/*
 * Runs pill purchases through the DatabaseInterfaceService, whose results come back as callbacks
 * on this object. startBuyPills records the item id and the listener, then issues the purchase.
 * The purchase response credits pills for the recorded item. A failed request passes its error
 * text to the recorded listener. Only one pending purchase is tracked: a second call before the
 * response replaces the item id and listener. All other callbacks are left empty.
 */
package com.quabefen.client;

import android.util.Log;

import com.playjam.gamestick.databaseinterfaceservice.Achievements;
import com.playjam.gamestick.databaseinterfaceservice.AppItems;
import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.playjam.gamestick.databaseinterfaceservice.LeaderboardData;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.dialogs.InGameDialogListener;

import java.io.InputStream;

public class GameStickBillingService implements BillingGenericInterface, DatabaseInterfaceService.IJavaDatabaseInterfaceResponse {
	
	private DatabaseInterfaceService m_database_service;
	private SpaceCatActivity mActivity;
	private InGameDialogListener mListener;
	private String mItemBeingPurchased;
	
	public GameStickBillingService(SpaceCatActivity activity) {
		mActivity = activity;
		m_database_service = new DatabaseInterfaceService(activity, this);
	}
	
	@Override
	public void unbind() {
		// Do nothing
	}

	@Override
	public boolean startBuyPills(final String pillsId, final InGameDialogListener listener) {
		mItemBeingPurchased = pillsId;
		m_database_service.InAppPurchase_PurchaseItem(pillsId);
		mListener = listener;
		// Always returns true, because the outcome only arrives later through the callbacks.
		return true;
	}

	@Override
	public void InAppPurchase_GetItemsForPurchase_Response(AppItems appItems) {
	}

	@Override
	public void InAppPurchase_PurchaseItem_Response(boolean currency_was_deducted) {
		Log.e("GameStickBillingService", "InAppPurchase_PurchaseItem_Response: " + currency_was_deducted);
		// When no currency was deducted, nothing is credited and the listener is not told.
		if ( currency_was_deducted ) {
			 int pillsToGive = BillingUtils.getPillsToGive(mItemBeingPurchased);
			 PillTreeTools.addPillCoins(mActivity, pillsToGive);
	    }
	}

	@Override
	public void InAppPurchase_GetPurchasedItems_Response(AppItems items) {
	}

	@Override
	public void InAppPurchase_GetPurchasedItemURL_Response(String url) {
	}

	@Override
	public void DatabaseRequestFailed(DatabaseInterfaceService.Request request, String error) {
		Log.e("GameStickBillingService", error);
		// Every failed request reaches this listener, not only purchases.
		mListener.onError(error);
	}

	@Override
	public void Analytics_GameEvent_Response() {
	}

	@Override
	public void Achievement_GetAllAchievements_Response(Achievements achievements) {
	}

	@Override
	public void Achievement_SetAchievementComplete_Response() {
	}

	@Override
	public void Game_LoadState_Response(InputStream gameState) {
	}

	@Override
	public void Game_SaveState_Response() {
	}

	@Override
	public void LeaderBoard_GetNearest_Response(LeaderboardData leaderboardData) {
	}

	@Override
	public void LeaderBoard_GetRange_Response(LeaderboardData leaderboardData) {
	}

	@Override
	public void LeaderBoard_GetTop50_Response(LeaderboardData leaderboardData) {
	}

	@Override
	public void LeaderBoard_SaveScore_Response() {
	}

}
