/*
 * Abstract base that serves pictures in the order kept by an OfflinePicturesCache, turning stored
 * IDs back into Picture objects through a PictureIndexer supplied by each subclass. The
 * constructor builds the indexer, but the cache exists only after initCache is called with a
 * non-null tag. Until then, every method that touches the cache throws NullPointerException. Edits
 * stay in memory until saveList persists them.
 */
package com.quarolin.lite.models;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.utils.RemoteLog;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public abstract class OfflinePicturesManager {
	public static final String TAG = OfflinePicturesManager.class.getName();
	
	/**
	 * Static, so getOrderedList calls are serialized across all manager instances.
	 */
	private static final Object lock = new Object();
	
	protected OfflinePicturesCache picturesCache;
	protected PictureIndexer pictureIndexer;
	
	public OfflinePicturesManager() 
	{
		// This runs during base construction, before subclass field initializers.
		initPictureIndexer();
	}
	
	public List<Picture> getOfflinePictures() {
		return getOfflinePictures(-1, 0);
	}
	
	public List<Picture> getOfflinePictures(int page, int per_page) 
	{
		List<Picture> result = new ArrayList<>();
		
		List<Integer> orderedList;
		
		// A page of -1 means the whole list; any other value goes to the cache's 1-based paging.
		if (page == -1) 
		{
			orderedList = picturesCache.getOrderedList();
		} 
		else 
		{
			orderedList = picturesCache.getOrderedList(page, per_page);
		}
		
		result.addAll(getOrderedList(pictureIndexer.getPicturesByIds(orderedList, true), orderedList));
		
		return result;
	}
	
	public void saveOnlineData(List<Picture> picsWithDetails, boolean deleteExisting) {
		// Without deleteExisting, pictures already in the list move to its end instead of being
		// duplicated.
		if (deleteExisting) {
			picturesCache.clear();
		}			
		
		picturesCache.addAll(picsWithDetails);
	}
	
	public void initCache(String tag) 
	{
		// A null tag leaves any previous cache in place, and the new cache is loaded at once.
		if (tag != null) 
		{
			Preferences userPrefs = App.getInstance().getUserPreferences();
			picturesCache = new OfflinePicturesCache(tag, userPrefs, pictureIndexer);
			picturesCache.load();
		}
	}
	
	public boolean set(int index, Picture picture) {
		return picturesCache.set(index, picture);
	}
	
	public boolean addFirst(Picture picture) {
		return picturesCache.addFirst(picture);
	}
	
	public boolean add(Picture picture) {
		return picturesCache.add(picture);
	}
	
	public boolean remove(Picture picture) {
		return picturesCache.remove(picture);
	}
	
	public void saveList() {
		picturesCache.persist();
	}
	
	public void clearList() {
		picturesCache.clear();
	}
	
	protected abstract void initPictureIndexer();
	
	// Utils //
	protected List<Picture> getOrderedList(List<Picture> images, List<Integer> orderedIds) 
	{
		// Rebuilds the pictures in the order of orderedIds, taking the first image whose indexer
		// ID matches each ID. IDs with no match are skipped, and the cost grows with IDs times
		// images. A ConcurrentModificationException stops the loop and returns what was gathered
		// so far.
		synchronized (lock) {
			List<Picture> orderedList = new ArrayList<Picture>();
			
			try 
			{
				for (int id : orderedIds) 
				{
					for (Picture image : images) 
					{
						if (pictureIndexer.getId(image) == id) {
							orderedList.add(image);
							break;
						}
					}
				}
			} 
			catch (ConcurrentModificationException e) 
			{
				RemoteLog.d(TAG, e);
				e.printStackTrace();
			}	
			
			return orderedList;	
		}
	}

	public int getListCount() {
		if (picturesCache == null) {
			throw new NullPointerException("picturesCache not initialized");
		}
		// This is the stored total count, not the size of the ID list.
		return picturesCache.getTotalCount();
	}

	public void setListCount(int userPicsCount) {
		picturesCache.setTotalCount(userPicsCount);
	}
}
