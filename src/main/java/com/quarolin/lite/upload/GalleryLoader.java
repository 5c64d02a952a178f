/*
 * A ResourceLoader with no content: a null stream and a size of 0.
 */
package com.quarolin.lite.upload;

import java.io.InputStream;

public class GalleryLoader extends ResourceLoader {

    @Override
    public InputStream getContent() {
        return null;
    }

    @Override
    public long getSize() {
        return 0;
    }

}
