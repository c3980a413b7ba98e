/*
 * Shows the save items held by the playback manager as a list. The options menu re-sorts the list
 * by title, author or date, and tapping a row opens the player. A long press opens a context menu
 * to play, remove or delete an item. The adapter wraps the list taken from the manager, and sorts
 * reorder that list in place. Each change to the list is followed by notifyDataSetChanged so the
 * rows redraw. The menu fields are filled in onCreateOptionsMenu, so the sort handlers depend on
 * that callback having run first.
 */
package com.ralvonix.android.morphbox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class SaveListFragment extends ListFragment {
	
	public static final String SAVE_LIST_KEY = "com.ralvonix.morphbox.savelist";
	private ArrayList<SaveItem> mSaveItems;
	/**
	 * Request code sent with every player launch; onActivityResult never checks it and looks only
	 * at the result code.
	 */
	private static final int REQUEST_DELETE_FROM_PLAYER = 0;
	
    /**
     * Current sort column and direction; the defaults match the ascending title sort in
     * onActivityCreated and the arrow put on the title item in onCreateOptionsMenu.
     */
    private SortType mSortType = SortType.SortType_Title;
    private boolean mSortDecending = false;
    /**
     * These stay null until onCreateOptionsMenu runs, and the sort handlers and checkMenuItem
     * dereference them.
     */
    private MenuItem mTitleMenuItem = null;
    private MenuItem mAuthorMenuItem = null;
    private MenuItem mDateMenuItem = null;
    private Menu mMenuHolder;	    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Use Title for action bar
		Activity a = getActivity();
		a.setTitle(R.string.playback_page_title);
		
		// Save items are in separate class
		PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
		if (pm != null)
		{
			mSaveItems = pm.getSaveItems();
		}
		// ArrayAdapter keeps this list itself rather than a copy, so sorting mSaveItems in place
		// and then calling notifyDataSetChanged is enough to reorder the rows.
		SaveAdapter adapter = new SaveAdapter(mSaveItems);
		setListAdapter(adapter);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
		
		// Must call this so that the fragment can receive context menu selections
		// Also need to use ListView (android.R.id.list)
		registerForContextMenu(getListView());
		
		// Tell FragmentManager we should receive options menu callbacks
		setHasOptionsMenu(true);
		
		// Set up menu navigation
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// The up arrow is shown only when a parent activity is declared, the same test the
        	// home case uses before navigating.
        	if(NavUtils.getParentActivityName(getActivity()) != null) {
        		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        	}
        }

        // Starts in ascending title order (false), matching the default mSortType and
        // mSortDecending values.
        Collections.sort(mSaveItems, new SaveItemSortTitleComparator(false));
        SaveAdapter sa = (SaveAdapter)getListAdapter();
        sa.notifyDataSetChanged();
        
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int ctrlID = item.getItemId();
    	SaveAdapter sa;
    	switch(ctrlID)
	    {
    	case R.id.menu_sort_title_list:
    		// Choosing the column already in use flips the direction; choosing a new column resets
    		// it to ascending. Example: title ascending, tap Title and it becomes descending with
    		// the up arrow; then tap Author and it becomes author ascending with the down arrow.
    		if (mSortType == SortType.SortType_Title)  
    			mSortDecending = !mSortDecending;
    		else
    			mSortDecending = false;
    		mSortType = SortType.SortType_Title;
    		// The other two items go back to bare labels, so only the active column shows an
    		// arrow.
    		mAuthorMenuItem.setTitle(R.string.author);
    		mDateMenuItem.setTitle(R.string.date);
    		// The arrow follows the direction: up arrow when descending, down arrow when
    		// ascending.
    		item.setTitle(getString(R.string.title) + " " + 
    					  (mSortDecending ? getString(R.string.up_arrow) : getString(R.string.down_arrow)));
    		Collections.sort(mSaveItems, new SaveItemSortTitleComparator(mSortDecending));
            sa = (SaveAdapter)getListAdapter();
            sa.notifyDataSetChanged(); 
            // Moves the check mark to the column just chosen.
            checkMenuItem(ctrlID);
            break;
    	case R.id.menu_sort_author_list:
    		// Same toggle rule as the title case, applied to the author column.
    		if (mSortType == SortType.SortType_Author)  
    			mSortDecending = !mSortDecending;
    		else
    			mSortDecending = false;
    		mSortType = SortType.SortType_Author;
    		mTitleMenuItem.setTitle(R.string.title);
    		mDateMenuItem.setTitle(R.string.date);
    		item.setTitle(getString(R.string.author) + " " + 
	  					  (mSortDecending ? getString(R.string.up_arrow) : getString(R.string.down_arrow)));
    		Collections.sort(mSaveItems, new SaveItemSortAuthorComparator(mSortDecending));
            sa = (SaveAdapter)getListAdapter();
            sa.notifyDataSetChanged(); 
            checkMenuItem(ctrlID);
            break;	
        case R.id.menu_sort_date_list:
    		// Same toggle rule, applied to the date column.
    		if (mSortType == SortType.SortType_Date)  
    			mSortDecending = !mSortDecending;
    		else
    			mSortDecending = false;
    		mSortType = SortType.SortType_Date;
    		mTitleMenuItem.setTitle(R.string.title);
    		mAuthorMenuItem.setTitle(R.string.author);
    		item.setTitle(getString(R.string.date) + " " + 
	  					  (mSortDecending ? getString(R.string.up_arrow) : getString(R.string.down_arrow)));
    		Collections.sort(mSaveItems, new SaveItemSortDateComparator(mSortDecending));
            sa = (SaveAdapter)getListAdapter();
            sa.notifyDataSetChanged(); 
            checkMenuItem(ctrlID);
            break;	
        case R.id.menu_item_record:
        	// Closes the hosting activity instead of starting a new one.
        	getActivity().finish();
            break;     
    	case android.R.id.home:
        	// Without a declared parent nothing happens, but the event is still reported as
        	// handled.
        	if(NavUtils.getParentActivityName(getActivity()) != null) {
        		NavUtils.navigateUpFromSameTask(getActivity());
        	}
        	break;	
    	default:
    		// Any other id goes to the superclass, whose answer is returned.
    		return super.onOptionsItemSelected(item);
    	}

    	return true;
	}
    
    /**
     * Clears all three sort items and then checks the given one, so exactly one sort item is
     * checked; it is called only with the three sort ids.
     */
    private void checkMenuItem(int id)
    {
		MenuItem item = mMenuHolder.findItem(R.id.menu_sort_title_list);
		item.setChecked(false);
		item = mMenuHolder.findItem(R.id.menu_sort_author_list);
		item.setChecked(false);
		item = mMenuHolder.findItem(R.id.menu_sort_date_list);
		item.setChecked(false);
		item = mMenuHolder.findItem(id);
		item.setChecked(true);    	
    }
    
	@Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
    	// Get selected save item.
    	SaveItem si = (SaveItem)(getListAdapter().getItem(position));
    	
    	// Start PlayerActivity
    	
    	Intent i = new Intent(getActivity(), PlayerActivity.class);
    	// The SaveItem travels to the player as an intent extra.
    	i.putExtra(PlayerFragment.PLAYBACK_KEY, si);
    	// The player's answer arrives in onActivityResult.
    	startActivityForResult(i,REQUEST_DELETE_FROM_PLAYER);
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.list_menu, menu);
    	
    	// hold a ref to the menu item
    	mTitleMenuItem = menu.findItem(R.id.menu_sort_title_list);
    	mAuthorMenuItem = menu.findItem(R.id.menu_sort_author_list);
    	mDateMenuItem = menu.findItem(R.id.menu_sort_date_list);
    	
		// Set up parameters for sorting
		mTitleMenuItem.setTitle(getString(R.string.title) + " " + getString(R.string.down_arrow));			
		// Kept so checkMenuItem can find all three sort items later.
		mMenuHolder = menu; 
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);
    	
    	// item list child selected - set the menu header
    	AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	int itemID = acmi.position;
    	SaveItem si = (SaveItem)(getListAdapter().getItem(itemID));
    	menu.setHeaderTitle(si.getTitle());
    	MenuItem deleteItem = menu.findItem(R.id.menu_item_delete);
    	// The server delete option appears only for items with a delete link; play and remove are
    	// always offered.
    	if (si.getDeleteLink() != null)
    	{
    		deleteItem.setVisible(true);
    	}
    	else
    	{
    		deleteItem.setVisible(false);
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// obtain the playback item
    	AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	// The position refers to the adapter's current sorted order.
    	SaveItem saveItem = (SaveItem)getListAdapter().getItem(acmi.position);
    	switch(item.getItemId())
    	{
    	case R.id.menu_item_play:
        	// Start PlayerActivity
	    	Intent i = new Intent(getActivity(), PlayerActivity.class);
	    	i.putExtra(PlayerFragment.PLAYBACK_KEY, saveItem);
	    	startActivityForResult(i,REQUEST_DELETE_FROM_PLAYER);
    		break;
    	case R.id.menu_item_remove:
    		removeRecording(saveItem);
    		break;
    	case R.id.menu_item_delete:
    		deleteRecording(saveItem);
    		break;
    	}
    	
    	
    	return false;
    }
    
    private void deleteRecording(final SaveItem saveItem)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // The item's title goes into the prompt. The listener runs only on OK; Cancel has a null
        // listener and just closes the dialog.
        builder.setMessage(String.format(getString(R.string.link_delete_server_prompt), saveItem.getTitle()))
               .setNegativeButton(getString(android.R.string.cancel), null)
               .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   
                	   // First, remove from playback list
                	   PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
                	   if (pm != null)
                	   {
                		  // The manager saves only when something was actually removed.
                		  boolean didRemove = pm.removeItem(saveItem.getId());
                		  if (didRemove)
                		  {
                			  pm.save();           		  
                		  }
                	   }
                	   
                	   // Then, remove from server
                	   String delLink = saveItem.getDeleteLink();
                	   // The server call is skipped for a null or empty link; the menu test checks
                	   // only for null, so an empty link can still reach here.
                	   if (delLink != null && delLink.length() > 0)
                	   {
                		   MorphboxMainFragment.deleteRecording(saveItem, false);
                	   }
                	   // The list refreshes whether or not the local removal succeeded.
                	   SaveAdapter sa = (SaveAdapter)getListAdapter();
                	   sa.notifyDataSetChanged();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void removeRecording(final SaveItem saveItem)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Unlike deleteRecording, this touches only the local list and never calls the server.
        builder.setMessage(String.format(getString(R.string.link_remove_prompt), saveItem.getTitle()))
               .setNegativeButton(getString(android.R.string.cancel), null)
               .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   
                	   // First, remove from playback list
                	   PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
                	   if (pm != null)
                	   {
                		  boolean didRemove = pm.removeItem(saveItem.getId());
                		  if (didRemove)
                		  {
                			  pm.save();           		  
		                      // The refresh happens only after a successful removal and save.
		                      SaveAdapter sa = (SaveAdapter)getListAdapter();
		                      sa.notifyDataSetChanged();
                		  }
                	   }
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Only RESULT_FIRST_USER, the player's answer to a removed recording, refreshes the list;
	    // any other code leaves it as it is.
	    if (resultCode == Activity.RESULT_FIRST_USER)
	    {
	        SaveAdapter sa = (SaveAdapter)getListAdapter();
	        sa.notifyDataSetChanged();   
	    }
	}	
	
	
	/**
	 * An inner class so that getView can reach getActivity and getString.
	 */
	private class SaveAdapter extends ArrayAdapter<SaveItem>
	{
		public SaveAdapter(ArrayList<SaveItem> items)
		{
			// Resource id 0 is passed because getView inflates its own row layout.
			super(getActivity(), 0, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// If we weren't given a view inflate one
            if (convertView == null) {
                // A recycled row is reused as is; a new one is inflated only when none is given.
                convertView = getActivity().getLayoutInflater()
                    .inflate(R.layout.list_item_save, null);
            }
			
            //Configure the view for this save item
            SaveItem si = getItem(position);
            
            TextView txtTitle = (TextView)convertView.findViewById(R.id.save_list_item_title);
            txtTitle.setText(si.getTitle());

            TextView txtAuthor = (TextView)convertView.findViewById(R.id.save_list_item_author);
            String author = si.getAuthor();
            // An empty author is shown as the Anonymous string.
            if ("".equals(author))
            {
            	author = getString(R.string.Anonymous);
            }
            txtAuthor.setText(author);
            
            
            TextView txtDate = (TextView)convertView.findViewById(R.id.save_list_item_date);
            // The date is shown with its toString form, with no formatting.
            txtDate.setText(si.getDate().toString());
            
            ImageView iview =  (ImageView) convertView.findViewById(R.id.save_list_item_icon);
            String delLink = si.getDeleteLink();
            // The icon follows the same delete-link test as the context menu's delete option.
            iview.setImageResource(delLink != null ? R.drawable.messagelist_recording : R.drawable.messagelist_playback);
			return convertView;
		}
	}
}
