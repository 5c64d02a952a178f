/*
 * Holds one piece of model information: a server id, a value string, and which of the four Type
 * categories the value belongs to. The type can also be read and written as its enum position, so
 * it can be stored as a number.
 */
package com.quarolin.lite.entity;

/**
 *  The Class ModelInfo.
 */
public class ModelInfo
{

	/**
	 * The mServer id.
	 */
	private int mServerId;

	/**
	 * The mType.
	 */
	private Type mType;

	/**
	 * The mValue.
	 */
	private String mValue;

	public int getServerId()
	{
		return mServerId;
	}

	public void setServerId(int serverId)
	{
		mServerId = serverId;
	}

	public Type getType()
	{
		return mType;
	}

	public void setType(Type type)
	{
		mType = type;
	}

	/**
	 * Returns the enum position of the type, for example 2 for ETHNIC; the type must already be
	 * set.
	 */
	public int getTypeIndex()
	{
		return mType.ordinal();
	}

	/**
	 * Maps a stored position back to its constant, so 1 becomes AGE_GROUP. An index outside 0 to 3
	 * throws ArrayIndexOutOfBoundsException, and changing the order of the constants changes what
	 * stored numbers mean.
	 */
	public void setTypeIndex(int typeIndex)
	{
		mType = Type.values()[typeIndex];
	}

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		mValue = value;
	}

	public ModelInfo()
	{
	}
	
	public ModelInfo(Type pType, int pServerId, String pValue)
	{
		mType = pType;
		mServerId = pServerId;
		mValue = pValue;
	}

	/**
	 * The Enum Type.
	 */
	public enum Type
	{
		/**
		 * Gender.
		 */
		GENDER,
		/**
		 * Age group.
		 */
		AGE_GROUP,
		/**
		 * Ethnic.
		 */
		ETHNIC,
		/**
		 * Country.
		 */
		COUNTRY;
	}

}
