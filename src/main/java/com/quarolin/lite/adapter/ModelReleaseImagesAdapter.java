/*
 * RecyclerView adapter listing pictures with a thumbnail, title, status text and server id, where
 * tapping a row opens a screen chosen by its status. The list given to setImages is kept as it is,
 * and setting it does not notify the view. Each bind stores the picture on its view holder, and
 * the holder's click handler reads it back. An Online picture is wrapped in a one-entry earnings
 * list and opened on the sales details screen. A Refused picture opens the rejection screen. Any
 * other status, or none, does nothing.
 */
package com.quarolin.lite.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quarolin.lite.R;
import com.quarolin.lite.activity.ImageRejectedActivity;
import com.quarolin.lite.activity.ImageSalesDetailsActivity;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.models.Earning;
import com.quarolin.lite.models.ListModel;
import com.quarolin.lite.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class ModelReleaseImagesAdapter extends RecyclerView.Adapter<ModelReleaseImagesAdapter.ViewHolder> {
    /**
     * An Activity is held because it is used both to load images and to start other screens.
     */
    private Activity context;
    private List<Picture> images;

    private static final String TAG = ModelReleaseImagesAdapter.class.getName();


    /**
     * The image list stays null until setImages is called, and getItemCount reports 0 in the
     * meantime.
     */
    public ModelReleaseImagesAdapter(Activity context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mr_images, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The thumbnail is loaded on every bind because holders are reused for other rows.
        Picture picture = getImages().get(position);

        BitmapUtils.showImage(context, holder.thumbnail, picture.getThumbnailUrl(),
                true, true, BitmapUtils.CenterType.CENTER_CROP);

        holder.title.setText(picture.getTitle());
        holder.status.setText(picture.getStatus());
        // Appending an empty string turns the id into text. Passing an int to setText would treat
        // it as a resource id.
        holder.imageId.setText(picture.getServerId() + "");

        // Storing the picture lets the click handler know which picture the reused row shows now.
        holder.setCurrentItem(picture);
    }

    @Override
    public int getItemCount() {
        if (getImages() != null) {
            return getImages().size();
        } else {
            return 0;
        }
    }

    public List<Picture> getImages() {
        return images;
    }

    public void setImages(List<Picture> images) {
        this.images = images;
    }

    /**
     * The earnings list is cast to ArrayList. onClick always passes an ArrayList, so the cast
     * holds for that caller.
     */
    private void openImageSalesActivity(ListModel.Type type, int page, List<Earning> earningsList, int position) {
        Intent intent = new Intent(context, ImageSalesDetailsActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("type", type);
        intent.putExtra("page", page);
        intent.putParcelableArrayListExtra("earningsList", (ArrayList) earningsList);
        context.startActivity(intent);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Picture currentItem;
        private ImageView thumbnail;
        private TextView title;
        private TextView status;
        private TextView imageId;

        public void setCurrentItem(Picture currentItem) {
            this.currentItem = currentItem;
        }

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            status = itemView.findViewById(R.id.status_tv);
            imageId = itemView.findViewById(R.id.image_id_tv);

            // The whole row is clickable, not only the thumbnail.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row with no picture or no status ignores taps.
            if (currentItem != null && currentItem.getStatus() != null) {
                // Status matching is exact and case-sensitive, so "online" would open nothing.
                if (currentItem.getStatus().equals("Online")) {
                    // A one-item earnings list is built from the picture, so the sales screen
                    // opens on it at page 1, position 0.
                    Earning earning = new Earning();
                    // The earning keeps the server id as text.
                    earning.setImageId(currentItem.getServerId() + "");
                    earning.setImageThumbnail(currentItem.getThumbnailUrl());
                    earning.setImagePreview(currentItem.getPhotoUrl());
                    earning.setTitle(currentItem.getTitle());
                    List<Earning> earningList = new ArrayList<>();
                    earningList.add(earning);
                    openImageSalesActivity(ListModel.Type.ONLINE, 1, earningList, 0);
                }
                if (currentItem.getStatus().equals("Refused")) {
                    showRejectedActivity(currentItem);
                }
            }
        }
    }

    private void showRejectedActivity(Picture item) {
        Intent intent = new Intent();
        // Logs the rejection reason at debug level before opening the screen.
        Log.d(TAG, "ModelReleaseImagesAdapter: " + item.getRejectReason());
        intent.setClass(context, ImageRejectedActivity.class);
        // The whole picture travels as an extra, so Picture must be Serializable or Parcelable for
        // this call to compile.
        intent.putExtra("picture_object", item);
        context.startActivity(intent);
    }
}
