/*
 * Fills one item row of a SimpleCursorAdapter from its cursor: the icon and title from the item
 * name, the coin marker's visibility, and the price text. Returning true for every view, including
 * ids it does not handle, stops the adapter's default binding.
 */
package com.quabefen.client;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quabefen.spacecat.R;

public class ItemViewBinder implements SimpleCursorAdapter.ViewBinder {
	Context mContext;

	public ItemViewBinder(Context context) {
		mContext = context;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int column) {
		switch (view.getId()) {
		case R.id.iab_item_icon:
			String name = cursor.getString(column);
			((ImageView) view).setImageResource(PillTreeTools.getItemIcon(name));
			break;
		case R.id.iab_item_title:
			name = cursor.getString(column);
			((TextView) view).setText(PillTreeTools.getItemDisplayName(mContext, name));
			break;
		case R.id.iab_item_coin:
			int purchased = cursor.getInt(column);
			int installed = cursor.getInt(cursor.getColumnIndex("installed"));
			// The coin shows only while the item is neither bought nor installed. Here column is
			// the purchased flag, and "installed" is looked up by name.
			if(purchased == 0 && installed == 0) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
			break;
		case R.id.iab_item_price:
			int price = cursor.getInt(column);
			installed = cursor.getInt(cursor.getColumnIndex("installed"));
			// Priority is installed, then purchased ("buyed"), then the numeric price. For
			// example, installed 0 and buyed 1 shows the purchased label.
			if(installed == 1) {
				((TextView) view).setText(mContext.getString(R.string.iab_installed));
			} else {
				int purcharsed = cursor.getInt(cursor.getColumnIndex("buyed"));
				if(purcharsed == 1) {
					((TextView) view).setText(mContext.getString(R.string.iab_purchased));
				} else {
					((TextView) view).setText(String.valueOf(price));
				}
			}
			break;
		}
		return true;
	}

}
