/*
 * Bus event asking for the file path of a picture at a given size, with the image view that will
 * show the thumbnail.
 */
package com.quarolin.lite.events;

import android.widget.ImageView;

import com.quarolin.lite.entity.Picture;

public class FetchPicturePath extends BusEvent {
    public Picture picture;
    public Picture.PictureSize pictureSize;
    public ImageView thumbView;

    public FetchPicturePath(Picture pPicture, Picture.PictureSize pPictureSize, ImageView pThumbView) {
        super();

        picture = pPicture;
        pictureSize = pPictureSize;
        thumbView = pThumbView;
    }
}
