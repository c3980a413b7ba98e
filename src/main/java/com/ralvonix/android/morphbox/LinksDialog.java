/*
 * Shows the playback link of a saved item, with a button that copies it to the clipboard and a
 * button that asks before deleting. After confirmation, delete reports back to the target fragment
 * through onActivityResult, and the host decides what to do with the item. The item travels in the
 * fragment arguments under EXTRA_LINK_TAG. The same key also names the boolean extra in the
 * result.
 */
package com.ralvonix.android.morphbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LinksDialog extends DialogFragment {
	
	public static final String EXTRA_LINK_TAG = "com.ralvonix.android.morphbox.links";

	private AlertDialog mDialog = null;
	
	private SaveItem mSaveItem = null;
	
	private EditText mPlayText = null;
	private Button mCopyButton = null;
	private Button mDeleteButton = null;
	
	public static LinksDialog newInstance(SaveItem item) {
        LinksDialog fragment = new LinksDialog();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_LINK_TAG, item);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The item must have been set by newInstance. Its title and link are read right away to
		// fill the dialog.
		mSaveItem = (SaveItem) getArguments().getSerializable(EXTRA_LINK_TAG);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_links, null);

		mDialog = new AlertDialog.Builder(getActivity())
		.setView(v)
		.setTitle(getString(R.string.link_recording_title) + " " + mSaveItem.getTitle())
		.setPositiveButton(android.R.string.ok, null).create();

		mPlayText = (EditText) v.findViewById(R.id.txtLinkPlayback);
		mPlayText.setText(mSaveItem.getPlayLink());
		
		mCopyButton = (Button) v.findViewById(R.id.btnLinkCopy);
		mCopyButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Gets a handle to the clipboard service.
				int sdk = android.os.Build.VERSION.SDK_INT;
				
				Activity activity = getActivity();

				// Before Honeycomb only the text clipboard API exists, so the branch picks the API
				// that the running platform offers.
				if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(mSaveItem.getPlayLink());
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText("Playback Link", mSaveItem.getPlayLink());
					clipboard.setPrimaryClip(clip);
				}
					
				Toast.makeText(activity, getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
			}
		});

		mDeleteButton = (Button) v.findViewById(R.id.btnLinkDelete);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setMessage(String.format(getString(R.string.link_delete_prompt), mSaveItem.getTitle()))
					.setNegativeButton(getString(android.R.string.cancel), null)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Without a target fragment there is nobody to receive the delete
							// request, so confirming does nothing.
							if (getTargetFragment() == null) {
								return;
							}

							Intent i = new Intent();
	                        // The extra holds true under EXTRA_LINK_TAG. Together with RESULT_OK,
	                        // it is the whole signal that the item should be deleted.
	                        i.putExtra(EXTRA_LINK_TAG, true);
	
	                        // The target fragment is called directly with the request code it
	                        // registered, instead of through an activity result.
	                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
	                        
	                        // Once the request is passed on, the links dialog is closed.
	                        dismiss();
						}
					});
				
				AlertDialog alert = builder.create();
				
                alert.show();				
			}
		});
		
		return mDialog;
	}
}
