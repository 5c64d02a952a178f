package com.quarolin.lite.manager;

import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.upload.PictureResource;
import com.quarolin.lite.utils.DeviceInfo;
import com.quarolin.lite.utils.FileUtils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Disk LRU cache of copies of pictures in the app images folder. Each entry is keyed by the MD5 of
 * the original photo path and holds one value file.
 */
public class LocalCache {
	private static final String TAG = "com.quarolin.lite.manager.LocalCache";
    // Increment this if cache schema changes from the previous
    private static final int APP_VERSION = 1;

    /**
     * Default cap handed to App.getCacheSize(), which sets the real capacity. 250 * 1024 * 1024 =
     * 262,144,000 bytes, which fits in an int.
     */
    private static final int MAX_CACHE_SIZE = 250 * 1024 * 1024; /* 250 MB */

	private DiskLruCache mCache;
	
	private File mFolder;

	private ReentrantLock copyLock;

	// Trim callback that clears the picture's local path when its cache entry is trimmed
    private static class ImageCacheTrim implements DiskLruCache.OnCacheTrimCallback {

        @Override
        public void onTrim(String key) {
            DatabaseHandler db = App.getInstance().getDatabase();
            Picture picture = db.getPictureByLocalPath(key);
            if (picture != null) {
                Log.d(TAG, "Cache trim for picture local_id: " + picture.getId() + ", " + picture.getLocalPath());
                // Remove local path reference to the content in cache for this picture
                picture.setLocalPath(null);
                db.updatePicture(picture, "local_path");
            }

        }
    }

