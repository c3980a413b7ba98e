package com.ralvonix.android.morphbox;

import java.util.Comparator;

/**
 * 	Class:	SaveItemSortAuthorComparator
 *
 *	Description: Comparator to provide a sorting policy function
 *	for SaveItems
 */

public class SaveItemSortAuthorComparator implements Comparator<SaveItem>{
	private boolean mReverse = false;
	
	// create new comparator for SaveItem based on supplied boolean
	public SaveItemSortAuthorComparator(boolean reverse){
		mReverse = reverse;
	}
	
	/**
	 * Reverse swaps the operands. String comparison is case-sensitive, so "Zed" sorts before
	 * "adam", and a null author throws.
	 */
	public int compare(SaveItem left, SaveItem right){
		int val;
		if(mReverse)
			val = right.getAuthor().compareTo(left.getAuthor());
		else
			val = left.getAuthor().compareTo(right.getAuthor());
		return val;
	}
}
