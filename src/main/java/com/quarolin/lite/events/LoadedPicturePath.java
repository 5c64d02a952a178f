/*
 * Bus event pairing a loaded picture's uri with the ImageView that shows its thumbnail.
 */
package com.quarolin.lite.events;

import android.widget.ImageView;

public class LoadedPicturePath extends BusEvent {

    public String uri;
    public ImageView thumbView;

    public LoadedPicturePath(String uri, ImageView thumbView) {
        this.uri = uri;
        this.thumbView = thumbView;
    }
}
