package com.quabefen.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quabefen.client.sql.ItemsContentProvider;
import com.quabefen.spacecat.R;

/**
 * Adapter that shows one header view at position 0, followed by the cursor rows of a single item
 * type. Adapter position n maps to cursor row n - 1.
 */
public class Separator extends SimpleCursorAdapter {

    private static final String PREF_STATUS_FORMAT = "pref_iab_collapsed_section_%d";

    private View mView;
    private ImageView mArrowView;
    private boolean mCollapsed;
    private int mType;
    private SharedPreferences mPrefs;

    /**
     * @param a        Activity owning the list.
     * @param inflator Inflater for the separator view.
     * @param itemType Item type shown in this section.
     * @param prefs    Preferences storing the collapsed status.
     */
    public Separator(Activity a, LayoutInflater inflator, int itemType,
        SharedPreferences prefs) {
        // NAME is bound twice, once to the icon view and once to the title view, so both come from
        // the item name.
        super(a,
                R.layout.iab_list_item, a.getContentResolver().query(
                ItemsContentProvider.Item.CONTENT_URI, null,
                ItemsContentProvider.Item.TYPE + " = " + itemType, null, null), 
                new String[] {ItemsContentProvider.Item.NAME, ItemsContentProvider.Item.NAME,
                ItemsContentProvider.Item.PRICE,
                ItemsContentProvider.Item.PURCHASED }, new int[] { R.id.iab_item_icon,
                R.id.iab_item_title, R.id.iab_item_price, R.id.iab_item_coin });
        // Inflate the custom view.
        mView = inflator.inflate(R.layout.iab_list_separator, null);

        mType = itemType;
        final TextView name = (TextView) mView
                .findViewById(R.id.iab_separator_title);
        name.setText(GameConfigurationUtility.getSectionLabel(a, itemType));
        mArrowView = (ImageView) mView.findViewById(R.id.iab_separator_arrow);

        mPrefs = prefs;
        // The collapsed state is kept per section, e.g. type 3 uses
        // "pref_iab_collapsed_section_3". A section with no saved state starts expanded.
        mCollapsed = prefs.getBoolean(String.format(PREF_STATUS_FORMAT, itemType), false);
        setArrowImage();

        setViewBinder(new ItemViewBinder(a));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The header is always the same view instance, and convertView is ignored for it.
        if (position == 0) {
            return mView;
        } else {
            // The native simpleAdapter is handled by supper class.
            return super.getView(position - 1, convertView, parent);
        }
    }
    
    @Override
    public Object getItem(int position) {
        // Shifted by one to match getView.
        return super.getItem(position - 1);
    }

    /**
     * Changes the collapsed status and shows the arrow depending on the new
     * status.
     */
    public void toggleMode() {
        mCollapsed = !mCollapsed;
        setArrowImage();
        SharedPreferences.Editor e = mPrefs.edit();
        // Uses the same key format as the constructor, so the state survives the adapter being
        // recreated.
        e.putBoolean(String.format(PREF_STATUS_FORMAT, mType), mCollapsed);
        e.commit();
    }
    
    /**
     * Sets the down arrow if it is collapsed or the up one if it is extended.
     */
    private void setArrowImage() {
        if (mCollapsed) {
            mArrowView.setImageResource(R.drawable.iab_miniarrow_extended);
        } else {
            mArrowView.setImageResource(R.drawable.iab_miniarrow);
        }
    }

    /**
     * The separator returns its section type; items always return 8.
     */
    @Override
    public int getItemViewType(int position) {
        // The header type is the section's item type. It must differ from 8, or headers and rows
        // would share recycled views.
        if (position == 0) { 
            return mType; 
        } else {
        	return PillTreeItemsAdapter.VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getCount() {
        // The separator does not count for the cursor items to count, only once.
        return (mCollapsed) ? 1 : super.getCount() + 1;
    }

    /**
     * Returns the mCollapsed.
     * @return the mCollapsed
     */
    public boolean isCollapsed() {
        return mCollapsed;
    }

    public String getNameAtPosition(int convertPosition) {
        // The header position yields an empty string, never null.
        if (convertPosition == 0) {
            return "";
        } else {
            Cursor c = getCursor();
            // To do not move the cursor twice. 
            synchronized (c) {
                c.moveToPosition(convertPosition - 1);
                int colIndex = c.getColumnIndex(ItemsContentProvider.Item.NAME);
                return c.getString(colIndex);
            }
        }
    }
}
