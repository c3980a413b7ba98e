/*
 * Downloads the OGG version of a saved item into a ringtones folder on external storage, with a
 * horizontal progress dialog. newInstance stores the item in the fragment arguments, and
 * onCreateDialog reads it back, shows the dialog and starts DownloadFileFromURL. Its background
 * step streams the file to disk and publishes percentages, which onProgressUpdate applies to the
 * dialog on the main thread. doesFileAlreadyExist derives the same target path, so a caller can
 * check before downloading.
 */
package com.ralvonix.android.morphbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadProgressDialog extends DialogFragment {

    public static final String DOWNLOAD_KEY = "com.ralvonix.morphbox.download";

    private ProgressDialog mProgressDialog;
    private SaveItem mPlayerData = null;

    /**
     * Builds the file path the same way the download does, in the same ringtones/ directory.
     */
    static public boolean doesFileAlreadyExist(SaveItem playerData)
    {
        boolean fileAlreadyExists = false;

        String filename = playerData.getTitle();
        // Everything except ASCII letters, digits and whitespace is removed, so "Hi, there!"
        // becomes "Hi there". Titles that differ only in punctuation map to the same file.
        filename = filename.replaceAll("[^a-zA-Z0-9\\s]", "");
        String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ringtones/" + filename + ".ogg";

        File file = new File(localPath);

        if(file.exists()) {
            fileAlreadyExists = true;
        }

        return(fileAlreadyExists);
    }

	public static DownloadProgressDialog newInstance(SaveItem playerData) {
		Bundle args = new Bundle();
		args.putSerializable(DOWNLOAD_KEY, playerData);
		
		DownloadProgressDialog fragment = new DownloadProgressDialog();
		fragment.setArguments(args);
		
		return fragment;
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The item comes from the arguments set in newInstance. The dialog is built and the
    	// download started only when the item is present.
    	mPlayerData = (SaveItem) getArguments().getSerializable(DOWNLOAD_KEY);	
    	
    	if (mPlayerData != null) {
	        mProgressDialog = new ProgressDialog(getActivity());
	        mProgressDialog.setMessage("Downloading " + mPlayerData.getTitle() + ". Please wait...");
	        mProgressDialog.setIndeterminate(false);
	        mProgressDialog.setMax(100);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setCancelable(true);
	        // Close only dismisses the dialog. The task keeps running, and onPostExecute checks
	        // isAdded before touching the UI.
	        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
	        	@Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });    
	        
	        mProgressDialog.show();

            // Currently only Download ogg (ringtone)
            String playUrl = MorphboxMainFragment.getLiveURLByType(mPlayerData.getLiveUrl(), MorphFileType.OGG);

	        // Download the file
	        new DownloadFileFromURL().execute(playUrl);
    	}
    	
        return mProgressDialog;
    }

    /**
     * This is an inner class, so it reads mPlayerData and mProgressDialog of the enclosing
     * fragment. It must be started only after onCreateDialog has set both.
     */
    public class DownloadFileFromURL extends AsyncTask<String, String, String> {

        private Exception mError = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                
                // This connection is used only to read the content length. The bytes are read
                // through a second stream that url.openStream() opens.
                URLConnection conection = url.openConnection();
                conection.connect();
                
                // getContentLength returns -1 when the server sends no length, and the progress
                // step below checks for that.
                int lenghtOfFile = conection.getContentLength();
                
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // This is the same directory that doesFileAlreadyExist checks.
                String ringtoneDirString = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ringtones/";
                File ringtoneDirectory = new File(ringtoneDirString);

                if (!ringtoneDirectory.exists()) {
                    ringtoneDirectory.mkdirs();
                }
                
                String filename = mPlayerData.getTitle();
                filename = filename.replaceAll("[^a-zA-Z0-9\\s]", "");
                
                String localPath = ringtoneDirString + filename + ".ogg";
                
                // FileOutputStream replaces any existing file at this path, so downloading the
                // same title again overwrites it.
                OutputStream output = new FileOutputStream(localPath);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // total is a long, so total*100 does not overflow on large files: 51,200 of
                    // 102,400 bytes gives 50. Without a length there is no progress to show.
                    if (lenghtOfFile > 0) {
                        publishProgress(""+(int)((total*100)/lenghtOfFile));
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
            	e.printStackTrace();
            	// The error is kept for onPostExecute, which runs on the main thread and can show
            	// it in the dialog.
            	mError = e;
            }
            
            // The result is always null, and onPostExecute does not use its argument.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The string holds the integer percentage published in doInBackground, so parseInt
            // reads back a value from 0 to 100.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Exceptions are caught in doInBackground, so this runs after failures as well, and then
         * shows the error. Once the dialog is closed there is no screen to tell.
         */
        @Override
        protected void onPostExecute(String file_url) {
            if (!isAdded()) {
                return;
            }
            if (mError != null) {
                mProgressDialog.setMessage(getString(R.string.status_error) + " " + mError.getLocalizedMessage());
                return;
            }
            mProgressDialog.setMessage(String.format(getString(R.string.ringtone_complete), mPlayerData.getTitle()));
            Toast.makeText(getActivity(), String.format(getString(R.string.ringtone_done), mPlayerData.getTitle()), Toast.LENGTH_LONG).show();
        }

    }
}
