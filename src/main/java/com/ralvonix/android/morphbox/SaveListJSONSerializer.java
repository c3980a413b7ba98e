package com.ralvonix.android.morphbox;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Stores the save list as a single JSON array in a private app file.
 */
public class SaveListJSONSerializer {
	
	private Context mContext;
	private String mFilename;
	
	public SaveListJSONSerializer(Context c, String f)
	{
		mContext = c;
		mFilename = f;
	}
	
	public void save(ArrayList<SaveItem> sis) throws JSONException, IOException
	{
		// Build an array in JSON
		JSONArray array = new JSONArray();
		for(SaveItem si : sis)
		{
			array.put(si.toJSON());
		}
		
		//Write the file to disk
		Writer writer = null;
		try {
			// MODE_PRIVATE replaces any existing file, so each save rewrites the whole list.
			OutputStream out = mContext.openFileOutput(mFilename, Context.MODE_PRIVATE);
			writer = new OutputStreamWriter(out);
			writer.write(array.toString());
		} finally {
			// Closing the writer flushes it; without this the file could be left partial.
			if (writer != null)
				writer.close();
		}
	}
	
	/**
	 * A missing file yields an empty list, while malformed JSON throws.
	 */
	public ArrayList<SaveItem> load() throws IOException, JSONException
	{
		ArrayList<SaveItem> sis = new ArrayList<SaveItem>();
		BufferedReader reader = null;
		try {
			// Open and read the file into a StringBuilder
			InputStream in = mContext.openFileInput(mFilename);
			reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder jsonString = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Line breaks are omitted and irrelevant
				jsonString.append(line);
			}
			
			// Parse the JSON using JSONTokener
			JSONArray array = (JSONArray)new JSONTokener(jsonString.toString()).nextValue();
					
			// Build the array of save items from JSONObjects
			for (int i = 0; i < array.length(); i++) {
				sis.add(new SaveItem(array.getJSONObject(i)));
			}
		} catch (FileNotFoundException e) {
			// We will ignore this one, since it happens when we start fresh
		} finally {
			if (reader != null)
				reader.close();
		}
		return sis;
	}

}
