/*
 * Shows a list of Picture objects as rows with a thumbnail, a title, a status or error line and
 * action buttons, all chosen from each picture's state. Data comes in through setPictures,
 * addPictures or addPage, and each of these calls notifyDataSetChanged so the list redraws rows
 * through getView and then configureViewHolder. Button clicks reach onClick through the view
 * holder stored as each button's tag, and are passed to the OnRowActionsClick listener with the
 * picture's current position. Subclasses can change the row binding, the action label and the
 * action colour.
 */
package com.quarolin.lite.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.fragments.PendingRowViewHolder;
import com.quarolin.lite.glide.ImageLoaderFactory;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PicturesListAdapter extends BaseAdapter
    implements View.OnClickListener, IPicturesList {

  private static final String TAG = "PicturesListAdapter";
  /**
   * A count strictly greater than this is an error, so with 3 a picture with 4 recorded attempts
   * shows the too-many-attempts message, while 3 attempts still shows uploading.
   */
  public static final int MAX_UPLOAD_ATTEMPTS = 3;

  /**
   * Each callback gets the position from getPosition, which is -1 if the picture is no longer in
   * the list.
   */
  public interface OnRowActionsClick {
    void onSubmitClick(int position, Picture item);

    void onCancelClick(int position, Picture item);

    void onDeleteClick(int position, Picture item);
  }

  /**
   * getPictures returns this same list object, so changes made through it skip
   * notifyDataSetChanged.
   */
  private List<Picture> pictures = new ArrayList<>();
  private OnRowActionsClick rowClickListener;
  private OnTotalCountUpdated countUpdaterCallback;
  private boolean isEditMode = false;
  protected Context context;
  /**
   * The paging fields are written by addPage; reset clears hasMore but leaves lastPageLoaded and
   * totalItemsCount as they were.
   */
  protected int lastPageLoaded = 0;
  protected boolean hasMore = true;
  protected int totalItemsCount = 0;

  private boolean showIds = false;

  public PicturesListAdapter(Context context) {
    this.context = context;
    setShowIds(App.getInstance().getPreferences().getShowIds());
  }

  @Override
  public int getCount() {
    return pictures.size();
  }

  @Override
  public Object getItem(int position) {
    // A position past the end returns null instead of throwing, and getPicture relies on this.
    if (position < pictures.size()) {
      return pictures.get(position);
    } else {
      return null;
    }
  }

  @Override
  public Picture getPicture(int position) {
    return (Picture) getItem(position);
  }

  @Override
  public long getItemId(int position) {
    // This has no bounds check, unlike getItem, so a position past the end throws; a null entry
    // gives id 0.
    if (pictures.get(position) != null) {
      return pictures.get(position).getId();
    } else {
      return 0;
    }
  }

  @Override
  public void setPictures(List<Picture> newPictures) {
    // The entries are copied into the adapter's own list, so later changes to newPictures do not
    // reach the adapter.
    pictures.clear();
    pictures.addAll(newPictures);
    notifyDataSetChanged();
  }

  @Override
  public void addPictures(List<Picture> newPictures) {
    pictures.addAll(newPictures);
    notifyDataSetChanged();
  }

  public void addPage(List<Picture> picturesList, int currentPage, int totalItemsCount,
      boolean hasMoreItems) {
    // Page 1 replaces the contents and any other page appends to them, so a reload that starts at
    // page 1 drops stale rows.
    if (currentPage == 1) {
      pictures.clear();
    }

    // addPictures has already notified the list before the paging fields below are set.
    addPictures(picturesList);

    this.lastPageLoaded = currentPage;
    // The field is set directly rather than through setTotalItemsCount, so countUpdaterCallback is
    // not called here.
    this.totalItemsCount = totalItemsCount;
    this.hasMore = hasMoreItems;
  }

  @Override
  public void reset() {
    pictures.clear();
    // Paging stops until addPage or setHasMore sets hasMore again.
    hasMore = false;
    notifyDataSetChanged();
  }

  @Override
  public void removePicture(Picture picture) {
    try {
      // Pictures match by id, not by equals; only the first match is removed. A null argument
      // throws NullPointerException, which is caught and logged.
      for (Iterator<Picture> iterator = pictures.iterator(); iterator.hasNext(); ) {
        Picture pendingPicture = iterator.next();
        if (pendingPicture != null) {
          if (pendingPicture.getId() == picture.getId()) {
            iterator.remove();
            notifyDataSetChanged();
            break;
          }
        }
      }
    } catch (NullPointerException ex) {
      Log.e(TAG, "removePicture: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  @Override
  public List<Picture> getPictures() {
    return pictures;
  }

  public void setShowIds(boolean showIds) {
    this.showIds = showIds;
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PendingRowViewHolder holder;
    Picture picture = pictures.get(position);

    // Only newly inflated rows get their views looked up and their listeners set. Each button's
    // tag is the holder, and holder.item is reassigned on every bind, so a reused row reports its
    // current picture.
    if (convertView == null) {
      holder = new PendingRowViewHolder();
      LayoutInflater inflater = LayoutInflater.from(context);
      convertView = inflater.inflate(R.layout.pending_row_new, parent, false);
      holder.view = convertView;
      holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
      holder.tvDescription = (TextView) convertView.findViewById(R.id.description);
      holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.icon);
      holder.btnSubmit = (TextView) convertView.findViewById(R.id.btn_submit);
      holder.btnSubmit.setTag(holder);
      holder.btnSubmit.setOnClickListener(this);
      holder.btnDelete = (TextView) convertView.findViewById(R.id.btn_delete);
      holder.btnDelete.setTag(holder);
      holder.btnDelete.setOnClickListener(this);
      holder.btnCancel = (TextView) convertView.findViewById(R.id.btn_cancel);
      holder.btnCancel.setTag(holder);
      holder.btnCancel.setOnClickListener(this);
      holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
      holder.imgSeparator = (ImageView) convertView.findViewById(R.id.verticalListSeparator);

      convertView.setTag(holder);
    }

    holder = (PendingRowViewHolder) convertView.getTag();

    // If the entry is null, a reused row keeps the content it showed before.
    if (picture != null) {
      // The debug line is shown only when list debug mode and showIds are both on, and this method
      // never hides it again.
      if (App.isListDebugMode() && showIds) {
        TextView view = (TextView) holder.view.findViewById(R.id.debug);
        if (view != null) {
          view.setVisibility(View.VISIBLE);
          view.setText(String.format("lid:%s|sid:%s|st:%s|ist:%s|sub:%s|isub:%s", picture.getId(),
                  picture.getServerId(), picture.getState(), picture.getImportStatus(),
                  picture.isSubmitted() ? 1 : 0, picture.getImportSubmitted() ? 1 : 0));
        }
      }

      holder.imageId = (TextView) holder.view.findViewById(R.id.image_id);
      // With a server id above 0 the label shows it in normal type; otherwise it shows the local
      // id in italics, so server id 0 and id 17 give "ID: 17" in italics.
      if (!App.isListDebugMode() && showIds) {
        holder.imageId.setVisibility(View.VISIBLE);
        if (picture.getServerId() > 0) {
          holder.imageId.setText("ID: " + picture.getServerId());
          holder.imageId.setTypeface(null, Typeface.NORMAL);
        } else {
          holder.imageId.setText("ID: " + picture.getId());
          holder.imageId.setTypeface(null, Typeface.ITALIC);
        }
      } else {
        holder.imageId.setVisibility(View.GONE);
      }

      holder.item = picture;
      configureViewHolder(holder);
    }

    return convertView;
  }

  /**
   * The status branches are checked in order: locally deleted, import error, processed or
   * uploaded, new, then anything else. contentId stays -1 when a branch writes its own text, which
   * is either an error or the picture's description.
   */
  protected void configureViewHolder(PendingRowViewHolder holder) {
    int contentId = -1;
    Picture picture = holder.item;
    ImageView imageView = holder.imgThumbnail;

    ImageLoaderFactory.getThumbRequestBuilder(
            context, App.getInstance().getPictureManager().getPictureThumbPath(picture))
        .centerCrop()
        .into(imageView);

    // The delete button appears only in edit mode, and only for pictures that canBeCancelled.
    holder.btnDelete.setVisibility(isEditMode() && picture.canBeCancelled() ? View.VISIBLE : View.GONE);

    String defaultTitle = context.getString(R.string.pending_untitled_photo);

    // Only the two listed import sites get the imported-photo title; any other site keeps the
    // untitled default.
    if (picture.isImport()) {
      switch (picture.getImportSite()) {
        case "google":
          defaultTitle = context.getString(R.string.pending_imported_photo, StringUtils.ucFirst("google"));
          break;
        case "instagram":
          defaultTitle = context.getString(R.string.pending_imported_photo, StringUtils.ucFirst("instagram"));
          break;
      }
    }

    // A non-empty title takes priority, then non-empty keymaster comments, then the default title.
    if (TextUtils.isEmpty(picture.getTitle())) {
      if (!TextUtils.isEmpty(picture.getKeymasterComments())) {
        defaultTitle = picture.getKeymasterComments();
      }
    } else {
      defaultTitle = picture.getTitle();
    }

    holder.tvTitle.setText(defaultTitle);

    if (picture.getState() == Picture.State.NEW) {
      // The progress value is scaled by the bar's maximum, so 0.4 with a max of 100 gives 40.
      holder.progressBar.setProgress((int) (picture.getUploadProgress() * holder.progressBar.getMax()));
      holder.progressBar.setVisibility(View.VISIBLE);
    } else {
      holder.progressBar.setProgress(0);
      holder.progressBar.setVisibility(View.GONE);
    }

    boolean isSubmitted = picture.isSubmitted();
    boolean isKeymaster = picture.isKeymaster();
    float earnings = App.getInstance().getPreferences().getEarnings();
    // Earnings of 0.6 or more count as enough, so 0.5 fails the check and 0.6 passes it.
    boolean hasEarnings = earnings >= 0.6F;

    if (picture.isLocallyDeleted()) {
      holder.btnCancel.setVisibility(View.GONE);
      holder.btnSubmit.setVisibility(View.GONE);
      contentId = R.string.pending_locally_deleted;
    } else if (picture.isImportError()) {
      holder.btnCancel.setVisibility(View.GONE);
      holder.btnSubmit.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
      setCellError(
          context.getString(
              R.string.err_import_error, StringUtils.ucFirst(picture.getImportSite())),
          holder);
    } else if (picture.isProcessed() || picture.isUploaded()) {
      holder.btnCancel.setVisibility(View.GONE);
      holder.btnSubmit.setVisibility(isEditMode() || isSubmitted ? View.GONE : View.VISIBLE);

      // This is checked before isUploaded, so an unsubmitted picture that can be auto-submitted,
      // or an imported one with status NEW, shows ready for review even while it is still
      // uploaded.
      if ((picture.getImportCanBeAutoSubmitted() && !picture.isSubmitted())
          || (picture.getImportSite() != null
              && !picture.isSubmitted()
              && Picture.ImportStatus.NEW.equals(picture.getImportStatus()))) {
        contentId = R.string.pending_ready_for_review;
      } else if (picture.isUploaded()) {
        contentId = R.string.pending_processing_photo;
      } else {
        // A keymaster picture without enough earnings shows the red keymaster error instead of a
        // status line.
        if (isKeymaster && !hasEarnings) {
          String err =
              context.getString(R.string.err_keymaster);
          setCellError(err, holder);
        } else {
          if (isSubmitted) {
            contentId = R.string.pending_submitting_photo;
          } else {
            contentId = R.string.pending_ready_for_review;
          }
        }
      }
    } else if (picture.isNew()) {
      // New pictures show cancel instead of submit, and cancel is hidden in edit mode.
      holder.btnSubmit.setVisibility(View.GONE);
      holder.btnCancel.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);

      // A missing source image is checked first, so it hides a too-many-attempts error.
      if (hasErrorMissingSource(picture)) {
        setCellError(
            context.getString(R.string.err_upload_source_image_missing),
            holder);
      } else {
        if (hasTooManyUploadAttempts(picture)) {
          setCellError(
              context.getString(
                  R.string.err_upload_too_many_attempts,
                  App.getInstance().getUploadManager().countPictureAttempts(picture)),
              holder);
        } else {
          contentId = R.string.pending_uploading_photo;
        }
      }
    } else {
      holder.btnSubmit.setVisibility(View.GONE);
      holder.btnCancel.setVisibility(View.GONE);
      // Any other state shows the picture's own description in the normal colour.
      setCellDescription(picture.getDescription(), holder);
    }

    // The error branches leave contentId at -1, so the red error text they wrote is not replaced.
    if (contentId != -1) {
      setCellDescription(context.getString(contentId), holder);
    }

    // Both the text and the compound drawables take the colour from getActionColor. mutate keeps
    // the tint from reaching other views that share the drawable.
    int color = App.getInstance().getResources().getColor(getActionColor());

    holder.btnSubmit.setTextColor(color);
    for (Drawable drawable : holder.btnSubmit.getCompoundDrawables()) {
      if (drawable != null) {
        DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), color);
      }
    }

    holder.btnSubmit.setText(getActionText(picture));

    // The background and separator are reset on every bind, so a reused row does not keep styling
    // set elsewhere.
    holder.view.setBackgroundDrawable(null);
    holder.imgSeparator.setVisibility(View.VISIBLE);
  }

  protected int getActionText(Picture picture) {
    // Import errors show a retry label on the submit button; every other state shows submit.
    return picture.isImportError() ? R.string.retry : R.string.submit;
  }

  private boolean hasErrorMissingSource(Picture picture) {
    // An invalid reason equal to CANNOT_OPEN means the source image could not be opened.
    return picture.getInvalidReason() == PictureManager.ImageValidationState.CANNOT_OPEN.getValue();
  }

  private boolean hasTooManyUploadAttempts(Picture picture) {
    return App.getInstance().getUploadManager().countPictureAttempts(picture) > MAX_UPLOAD_ATTEMPTS;
  }

  public int getPosition(Picture picture) {
    // indexOf compares by equals, not by id as has and removePicture do, and returns -1 when the
    // picture is absent.
    return pictures.indexOf(picture);
  }

  public void setRowActionsClickListener(PicturesListAdapter.OnRowActionsClick rowClickListener) {
    this.rowClickListener = rowClickListener;
  }

  @Override
  public void onClick(View view) {
    // The tag is always the holder set in getView. With no listener set, clicks do nothing.
    Picture picture = ((PendingRowViewHolder) view.getTag()).item;
    int i = view.getId();
    if (i == R.id.btn_cancel) {
      if (rowClickListener != null) {
        rowClickListener.onCancelClick(getPosition(picture), picture);
      }

    } else if (i == R.id.btn_submit) {
      if (rowClickListener != null) {
        rowClickListener.onSubmitClick(getPosition(picture), picture);
      }

    } else if (i == R.id.btn_delete) {
      if (rowClickListener != null) {
        rowClickListener.onDeleteClick(getPosition(picture), picture);
      }
    }
  }

  public boolean isEditMode() {
    return isEditMode;
  }

  public void setIsEditMode(boolean isEditMode) {
    this.isEditMode = isEditMode;
    notifyDataSetChanged();
  }

  /**
   * Error text uses the red error colour. setCellDescription restores the normal colour, which
   * matters when rows are reused.
   */
  protected void setCellError(String description, PendingRowViewHolder holder) {
    holder.tvDescription.setText(description);
    holder.tvDescription.setTextColor(
        context.getResources().getColor(R.color.red_error_txt));
  }

  protected void setCellDescription(String description, PendingRowViewHolder holder) {
    holder.tvDescription.setText(description);
    holder.tvDescription.setTextColor(
        context.getResources().getColor(R.color.pending_item_description));
  }

  public int getLastPageLoaded() {
    return lastPageLoaded;
  }

  public void setLastPageLoaded(int lastPageLoaded) {
    this.lastPageLoaded = lastPageLoaded;
  }

  public boolean hasMore() {
    return hasMore;
  }

  public void setHasMore(boolean hasMore) {
    this.hasMore = hasMore;
  }

  public int getTotalItemsCount() {
    return totalItemsCount;
  }

  public void setTotalItemsCount(int totalItemsCount) {
    this.totalItemsCount = totalItemsCount;
    // The callback is called only through this setter, not when addPage updates the count.
    if (countUpdaterCallback != null) {
      countUpdaterCallback.onUpdated(totalItemsCount);
    }
  }

  public boolean has(Picture item) {
    for (Picture pictureDb : pictures) {
      try {
        // Pictures match by id. A NullPointerException from a null entry or a null item is caught
        // and logged, and the loop goes on to the next entry.
        if (pictureDb.getId() == item.getId()) {
          return true;
        }
      } catch (NullPointerException ex) {
        Log.e(TAG, "has: " + ex.getMessage());
        ex.printStackTrace();
      }
    }

    return false;
  }

  public interface OnTotalCountUpdated {
    void onUpdated(int totalItemsCount);
  }

  public void setCountUpdaterCallback(OnTotalCountUpdated countUpdaterCallback) {
    this.countUpdaterCallback = countUpdaterCallback;
  }


  protected int getActionColor() {
    // Subclasses can override this to use another colour for the submit button.
    return R.color.pink;
  }
}
