package com.ralvonix.android.morphbox;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * Manages things for recording and playing back morphbox samples.
 */
public class PlaybackManager {

    private static final String LOG_TAG = "PlaybackManager";

    private static PlaybackManager sPlaybackManager;
    private SaveListJSONSerializer mSerializer;
    private Context mAppContext;

    private ArrayList<SaveItem> mSaveItems;

    /** Recordings are stored in this application file */
    private static final String FILENAME = "morphbox_recordings.json";

    private PlaybackManager(Context appContext) {
        mAppContext = appContext;
        mSerializer = new SaveListJSONSerializer(mAppContext, FILENAME);
        try {
            mSaveItems = mSerializer.load();
        } catch (Exception e) {
            // Any load failure leaves an empty list, so the manager is still usable.
            Log.e(LOG_TAG, "Error loading recordings: ", e);
            mSaveItems = new ArrayList<SaveItem>();
        }
    }

    /** Use this object to ensure only one instance is created */
    public static PlaybackManager get(Context c) {
        // A null context on the first call creates nothing and returns null. Once an instance
        // exists, the context is ignored.
        if (sPlaybackManager == null) {
            if (c != null) {
                sPlaybackManager = new PlaybackManager(c);
            }
        }
        return sPlaybackManager;
    }

    /** Retrieve a list of currently active recordings */
    public ArrayList<SaveItem> getSaveItems() {
        // Returns the live list, so changes made through it are what save() writes.
        return mSaveItems;
    }

    /** Retrieve a recording by its id, if it exists */
    public SaveItem getSaveItem(int itemId) {
        for (SaveItem save : mSaveItems) {
            if (save.getId() == itemId) {
                return save;
            }
        }
        return null;
    }

    /** Returns true if recording exists */
    public boolean hasItem(int itemId) {
        boolean inList = false;
        for (SaveItem save : mSaveItems) {
            if (save.getId() == itemId) {
                inList = true;
                break;
            }
        }
        return inList;
    }

    /** Returns a recording with a matching possible URL */
    public SaveItem hasUrl(String url) {
        SaveItem retItem = null;
        for (SaveItem save : mSaveItems) {
            // A null url matches an item whose play link is also null.
            if (url == null ? save.getPlayLink() == null : url.equals(save.getPlayLink())) {
                retItem = save;
                break;
            }
        }
        return retItem;
    }

    /** Add a new item to the save item list. */
    public boolean addItem(SaveItem saveItem) {
        // Add new if not in list
        boolean retval = false;
        // Ids are kept unique: an item whose id is already present is not added, and false is
        // returned.
        if (!hasItem(saveItem.getId())) {
            mSaveItems.add(saveItem);
            retval = true;
        }
        return retval;
    }
    
    /** Remove an item from the save item list by its id */
    public boolean removeItem(int itemId) {
        boolean retval = false;
        for (SaveItem save : mSaveItems) {
            if (save.getId() == itemId) {
                // Stops right after the remove, because continuing the for-each over the changed
                // list could throw ConcurrentModificationException.
                mSaveItems.remove(save);
                retval = true;   
                break;
            }
        }
        return retval;
    }

    /** Save changes to file */
    public boolean save() {
        boolean didSave = false;
        try {
            mSerializer.save(mSaveItems);
            didSave = true;
        } catch (Exception e) {
            // On failure the error is only logged. The in-memory list is kept and false is
            // returned.
            Log.e(LOG_TAG,"Error saving recordings: ",e);
        }
        return didSave;
    }
    
}