	/**
	 * If opening fails here, mCache stays null until a later open() succeeds.
	 */
	public LocalCache()
	{
        mFolder = App.getInstance().getImagesFolder();
        copyLock = new ReentrantLock();
        try
		{
			openCache();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

    public void setCache(DiskLruCache cache)
    {
        mCache = cache;
    }

    public DiskLruCache getCache()
    {
        return mCache;
    }

    /**
     * Takes a cache key as is, not a photo path. A null or empty key is never present. The
     * snapshot is closed at once to release its streams.
     */
    public boolean hasKey(String key)
    {
        if (key == null || key.length() == 0)
            return false;

        DiskLruCache.Snapshot snapshot;
        try {
            snapshot = mCache.get(key);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (snapshot != null) {
            snapshot.close();
            return true;
        }
        return false;
    }

	/**
	 * Check if we already have a picture with the provided key in the cache
	 * @param key
	 * @return
	 */
	public boolean has(String key)
	{
        // Hashes the argument first, so pass the original photo path, not a cache key.
        if (hasKey(generateLocalCacheEntryKey(key)))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the value file of an existing entry. Returns null on a miss, when the entry cannot
	 * be edited, or on I/O error. The editor is opened only to reach the file and is always
	 * aborted before returning.
	 */
	public synchronized File getFile(String key)
	{
		DiskLruCache.Snapshot snapshot = null;
		DiskLruCache.Editor editor = null;
		
		try 
		{
			// Check if we have a cache hit
			snapshot = mCache.get(key);
			if(snapshot != null)
			{
				editor = snapshot.edit();
			}
			else
			{
				return null;
			}
			
			if (editor != null)
			{
				return editor.getFile(0);
			}

		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally
		{
			if (snapshot !=null) snapshot.close();
			if (editor != null) 
			{
				try 
				{
					editor.abort();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	/**
	 * Open local cache, if already opened, don't do anything
	 * @throws IOException
	 */
	public void open() throws IOException
	{
		openCache();
	}
	
	/**
	 * Close local cache
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		// No-op when the cache was never opened or is already closed.
		if(mCache == null || mCache.isClosed())
		{
			return;
		}
		mCache.close();
	}
	/**
	 * Open local cache
	 * @throws IOException
	 */
	private void openCache() throws IOException
	{
		// Reopens only when absent or closed. The capacity is read again from App.getCacheSize()
		// on each open.
		if(mCache == null || mCache.isClosed())
		{
            long max_cache_size = App.getCacheSize(MAX_CACHE_SIZE);
            Log.d(TAG,"openCache(): setting cache capacity to " + DeviceInfo.bytesToHuman(max_cache_size));
            // valueCount 1: each entry has a single file, at index 0.
            mCache = DiskLruCache.open(mFolder, APP_VERSION, 1, max_cache_size, new ImageCacheTrim());
		}
	}
	/**
	 * Add picture to local cache storage
	 * @param picture
	 * @return
	 * @throws IOException
	 */
	public String copyImageInLocalCache(Picture picture, boolean blocking) throws IOException {
		// Callers with blocking false get null instead of waiting when copyLock is held.
		synchronized (this) {
			openCache();
			// Returns before taking the lock, so the finally block never unlocks a lock that is
			// not held.
			if(picture.getPhotoPath() == null){
				return null;
			}
			if (blocking) {
				copyLock.lock();
			} else {
				if (!copyLock.tryLock()) return null;
			}

			try {
				String cacheKey = generateLocalCacheEntryKey(picture.getPhotoPath());

				// Check to see if this picture is already in the cache
				if (hasKey(cacheKey)) {
					Log.d(TAG, "Picture already in cache: picture_id: " + picture.getId() + ", photo original path: " + picture.getPhotoPath() + ", cache_key: " + cacheKey);
					return cacheKey;
				}

				File photoFile = new File(picture.getPhotoPath());
				// A file larger than the whole cache could never fit, so it is refused with null.
				if (photoFile.length() > mCache.getMaxSize()) {
					return null;
				}

				DiskLruCache.Editor editor = null;

				try {

					// Copy picture from its original location to local app storage
					editor = mCache.edit(cacheKey);
					// edit() gives null while another edit on this key is open. Nothing is then
					// written and the database is not updated, but the key is still returned
					// below.
					if (editor != null) {
						try (OutputStream out = editor.newOutputStream(0);
							 InputStream in = new FileInputStream(picture.getPhotoPath())) {
							Log.d(TAG, "Copying file into cache: orig filename: " + picture.getPhotoPath() + ", cache key: " + cacheKey);

							byte[] buffer = new byte[4096];
							int read;
							while ((read = in.read(buffer)) > 0) {
								out.write(buffer, 0, read);
							}
						}
						mCache.flush();
						editor.commit();

						// Update local path in database and the file size
						picture.setLocalPath(cacheKey);
						picture.setFileSize(new PictureResource(picture).getSize());
						App.getInstance().getDatabase().updatePicture(picture, "local_path", "file_size");
					} else {
						Log.w(TAG, "Editor is null, possible desync");
					}

				} catch (IOException e) {
					e.printStackTrace();
					// Aborting discards the partly written entry.
					if (editor != null) {
						editor.abort();
					}
					return null;
				}

				return cacheKey;
			} finally {
				copyLock.unlock();
			}
		}
	}
	/**
	 * Delete image located in the cache
	 * @param picture
	 */
	public void deleteImageInCache(Picture picture){
		// Does nothing if the picture has no cache key or the entry's file is gone. The picture's
		// local_path in the database is not cleared here.
		if (picture.getLocalPath() == null) return;
		// Get file from cache
		File f = getFile(picture.getLocalPath());
		if(f == null || !f.exists())
		{
			return;
		}
		// Delete file from cache
		try
		{
			Log.w(TAG, "Deleting image from cache: local_id: " + picture.getId() + ", cacheKey: " + picture.getLocalPath());
			openCache();
			mCache.remove(picture.getLocalPath());
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Generates a key from a given URI to be used for storing it in the local cache storage
	 * @param uri
	 * @return
	 */
	public static String generateLocalCacheEntryKey(String uri)
	{
		// Key is the MD5 hash of the uri
        return App.md5(uri);

	}

	/**
	 * Get local cache size
	 * @return
	 */
	public long size()
	{
		// Flush before getting size, otherwise it will be off because it
		// will not account for recently added items
		try {
			openCache();
			mCache.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

        // Sum the sizes of the cache files on disk
        long size = 0;
        // Counts only the value files matched by getAllCacheFiles(), not the journal.
        for (File f : getAllCacheFiles()) {
            size = size + f.length();
        }
        return size;
	}
	/**
	 * Get local cache max size
	 * @return
	 */
	public long getMaxSize()
	{
		return mCache.getMaxSize();
	}

	/**
	 * Tells whether a new file read from inputStream would exceed the cache capacity
	 * @param inputStream Input stream of the new file
	 * @return
	 */
	public boolean checkAllocSpace(InputStream inputStream)
	{
		long inputStreamSize = FileUtils.getInputStreamSize(inputStream);
		return checkAllocSpace(inputStreamSize);
	}

	/**
	 * Tells whether a new file of size file.length() would exceed the cache capacity
	 * @param file Input file
	 * @return
	 */
	public boolean checkAllocSpace(File file)
	{
		long fileSize = file.length();
		return checkAllocSpace(fileSize);
	}

	/**
	 * Tells whether a new file of size 'newFileSize' would exceed the cache capacity
	 * @param newFileSize
	 * @return
	 */
	public boolean checkAllocSpace(long newFileSize)
	{
		long requiredSpace = size() + newFileSize;
		// True means the file would push the total past the cap. For example, 240 MB stored plus a
		// 20 MB file against a 250 MB cap gives true.
		return requiredSpace > getMaxSize();
	}
	
	/**
	 * Get available space in local cache
	 * @return
	 */
	public long getAvailableSpace()
	{
		// Negative when stored files exceed the cap.
		long available = getMaxSize() - size();
		Log.d(TAG, "getAvailableSpace(): available: " + available + ", current size: " + size() + ", max capacity: " + getMaxSize() + ", ");
		return available;
	}

    /**
     * Removes cache entries that have no corresponding entry in the database, as well as entries
     * of pictures that are on the server or have no source file.
     */
    public void cleanup()
    {
        List<File> cacheFiles = getAllCacheFiles();
        PictureManager pictureManager = App.getInstance().getPictureManager();
        DatabaseHandler db = App.getInstance().getDatabase();
        for (File f : cacheFiles)
        {
            String key = getKeyByFilename(f.getName());
            // The file name minus ".0" is the key, which is also the picture's local_path.
            Picture p = pictureManager.getPictureByCacheKey(key);
            // No record for this file, delete it from cache
            if (p == null)
            {
                try
                {
                    openCache();
                    mCache.remove(key);
                    mCache.flush();
                    Log.d(TAG, "cleanup(): deleting from local cache (no db record), key: " + key);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
            // Pictures not yet on the server that still have a source file are kept in cache
            else if (p.hasServerId() || p.getPhotoPath() == null)
            {
                // The database path is cleared even if the cache entry was already gone.
                deleteImageInCache(p);
                p.setLocalPath(null);
                db.updatePicture(p, "local_path");
                Log.d(TAG, "cleanup(): deleting from local cache image with id: " + p.getId()  + ", cache key: " + key);
            }
        }
    }

    private String getKeyByFilename(String filename)
    {
        // Strips the ".0" suffix that DiskLruCache adds for value index 0, so "abc123.0" becomes
        // "abc123". Only used on names from getAllCacheFiles().
        return filename.substring(0, filename.length() - 2);
    }

    public List<File> getAllCacheFiles()
    {
        FilenameFilter filter = new FilenameFilter()
        {
            @Override
            public boolean accept(File file, String s)
            {
                // Matches only alphanumeric keys with the ".0" suffix. The journal and ".tmp"
                // files are excluded.
                if (s.matches("[a-zA-Z0-9]*\\.0$"))
                    return true;
                else
                    return false;
            }
        };

        return Arrays.asList(mFolder.listFiles(filter));
    }

}
