package com.ralvonix.android.morphbox;

import java.util.Comparator;

/**
 * 	Class:	SaveItemSortDateComparator
 *
 *	Description: Comparator to provide a sorting policy function
 *	for SaveItems
 */

public class SaveItemSortDateComparator implements Comparator<SaveItem>{
	private boolean mReverse = false;
	
	// create new comparator for SaveItem based on supplied boolean
	public SaveItemSortDateComparator(boolean reverse){
		mReverse = reverse;
	}
	
	/**
	 * Reverse swaps the operands. Items from the five-argument constructor have no date, and
	 * comparing them throws.
	 */
	public int compare(SaveItem left, SaveItem right){
		int val;
		if(mReverse)
			val = right.getDate().compareTo(left.getDate());
		else
			val = left.getDate().compareTo(right.getDate());
		return val;
	}
}
