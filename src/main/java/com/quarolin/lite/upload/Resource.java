/*
 * A readable resource backed by a FileLoader that is rebuilt from getPath on each size or stream
 * request, so subclasses that override getPath decide what gets read.
 */
package com.quarolin.lite.upload;

import java.io.InputStream;

public class Resource {
	
	private String path;
	protected ResourceLoader loader;
	
	public Resource(){}
	public Resource(String path){
		this.path = path;
		initLoader();
	}
	protected void initLoader(){
		String path = getPath();
		loader = null;
		if(path != null){
			loader = new FileLoader(path);
		}
	}
	public long getSize(){
		initLoader();
		if(loader != null){
			return loader.getSize();
		}
		// A null path yields size 0 and a null stream.
		return 0;
	}
	public InputStream getInputStream(){
		initLoader();
		if(loader == null){
			return null;
		}
		return loader.getContent();
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getName() {
		return path;
	}

}
