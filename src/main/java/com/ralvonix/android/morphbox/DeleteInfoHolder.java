/*
 * Pairs a saved item with a flag saying whether to reset the UI after deleting it.
 */
package com.ralvonix.android.morphbox;

public class DeleteInfoHolder {
	public SaveItem             SaveItemInfo = null;
	public boolean              ResetUIAfterDelete = false;
	
	public DeleteInfoHolder()
	{
		
	}
}
