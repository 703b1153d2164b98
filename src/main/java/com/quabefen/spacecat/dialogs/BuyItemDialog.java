/*
 * Shows one shop item, looked up by name in the items content provider, together with the player's
 * pill coin balance, which is loaded once when the dialog is built. The buy button is labelled
 * either purchase or get pill coins, depending on whether the price fits the balance. Clicking it
 * either spends the coins or flags that the buy-pills dialog should open. A purchase lowers and
 * saves the balance, marks the item bought and installed, and notifies the controller. Analytics
 * events are sent when the item is displayed and when it is bought.
 */
package com.quabefen.spacecat.dialogs;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.quabefen.client.PillTreeTools;
import com.quabefen.client.sql.ItemsContentProvider;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;

public class BuyItemDialog extends InGameDialog {
	public interface BuyItemDialogListener extends InGameDialogListener {
		void updatePillCoinsDisplay();
		void onItemPurchased();
		void showBuyPillsDialog();
	}
	
	
	private String mCurrentItemName;
	private int mCurrentItemPrice;
	private boolean mShowBuyPills;
	/**
	 * A cached balance. It is updated by updatePillCoins so that the price check and the label use
	 * the new value.
	 */
	private int mPillCoins;
	
	public BuyItemDialog(SpaceCatActivity activity,
			BuyItemDialogListener controller, String itemName) {
		super(activity, controller, R.layout.dialog_buy_item);
		mCurrentItemName = itemName;
		mPillCoins = PillTreeTools.loadPillCoins(activity);
		GoogleAnalyticsTracker.getInstance().
		trackEvent("buyitem", itemName, "display", 1);
	}

	@Override
	protected int[] getOptionViewIds() {
		return new int[] { R.id.iab_detail_buy };
	}

	@Override
	protected void prepareDialog(View rootView) {
		// Finds the item row by its name column, then reads the price and fills the views before
		// closing the cursor.
		Cursor c = getItemCursorByName(mCurrentItemName);
		c.moveToFirst();
		
		ImageView iv = (ImageView) rootView.findViewById(R.id.iab_detail_icon);
		iv.setImageResource(PillTreeTools.getItemIcon(mCurrentItemName));
		
		TextView tv = (TextView) rootView.findViewById(R.id.iab_detail_title);
		tv.setText(PillTreeTools.getItemDisplayName(mActivity, mCurrentItemName));
		
		mCurrentItemPrice = c.getInt(c.getColumnIndex("price"));
		tv = (TextView) rootView.findViewById(R.id.iab_detail_decription);
		tv.setText(PillTreeTools.getItemDescription(mActivity, mCurrentItemName));
		
		updateDetailedViewButton(rootView, c);
		
		c.close();
	}

	protected Cursor getItemCursorByName(String itemName) {

		return mActivity.getContentResolver()
				.query(ItemsContentProvider.Item.CONTENT_URI, null, "name = ?",
						new String[] { itemName }, null);
	}

	protected synchronized void updateDetailedViewButton(View rootView, Cursor c) {
		
		Button b = (Button) rootView.findViewById(R.id.iab_detail_buy);
		TextView priceView = (TextView) rootView.findViewById(R.id.iab_detail_price);
		
		b.setVisibility(View.VISIBLE);
		b.setEnabled(true);
		b.setOnClickListener(this);
		
		rootView.findViewById(R.id.mnu_pause_close)
				.setOnClickListener(this);
		
		mCurrentItemPrice = c.getInt(c.getColumnIndex("price"));
		priceView.setText(String.valueOf(mCurrentItemPrice));
		rootView.findViewById(R.id.iab_detail_coin).setVisibility(View.VISIBLE);
		// The comparison is inclusive: with a price of 500, a balance of 500 shows purchase, while
		// 499 shows get pill coins.
		if(mCurrentItemPrice <= mPillCoins) {
			b.setText(getString(R.string.iab_purchase));
		} else {
			b.setText(getString(R.string.iab_get_pillcoins));		
		}
	}

	@Override
	public void onClick(View v) {
		// Cleared on every click, so only a buy attempt without enough coins leads to the
		// buy-pills dialog.
		mShowBuyPills = false;
		if (v.getId() == R.id.mnu_pause_close) {
			dismiss();
		} else if (v.getId() == R.id.iab_detail_buy) {
			// Uses the same comparison as the button label, so what the click does matches what
			// the label says.
			if (mCurrentItemPrice > mPillCoins) {
				mShowBuyPills = true;
				dismiss();
			} else {
				// The reduced balance is saved and shown before the item row is updated to bought
				// and installed.
				updatePillCoins(mPillCoins - mCurrentItemPrice);
				ContentValues cv = new ContentValues();
				cv.put("buyed", 1);
				cv.put("installed", 1);
				mActivity.getContentResolver().update(ItemsContentProvider.Item.CONTENT_URI, cv, 
						"name = ?", 
						new String[] { mCurrentItemName });
				((BuyItemDialogListener) mController).onItemPurchased();
				
				GoogleAnalyticsTracker.getInstance().
					trackEvent("buyitem", mCurrentItemName, "purchase", 1);
				
				dismiss();
			}
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);
		// The buy-pills dialog is opened only after the dismiss animation ends, not straight from
		// onClick.
		if (mShowBuyPills) {
			((BuyItemDialogListener) mController).showBuyPillsDialog();
		}
	}

	private void updatePillCoins(int pillCoins) {
		// The new balance is cached, saved through PillTreeTools, and then the controller is asked
		// to refresh its display.
		mPillCoins = pillCoins;
		PillTreeTools.savePillCoins(mActivity, pillCoins);
		((BuyItemDialogListener) mController).updatePillCoinsDisplay();
	}
}
