package com.quarolin.lite.db;

/**
 * 
 *An abstract class that contains  {@link DatabaseHandler} class and requires a {@link DatabaseHandler}
 */
public abstract class DBCache
{

	/**
	 * The database handler.
	 */
	protected DatabaseHandler mDb;

	/**
	 * Instantiates a new dB cache.
	 * 
	 * @param db the database handler
	 */
	public DBCache(DatabaseHandler db)
	{
		// Subclasses reach the database through this handler, which is stored as passed.
		mDb = db;
	}

}
