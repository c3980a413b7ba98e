package com.ralvonix.android.morphbox;

import java.util.Comparator;

/**
 * 	Class:	SaveItemSortTitleComparator
 *
 *	Description: Comparator to provide a sorting policy function
 *	for SaveItems
 */

public class SaveItemSortTitleComparator implements Comparator<SaveItem>{
	private boolean mReverse = false;
	
	// create new comparator for SaveItem based on supplied boolean
	public SaveItemSortTitleComparator(boolean reverse){
		mReverse = reverse;
	}
		
	/**
	 * Reverse swaps the operands. Case-sensitive, so uppercase titles sort before lowercase ones,
	 * and a null title throws.
	 */
	public int compare(SaveItem left, SaveItem right){
		int val;
		if(mReverse)
			val = right.getTitle().compareTo(left.getTitle());
		else
			val = left.getTitle().compareTo(right.getTitle());
		return val;
	}
}
