/*
 * Joins NUM_SECTIONS Separator sub-adapters, one per section type in order, into one flat list. A
 * flat position is mapped by walking the sections and subtracting each one's count until the
 * position falls inside one, then passing on the local index. Observers are registered with every
 * separator, and toggling a section invalidates them all, because the positions of later sections
 * shift.
 */
package com.quabefen.client;

import static com.quabefen.client.GameConfigurationUtility.NUM_SECTIONS;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class PillTreeItemsAdapter implements ListAdapter {

	/**
	 * The index in this array is the section type from GameConfigurationUtility.
	 */
	private Separator[] mSeparators;

	public PillTreeItemsAdapter(Activity activity) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		mSeparators = new Separator[NUM_SECTIONS];
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		for (int i = 0; i < NUM_SECTIONS; ++i) {
			mSeparators[i] = new Separator(activity, layoutInflater, i, prefs);
		}
	}

	@Override
	public int getCount() {
		int s = 0;
		for (int i = 0; i < NUM_SECTIONS; ++i) {
			s += mSeparators[i].getCount();
		}
		return s;
	}

	@Override
	public Object getItem(int position) {
		int p = position;
		for (int i = 0; i < NUM_SECTIONS; ++i) {
			// For example, with counts 3, 0 and 5, position 4 becomes 1 after the first section,
			// skips the empty one and returns item 1 of the third. Positions past the end return
			// null.
			if (p < mSeparators[i].getCount()) {
				return mSeparators[i].getItem(p);
			}
			p -= mSeparators[i].getCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are flat positions, so they change when sections collapse, which is why hasStableIds
		// is false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int p = position;
		for (int i = 0; i < NUM_SECTIONS; ++i) {
			if (p < mSeparators[i].getCount()) {
				return mSeparators[i].getView(p, convertView, parent);
			}
			p -= mSeparators[i].getCount();
		}		
		return convertView;
	}

	private Separator getHandlingSeparator(int position) {
		int p = position;
		for (int i = 0; i < NUM_SECTIONS; ++i) {
			if (p < mSeparators[i].getCount()) {
				return mSeparators[i];
			}
			p -= mSeparators[i].getCount();
		}		
		// Past the end this falls back to the last separator, unlike getItem, which returns null.
		return mSeparators[NUM_SECTIONS-1];
	}

	private int convertPosition(int position) {
		int p = position;
		// Gives the index inside the owning section; past the end it is whatever is left over
		// beyond the last section.
		for (int i = 0; i < NUM_SECTIONS && p >= mSeparators[i].getCount(); ++i) {
			p -= mSeparators[i].getCount();
		}
		return p;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	static final int VIEW_TYPE_ITEM = 8;
	
	@Override
	public int getItemViewType(int position) {
		return getHandlingSeparator(position).getItemViewType(convertPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		// The list recycles views by type, so every value a Separator returns from getItemViewType
		// must lie in 0..8.
		return 9;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Always reports non-empty, even when every section has no rows.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public void notifyDataSetChanged() {
		for (int i = 0; i < mSeparators.length; ++i) {
			mSeparators[i].notifyDataSetChanged();
		}
	}

	public String getNameAtPosition(int position) {
		return getHandlingSeparator(position).getNameAtPosition(convertPosition(position));
	}

	public void collapseOrExpandSection(int position) {
		// Only the section owning the position toggles, but all separators are invalidated so the
		// list re-reads every shifted position.
		getHandlingSeparator(position).toggleMode();
		for (int i = 0; i < mSeparators.length; ++i) {
			mSeparators[i].notifyDataSetInvalidated();
		}
	}

	public void expandSection(int sectionType) {
		// Takes a section type, not a list position, and sends no change notification.
		if (mSeparators[sectionType].isCollapsed()) {
			mSeparators[sectionType].toggleMode();
		}
	}
	
	public int findPositionByName(String search) {
		// Linear scan that returns the first matching flat position, or -1 when none matches.
		// search must be non-null.
		for (int i = 0; i < getCount(); ++i) {
			if (search.equals(getNameAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		for (int i = 0; i < mSeparators.length; ++i) {
			mSeparators[i].registerDataSetObserver(observer);
		}
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		for (int i = 0; i < mSeparators.length; ++i) {
			mSeparators[i].unregisterDataSetObserver(observer);
		}
	}
}
