/*
 * Stand-in for the GameStick console's database interface service (in-app purchases and
 * achievements). No console here: a purchase is answered unpaid unless a test sets
 * sPurchasesArePaid, and an achievement set complete is recorded and answered. Answers arrive
 * later on the main looper, as the service's would.
 */
package com.playjam.gamestick.databaseinterfaceservice;

import android.content.Context;
import android.os.Handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseInterfaceService {

	public enum Request {
		InAppPurchase_PurchaseItem, Achievement_SetAchievementComplete
	}

	public interface IJavaDatabaseInterfaceResponse {
		void DatabaseRequestFailed(Request request, String error);

		void Analytics_GameEvent_Response();

		void InAppPurchase_GetItemsForPurchase_Response(AppItems appItems);

		void InAppPurchase_PurchaseItem_Response(boolean currency_was_deducted);

		void InAppPurchase_GetPurchasedItems_Response(AppItems appItems);

		void InAppPurchase_GetPurchasedItemURL_Response(String url);

		void Achievement_SetAchievementComplete_Response();

		void Achievement_GetAllAchievements_Response(Achievements achievements);

		void LeaderBoard_GetRange_Response(LeaderboardData scores);

		void LeaderBoard_GetNearest_Response(LeaderboardData scores);

		void LeaderBoard_GetTop50_Response(LeaderboardData scores);

		void LeaderBoard_SaveScore_Response();

		void Game_SaveState_Response();

		void Game_LoadState_Response(InputStream savedState);
	}

	/** Whether a purchase takes the console's currency. Unpaid unless a test sets it. */
	public static boolean sPurchasesArePaid = false;

	private static final List<String> sCompletedAchievements = Collections
			.synchronizedList(new ArrayList<String>());

	private final IJavaDatabaseInterfaceResponse mResponse;
	private final Handler mHandler;

	public DatabaseInterfaceService(Context context, IJavaDatabaseInterfaceResponse response) {
		mResponse = response;
		mHandler = new Handler(context.getMainLooper());
	}

	/** Ids of the achievements set complete, in call order (a test may clear it). */
	public static List<String> getCompletedAchievements() {
		return sCompletedAchievements;
	}

	public void InAppPurchase_PurchaseItem(String itemId) {
		final boolean paid = sPurchasesArePaid;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mResponse.InAppPurchase_PurchaseItem_Response(paid);
			}
		});
	}

	public void Achievement_SetAchievementComplete(String achievementId) {
		sCompletedAchievements.add(achievementId);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mResponse.Achievement_SetAchievementComplete_Response();
			}
		});
	}
}
