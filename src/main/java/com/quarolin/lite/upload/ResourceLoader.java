/*
 * Supplies a resource's byte length and content stream; Resource uses FileLoader.
 */
package com.quarolin.lite.upload;

import java.io.InputStream;

public abstract class ResourceLoader {

	public abstract long getSize();
	public abstract InputStream getContent();
	
}
