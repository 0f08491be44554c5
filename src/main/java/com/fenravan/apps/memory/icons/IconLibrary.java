/*
 * Keeps a process-wide list of icon sets and a cursor that steps through them in fixed-size groups
 * of icons for the current difficulty mode. Sets whose flags lack the mode bit are skipped, and
 * each matching set adds numIcons / ICONS_IN_SET[mode] whole groups, in the order the sets were
 * added. addSet and setMode recount the groups, and setMode also moves the cursor to the first
 * group of the set it was on. getNextSubset and getPrevSubset wrap the cursor, and
 * getCurrentSubset turns it into a set plus a local offset to crop a bitmap strip.
 */
package com.fenravan.apps.memory.icons;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class IconLibrary {
	private static ArrayList<IconSet> mIconSets = new ArrayList<IconSet>();
	/**
	 * mMode holds one FLAG_* value, used both as a mask against set flags and as the index into
	 * ICONS_IN_SET; mIterator is a group index, and mNumSubsets is its wrap limit.
	 */
	private static int mMode, mIterator, mNumSubsets;
	
	
	
	public static class IconSubset {
		public Bitmap subset;
		public String description;
	}


	static {
		mMode = IconSet.FLAG_NORMAL;
		mIterator = 0;
		mNumSubsets = 0;
	}
	
	public static void addSet(IconSet set) {
		mIconSets.add(set);
		updateSubsetCount();
	}
	
	public static IconSet getIconSet(int i) {
		if( i >= mIconSets.size() ) return null;
		else return mIconSets.get(i);
	}
	
	public static IconSet getSet(String description) {
		for( IconSet set : mIconSets ) {
			if( set.getDescription().equals(description) ) {
				return set;
			}
		}
		return null;
	}

	public static void setMode(int mode) {
		if( mode != mMode ) {
			// The set must be found under the old mode, because the group-to-set mapping depends
			// on mMode.
			int set = getSetFromIterator();
			mMode = mode;
			if( set != -1 )
				mIterator = getIteratorFromSet(set);
			else
				mIterator = 0;
			updateSubsetCount();
		}
	}
	
	/**
	 * Returns the list index of the set holding the cursor's group, or -1 when the cursor is past
	 * every matching set.
	 */
	private static int getSetFromIterator() {
		int IconsSeenSoFar = 0;
		int targetIconNumber = IconSet.ICONS_IN_SET[mMode] * mIterator;
		
		for( IconSet set : mIconSets ) {
			if( (set.getFlags() & mMode) != 0 ) {
				int iconsInSet = set.getNumIcons();
				// Icons that don't fill a whole group are dropped, so 25 icons with a group size
				// of 10 count as 20.
				iconsInSet -= iconsInSet % IconSet.ICONS_IN_SET[mMode];
				if( (IconsSeenSoFar + iconsInSet) > targetIconNumber )
					return mIconSets.indexOf(set);
				IconsSeenSoFar += iconsInSet;
			}
		}
		return -1;
	}
	
	/**
	 * Counts the groups of the matching sets before the target; if the target no longer matches
	 * the mode, it falls back to the preceding set's position.
	 */
	private static int getIteratorFromSet(int index) {
		IconSet target = mIconSets.get(index);
		int subsetSeen = 0;
		
		for( IconSet set : mIconSets ) {
			if( set == target ) {
				if( (set.getFlags() & mMode) == 0 ) {
					if( index < 2 ) return 0; //If it's index 0 -> 0+0 / 1 -> 0 (Going back)
					else
						return getIteratorFromSet(index-1);
				}
				return subsetSeen;
			} else if( (set.getFlags() & mMode) != 0 ) {
				int iconsInSet = set.getNumIcons();
				subsetSeen += iconsInSet / IconSet.ICONS_IN_SET[mMode];
			}
		}
		return 0; //Should never happen
	}
	
	private static void updateSubsetCount() {
		mNumSubsets = 0;
		for( IconSet set : mIconSets )
			if( (set.getFlags() & mMode) != 0 )
				mNumSubsets += (set.getNumIcons() / IconSet.ICONS_IN_SET[mMode]);
	}
	
	public static int getMode() {
		return mMode;
	}
	
	public static int getCurrentIterator() {
		return mIterator;
	}
	
	public static void setIterator(int value) {
		mIterator = value;
	}
	
	public static IconSubset getPrevSubset() {
		// Stepping back from 0 wraps to the last group.
		mIterator--;
		if( mIterator < 0 ) mIterator = mNumSubsets - 1;
		return getCurrentSubset();
	}
	
	public static IconSubset getNextSubset() {
		mIterator++;
		if( mIterator >= mNumSubsets ) mIterator = 0;
		return getCurrentSubset();
	}
	
	public static IconSubset getCurrentSubset() {
		int IconsSeenSoFar = 0;
		int targetIconNumber = IconSet.ICONS_IN_SET[mMode] * mIterator;
		
		for( IconSet set : mIconSets ) {
			if( (set.getFlags() & mMode) != 0 ) {
				int iconsInSet = set.getNumIcons();
				iconsInSet -= iconsInSet % IconSet.ICONS_IN_SET[mMode];
				// With a group size of 10, sets of 25 and 10 icons, and mIterator 2, the target is
				// 20. The first set gives 0+20, which is not above 20, so the count reaches 20.
				// The second gives 20+10 > 20, which yields offset 0.
				if( (IconsSeenSoFar + iconsInSet) > targetIconNumber ) {
					/* This is the set with our icons */
					int localOffset = targetIconNumber - IconsSeenSoFar;
					IconSubset subset = new IconSubset();
					subset.subset = set.getIconSubset(localOffset, IconSet.ICONS_IN_SET[mMode]);
					subset.description = set.getDescription();
					// A number is added only when the set spans several groups; offset 10 with a
					// group size of 10 gives " 2".
					if( iconsInSet > IconSet.ICONS_IN_SET[mMode] )
						subset.description += " " + ((localOffset / IconSet.ICONS_IN_SET[mMode]) + 1);
					return subset;
				}
				IconsSeenSoFar += iconsInSet;
			}
		}
		return null;
	}
	
}
