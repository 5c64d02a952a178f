/*
 * Keeps an ordered list of picture IDs and a separate total count for one named list, and stores
 * both as JSON in a Preferences store under a key built from the name. Each mutator turns a
 * Picture into an integer ID through the PictureIndexer, ignores IDs that are not positive, and
 * sets a dirty flag that persist checks before writing. Reads go through getOrderedList, which
 * reloads from the store first. Any stored value that parses therefore replaces unsaved in-memory
 * changes, so call persist before reading edits back.
 */
package com.quarolin.lite.models;

import android.util.Log;

import com.quarolin.lite.Preferences;
import com.quarolin.lite.entity.Picture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflinePicturesCache {
	private static final String TAG = OfflinePicturesCache.class.getName();
	
	/**
	 * Picture IDs in display order. The mutators never insert an ID that is already present: they
	 * move it, or they refuse.
	 */
	private List<Integer> offlineOrderedList = new ArrayList<Integer>();
	private String name;
	private Preferences sharedPrefs;
	/**
	 * Set by each successful change and cleared by load and persist, so persist can skip the write
	 * when nothing changed.
	 */
	private boolean isDirty = false;
	/**
	 * Stored beside the list but independent of its size. It changes only through setTotalCount or
	 * load.
	 */
	private int totalCount = 0;
	private boolean isLoaded;
	private PictureIndexer pictureIndexer;

	
	public OfflinePicturesCache(String name, Preferences sharedPrefs, PictureIndexer pictureIndexer) {
		this.sharedPrefs = sharedPrefs;
		this.name = name;
		this.isLoaded = false;
		this.pictureIndexer = pictureIndexer;
	}
	
	public void addAll(List<Picture> pictures)
	{
		for (Picture pic : pictures)
		{
			// will mark as dirty
			add(pic);
		}
		
		// Set even when the input is empty or every ID was rejected, so the next persist after
		// addAll always writes.
		isDirty = true;
	}
	
	/**
	 * Writes the ID at index, or appends it when index equals the current size. With three IDs,
	 * index 3 appends and index 4 returns false. It also fails when the ID is already at a
	 * different index, which keeps IDs unique.
	 */
	public boolean set(int index, Picture picture)
	{
		int picId = pictureIndexer.getId(picture);
		if (picId > 0)
		{
			int oldIndex = this.offlineOrderedList.indexOf(picId);
			if (oldIndex != -1 && oldIndex != index) 
				return false;
			
			if(index < this.offlineOrderedList.size())
			{
				this.offlineOrderedList.set(index, picId);
				isDirty = true;

				return true;
			} 
			else if (index == this.offlineOrderedList.size())
			{
				this.offlineOrderedList.add(picId);
				isDirty = true;

				return true;
			}
		}
		
		return false;
	}
	
	public boolean addFirst(Picture picture) 
	{		
		int picId = pictureIndexer.getId(picture);
		if (picId > 0)
		{
			int idx = offlineOrderedList.indexOf(picId);
			if (idx != -1) {
				offlineOrderedList.remove(idx);
			}
			
			// Removing first and then inserting at 0 moves an existing ID to the front: [5,7,9]
			// with 9 becomes [9,5,7].
			offlineOrderedList.add(0, picId);
			isDirty = true;

			return true;
		}
		
		return false;
	}
	
	public boolean add(Picture picture) 
	{
		int picId = pictureIndexer.getId(picture);
		if (picId > 0)
		{
			int idx = offlineOrderedList.indexOf(picId);
			if (idx != -1) {
				offlineOrderedList.remove(idx);
			}
			
			// An existing ID moves to the end: [5,7,9] with 5 becomes [7,9,5].
			offlineOrderedList.add(picId);
			isDirty = true;

			return true;
		}
		
		return false;
	}
	
	public boolean remove(Picture picture) 
	{
		int picId = pictureIndexer.getId(picture);
		if (picId > 0)
		{
			int idx = offlineOrderedList.indexOf(picId);
			if (idx != -1) {
				offlineOrderedList.remove(idx);
				isDirty = true;

				return true;
			}
		}
		
		return false;
	}
	
	public void load() 
	{
		// Two stored shapes are accepted: a bare JSON array of IDs, or the object {total_count,
		// list} that persist writes. The array parse runs first. The object parse overrides it
		// when "list" is present, and the array result is kept when it is not. A null value or one
		// that parses neither way leaves the in-memory list untouched.
		String serializedJson = sharedPrefs.getString(getKey());
		
		Log.d(TAG, "serializedJson: " + serializedJson);
		
		if(serializedJson != null) {
			JSONArray list = null;
			
			try {
				list = new JSONArray(serializedJson); // plain list of IDs
			} catch (JSONException e) {}
			
			try {
				JSONObject rootObj = new JSONObject(serializedJson);
				list = rootObj.getJSONArray("list");
				totalCount = rootObj.getInt("total_count");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (list != null) {
				try {
					// A new list replaces the old one, so lists returned earlier by getOrderedList
					// no longer follow later changes.
					offlineOrderedList = new ArrayList<Integer>();
					for (int i = 0; i < list.length(); i++)
					{
						offlineOrderedList.add(list.getInt(i));
					}
					
					isLoaded = true;
					isDirty = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} 
	}
	
	public void clear() 
	{
		// Only marks dirty when something is removed, so clearing an empty list does not force a
		// write.
		if (offlineOrderedList.size() > 0) {
			isDirty = true;
		}
		
		offlineOrderedList.clear();
	}

	public synchronized void persist() {
		persist(false);
	}
		
	public synchronized void persist(boolean force) {
		// The flag is cleared after the if block, whether or not a write happened.
		if (isDirty || force) 
		{
			JSONArray list = new JSONArray(offlineOrderedList);

			JSONObject rootObj = new JSONObject();
			try {
				rootObj.put("total_count", totalCount);
				rootObj.put("list", list);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String serializedJson = rootObj.toString();
			
			Log.d(TAG, "persist(): server list: " + serializedJson);
			
			sharedPrefs.putString(getKey(), serializedJson);

		}
		
		isDirty = false;
	}
	
	public String getKey() {
		// Two caches built with the same name read and write the same stored entry.
		return name + "_server_pics_ids";
	}

	public List<Integer> getOrderedList() {
		// Returns the live internal list, not a copy, after reloading from storage.
		load();
		return offlineOrderedList;
	}
	
	public List<Integer> getOrderedList(int page, int per_page) 
	{
		List<Integer> orderedList = getOrderedList();
		
		// Pages are 1-based. With 25 IDs, page 3 and per_page 10 give start 20 and end 30, clipped
		// to 25, so five IDs are returned. A page of 0 or less starts at index 0, and a start past
		// the last index gives an empty list.
		int offsetStartIndex = (page - 1) * per_page;
		if (offsetStartIndex < 0) {
			offsetStartIndex = 0;
		}
		if (offsetStartIndex > orderedList.size() - 1) {
			return orderedList.subList(0, 0);
		} else {
			int offsetEndIndex = offsetStartIndex + per_page;
			if (offsetEndIndex > orderedList.size()) {
				offsetEndIndex = orderedList.size();
			}
			
			// Reached only when per_page is negative, for example page 1 with per_page -5, which
			// gives start 0 and end -5.
			if (offsetEndIndex < offsetStartIndex) {
				return orderedList.subList(0, 0);
			} else {
				// The result is a view backed by the internal list.
				return orderedList.subList(offsetStartIndex, offsetEndIndex);
			}
		}
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int count) 
	{
		// Marks dirty only on an actual change, so repeating the same count causes no write.
		if (count != this.totalCount) 
		{
			this.totalCount = count;
			isDirty = true;
		}
	}
}
