package com.quarolin.lite.db;

/**
 *Creating a class that extends RuntimeException
 * RuntimeException are unchecked Exception they are not checked at compile time
 *
 * Constructor -> creates and initializes a new exception object
 * super(String s) -> constructor : constructs new exception with the specified detail message
 */
public class DatabaseException extends RuntimeException
{
	/**
	 * Unchecked, so callers need not declare or catch it. This form carries no detail message.
	 */
	public DatabaseException()
	{

	}


	public DatabaseException(String det)
	{
		super(det);
	}
}
