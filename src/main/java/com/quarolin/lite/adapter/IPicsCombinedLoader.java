/*
 * Single-method contract for asking an implementer to load a page.
 */
package com.quarolin.lite.adapter;

public interface IPicsCombinedLoader {
	public abstract void loadPage(int p);
}
