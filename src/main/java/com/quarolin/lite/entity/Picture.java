/*
 * Holds one photo's metadata for the app: local and server ids, editable text, categories,
 * model-release ids, local lifecycle state and import details, plus helpers that resolve where its
 * image can be loaded from. Data arrives through setters, through fromJson, which merges a server
 * response into an existing instance while protecting locally edited or submitted values, and
 * through the Parcel constructor. It leaves through writeToParcel, copy() and the path and bitmap
 * helpers, which prefer the app's local cache, then the photo file, then remote URLs. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.quarolin.lite.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.modelrelease.models.ModelRelease;
import com.quarolin.lite.models.PreviewCrop;
import com.quarolin.lite.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Parcelable so a picture can be passed between Android components; the CREATOR field
 * and the Parcel constructor rebuild it from the stream that writeToParcel produces.
 */
public class Picture implements Parcelable {
    /**
     * Length bounds for the editable text fields. The setters below accept any string, so these
     * limits only apply where other code checks them.
     */
    public static final int MAXLENGTH_TITLE = 130;
    public static final int MAXLENGTH_DESCRIPTION = 1500;
    public static final int MINLENGTH_TITLE = 1;
    public static final int MINLENGTH_DESCRIPTION = 3;
    public static final int MAXLENGTH_KEYWORDS = 80;
    public static final int MINLENGTH_KEYWORDS = 5;
    public static final int MINLENGTH_KEYWORD = 3;
    public static final int MINLENGTH_KEYMASTER_COMMENTS = 1;
    public static final int MAXLENGTH_KEYMASTER_COMMENTS = 1500;

    public static final String TAG = Picture.class.getName();

    public static final String VALIDATOR_STRING = "IN FOR ABOUT ON AT AND WITH BY WITHOUT AMONG BEFORE BETWEEN AFTER DURING SINCE WITHIN INSTEAD FROM BESIDE UPON THROUGH INTO IS AM ARE HE SHE THEY THAT THIS IT WE THOSE THESE SO BY BUT OF ALTHOUGH UNTIL WHEN WHILE BECAUSE SINCE BUT NOR YET OR THE AN A ALMOST ALWAYS DAILY REALLY LESS ONLY AMONG";

    /**
     * Import lifecycle reported by the server. fromJson picks a constant by upper-casing the
     * server's Import.Status string, so constant names must match those strings. Ordinals are also
     * written to Parcels.
     */
    public enum ImportStatus {
        NEW,
        INVALID,
        IMPORTING,
        IMPORTED,
        PENDING,
        ONLINE,
        REFUSED,
        ERRORED
    }

    /**
     * Local lifecycle of the picture. Its ordinal is what writeToParcel stores, so reordering
     * constants changes how parcelled values are read back.
     */
    public enum State {
        NEW,
        UPLOADED,
        PROCESSED,
        IN_REVIEW,
        ACCEPTED,
        REJECTED,
        INVALID,
        LOCALLY_DELETED,
        IMPORT
    }

    /**
     * Each constant carries a display value that differs from its name in case. fromJson resolves
     * licenses with valueOf on the upper-cased server string, so it goes by the constant name, not
     * by mValue.
     */
    public enum License {

        RF("RF"),
        EDITORIAL("Editorial");

        private String mValue;

        private License(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Local id. getIds keeps only values above zero, and equals and hashCode are keyed on this
     * together with mServerId.
     */
    private int mId;
    /**
     * Values above zero mean the server knows the picture (see hasServerId).
     */
    private int mServerId;
    private int mGalleryId;

    /**
     * Text fields start as empty strings rather than null, so the getters return "" until a value
     * is set or parsed.
     */
    private String mTitle = "";
    private String mDescription = "";
    private License mLicense = License.RF;
    private String mKeywords = "";
    private String mSuggestedKeywords = "";

    private String mKeymasterComments = "";
    private boolean mKeymaster = false;

    /**
     * Comma-separated server ids of the attached model releases, or null when there are none. It
     * is filled by setModelReleases.
     */
    private String mServerModels;
    public String getServerModels() {
        return mServerModels;
    }

    /**
     * Comma-separated local ids of model releases that have no server id yet, or null when there
     * are none.
     */
    private String mLocalModels;
    public String getLocalModels() {
        return mLocalModels;
    }

    public void setServerModels(String serverModels) {
        this.mServerModels = serverModels;
    }
    public void setLocalModels(String localModels) {
        this.mLocalModels = localModels;
    }

    /**
     * Splits the releases into two id lists. A server id above zero wins, so each release lands in
     * at most one list, and releases with neither id above zero are dropped. Example: releases
     * (server 12), (server 0, local 4), (server 7) give server "12,7" and local "4". A null list
     * leaves both fields untouched, while an empty list sets both to null.
     */
    public void setModelReleases(List<ModelRelease> modelReleases) {
        StringBuilder modelLocalReleaseIds = new StringBuilder();
        StringBuilder modelServerReleaseIds = new StringBuilder();
        if (modelReleases != null) {
            for (final ModelRelease release : modelReleases) {
                if (release != null) {
                    if (release.getServerId() > 0) {
                        modelServerReleaseIds.append(String.valueOf(release.getServerId()));
                        modelServerReleaseIds.append(',');
                    } else if (release.getLocalId() > 0) {
                        modelLocalReleaseIds.append(String.valueOf(release.getLocalId()));
                        modelLocalReleaseIds.append(',');
                    }
                }
            }
            // Drops the trailing comma left by the loop. When nothing was appended, the field
            // becomes null instead of "".
            if (modelServerReleaseIds.length() > 0) {
                modelServerReleaseIds.deleteCharAt(modelServerReleaseIds.length() - 1);
                setServerModels(modelServerReleaseIds.toString());
            } else {
                setServerModels(null);
            }
            if (modelLocalReleaseIds.length() > 0) {
                modelLocalReleaseIds.deleteCharAt(modelLocalReleaseIds.length() - 1);
                setLocalModels(modelLocalReleaseIds.toString());
            } else {
                setLocalModels(null);
            }
        }
    }

    /**
     * Null until assigned. The is* checks compare with == and so return false while it is null.
     */
    private State mState = null;
    private String mLocalPath;
    private String mPhotoPath;
    private String mRejectReason;
    /**
     * fromJson overwrites this flag and mCanBeResubmitted only when the JSON carries a non-null
     * value for them.
     */
    private boolean mCanBeCanceled = true; // default value is true.
    private boolean mCanBeResubmitted = true;
    private boolean mSuggested = false;
    private String mPhotoUrl;
    private String mThumbnailUrl;
    private String mImportSite;
    private String mImportSiteImageId;
    private String mImportScore;
    private ImportStatus mImportStatus;
    private String mImportDate;
    private boolean mImportCanBeAutoSubmitted;
    private long mFileSize;

    /**
     * Replaced or cleared on every fromJson call, depending on whether "PreviewCrop" is present.
     */
    private PreviewCrop mPreviewCrop;

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    /**
     * Raw server status string as received. fromJson derives mState from it, but unknown values
     * are stored here without changing the state.
     */
    private String mStatus;

    public String getImportSite() {
        return mImportSite;
    }

    public void setImportSite(String importSite) {
        this.mImportSite = importSite;
    }

    public String getImportSiteImageId() {
        return mImportSiteImageId;
    }

    public void setImportSiteImageId(String site_image_id) {
        this.mImportSiteImageId = site_image_id;
    }

    public String getImportScore() {
        return mImportScore;
    }

    public void setImportScore(String score) {
        this.mImportScore = score;
    }

    public ImportStatus getImportStatus() {
        return mImportStatus;
    }

    public void setImportStatus(ImportStatus importStatus) {
        this.mImportStatus = importStatus;
    }

    public String getImportDate() {
        return mImportDate;
    }

    public void setImportDate(String date) {
        this.mImportDate = date;
    }

    public boolean getImportCanBeAutoSubmitted() {
        return mImportCanBeAutoSubmitted;
    }

    public void setImportCanBeAutoSubmitted(boolean importCanBeAutoSubmitted) {
        this.mImportCanBeAutoSubmitted = importCanBeAutoSubmitted;
    }

    private boolean mPreviouslyImported;

    public boolean previouslyImported() {
        return mPreviouslyImported;
    }

    public void setPreviouslyImported(boolean previouslyImported) {
        this.mPreviouslyImported = previouslyImported;
    }

    private boolean mImportSubmitted;

    public boolean getImportSubmitted() {
        return mImportSubmitted;
    }

    public void setImportSubmitted(boolean importSubmitted) {
        this.mImportSubmitted = importSubmitted;
    }
    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }


    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String mThumbnailUrl) {
        this.mThumbnailUrl = mThumbnailUrl;
    }

    public boolean isSubmitted() {
        return mSubmitted;
    }

    public void setSubmitted(boolean submitted) {
        mSubmitted = submitted;
    }

    private boolean mSubmitted;
    private String mUploadedFilename;
    /**
     * Both category lists start non-null. The getters return the live lists, so a caller that
     * modifies a returned list changes this picture.
     */
    private ArrayList<String> mCategories = new ArrayList<>();
    private ArrayList<String> mSuggestedCategories = new ArrayList<>();
    private float mUploadProgress;
    private boolean mProcessingInvalid;
    private boolean mResubmitted;
    /**
     * Zero means valid (see isValid). fromJson only assigns values that match a
     * PictureManager.ImageValidationState.
     */
    private int mInvalidReason;
    private boolean isExternalSource = false;

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        this.mState = state;
    }

    public int getServerId() {
        return mServerId;
    }

    public void setServerId(int serverId) {
        this.mServerId = serverId;
    }

    public int getGalleryId() {
        return mGalleryId;
    }

    public void setGalleryId(int galleryId) {
        this.mGalleryId = galleryId;
    }

    public String getPhotoPath() {
        return mPhotoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.mPhotoPath = photoPath;
    }

    public License getLicense() {
        return mLicense;
    }

    public void setLicense(License license) {
        this.mLicense = license;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setKeywords(String keywords) {
        this.mKeywords = keywords;
    }

    public String getSuggestedKeywords() {
        return mSuggestedKeywords;
    }

    public void setSuggestedKeywords(String keywords) {
        this.mSuggestedKeywords = keywords;
    }

    /**
     * True only when non-blank suggestions exist and the given keywords are empty or exactly equal
     * to them. Example: with suggestions "sea,sky", "" and "sea,sky" both give true and "sea"
     * gives false; with suggestions "  ", every input gives false.
     */
    public boolean isSuggestedKeywords(String keywords) {
        boolean result = false;

        if (!TextUtils.isEmpty(mSuggestedKeywords) && !TextUtils.isEmpty(mSuggestedKeywords.trim())) {
            result = TextUtils.isEmpty(keywords) || keywords.equals(mSuggestedKeywords);
        }

        return result;
    }

    public boolean isKeymaster() {
        return mKeymaster;
    }

    public void setKeymaster(boolean keymaster) {
        this.mKeymaster = keymaster;
    }

    public String getKeymasterComments() {
        return mKeymasterComments;
    }

    public void setKeymasterComments(String keymasterComments) {
        this.mKeymasterComments = keymasterComments;
    }

    /**
     * Chooses which branch of getPath runs: thumbnail fallbacks for SMALL, preview fallbacks for
     * BIG.
     */
    public enum PictureSize {
        SMALL,
        BIG
    }

    public String getPathSizeSmall(boolean localOverride) {
        return getPath(PictureSize.SMALL, localOverride);
    }

    /**
     * The no-argument forms pass localOverride = true, so a local photo path is preferred over the
     * thumbnail URL.
     */
    public String getPathSizeSmall() {
        return getPathSizeSmall(true);
    }

    public String getPathSizeBig(boolean localOverride) {
        return getPath(PictureSize.BIG, localOverride);
    }

    public String getPathSizeBig() {
        return getPathSizeBig(true);
    }

    public PreviewCrop getPreviewCrop() {
        return mPreviewCrop;
    }

    public void setPreviewCrop(PreviewCrop crop) {
        this.mPreviewCrop = crop;
    }


    private String getPathFromCacheAsUrl() {
        if (getLocalPath() == null) {
            return null;
        }

        File imagePath = App.getInstance().getLocalCache().getFile(this.getLocalPath());
        if (imagePath != null && imagePath.exists()) {
            return "file://" + imagePath.getAbsolutePath();
        }

        return null;
    }

    /**
     * Unlike the cache lookup, this does not check that the file exists; it only requires a
     * non-empty path.
     */
    private String getPhotoPathAsUrl() {
        if (getPhotoPath() == null || getPhotoPath().isEmpty()) {
            return null;
        }

        return "file://" + getPhotoPath();
    }

    public String getPath(PictureSize pictureSize, boolean localOverride) {

        String pathFromCache = getPathFromCacheAsUrl();
        String photoPath = getPhotoPathAsUrl();

        if (pictureSize.equals(PictureSize.SMALL)) {
            if ((getThumbnailUrl() != null && !getThumbnailUrl().isEmpty()) && !localOverride) {
                pathFromCache = pathFromCache != null ? pathFromCache :
                        getPhotoPath() == null ? null : new File(getPhotoPath()).exists() ? photoPath : null;
            } else {
                pathFromCache = pathFromCache != null ? pathFromCache : photoPath;
            }
            return pathFromCache != null ? pathFromCache : getThumbnailUrl();
        }

        return pathFromCache != null ? pathFromCache :
                        photoPath != null ? photoPath : getPhotoUrl();

    }

    /**
     * A picture counts as local whenever it has a non-empty local path, whether or not the file
     * still exists.
     */
    public boolean isLocal() {
        return getLocalPath() != null && getLocalPath().length() > 0;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        this.mLocalPath = localPath;
    }

    public String getRejectReason() {
        return mRejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.mRejectReason = rejectReason;
    }

    public boolean isNew() {
        return getState() == State.NEW;
    }

    public boolean isUploaded() {
        return getState() == State.UPLOADED;
    }

    /**
     * Covers the three states before review: NEW, UPLOADED and PROCESSED.
     */
    public boolean isUnfinished() {
        return this.isNew() || this.isUploaded() || this.isProcessed();
    }

    public boolean isProcessed() {
        return getState() == State.PROCESSED;
    }

    public boolean isAccepted() {
        return getState() == State.ACCEPTED;
    }

    public boolean isInReview() {
        return getState() == State.IN_REVIEW;
    }

    public boolean isRejected() {
        return getState() == State.REJECTED;
    }

    public boolean isInvalid() {
        return getState() == State.INVALID;
    }

    public boolean isImport() {
        return getState() == State.IMPORT;
    }

    public boolean isLocallyDeleted() {
        return getState() == State.LOCALLY_DELETED;
    }

    public boolean isImportError() {
        return getImportStatus() == ImportStatus.ERRORED;
    }

    public boolean isCategoriesListEmpty() {
        return mCategories.isEmpty();
    }

    public ArrayList<String> getCategories() {
        return mCategories;
    }

    /**
     * Out-of-range positions raise IllegalArgumentException rather than the list's own index
     * exception.
     */
    public String getCategory(int position) {
        if (position < 0 || position >= mCategories.size()) {
            throw new IllegalArgumentException(position + " must be a valid category number between 0 and " + mCategories.size());
        }
        return mCategories.get(position);
    }

    /**
     * A position past the end is clamped, so the category is appended: with size 2, position 5
     * adds at index 2. A position inside the list replaces that entry. A negative position reaches
     * ArrayList.set, which throws IndexOutOfBoundsException.
     */
    public void setCategory(int position, String category) {
        if (position > mCategories.size()) {
            position = mCategories.size();
        }

        if (position < mCategories.size()) {
            mCategories.set(position, category);
        } else {
            mCategories.add(position, category);
        }
    }

    public void clearCategories() {
        mCategories.clear();
    }

    /**
     * Appends without removing duplicates, and ArrayList.addAll throws on a null argument.
     */
    public void addCategories(ArrayList<String> categories) {
        mCategories.addAll(categories);
    }

    public void setCategories(ArrayList<String> categories) {
        clearCategories();
        mCategories.addAll(categories);
    }

    /**
     * Overwrites positions 0 to n-1 without clearing first, so existing entries past n survive:
     * [a,b,c] with "x,y" becomes [x,y,c]. Null or "" leaves the list unchanged. Parts are not
     * trimmed, and String.split drops trailing empty parts, so "a,b," yields two entries.
     */
    public void setCategories(String categories) {
        String[] categoriesArray;
        if (categories != null && !categories.isEmpty()) {
            categoriesArray = categories.split(",");
            for (int i = 0; i < categoriesArray.length; i++) {
                setCategory(i, categoriesArray[i]);
            }
        }
    }

    /**
     * Joins with commas and no spaces, the format setCategories(String) reads back as long as no
     * category contains a comma. An empty list gives "".
     */
    public String getCategoriesAsString() {
        if (isCategoriesListEmpty()) {
            return "";
        }

        StringBuilder categories = new StringBuilder();
        for (String category : mCategories) {
            categories.append(category);
            categories.append(",");
        }
        categories.deleteCharAt(categories.length() - 1);
        return categories.toString();
    }

    public int getCategoriesCount() {
        return mCategories.size();
    }

    /**
     * Negative positions throw; otherwise this reports whether the position is a valid index.
     */
    public boolean hasCategory(int position) {
        if (position < 0) {
            throw new IllegalArgumentException(position + " must be positive");
        }
        return position < getCategoriesCount();
    }

    public boolean isSuggestedCategoriesListEmpty() {
        return mSuggestedCategories.isEmpty();
    }

    public ArrayList<String> getSuggestedCategories() {
        return mSuggestedCategories;
    }

    public String getSuggestedCategory(int position) {
        if (position < 0 || position >= mSuggestedCategories.size()) {
            throw new IllegalArgumentException(position + " must be a valid category number between 0 and " + mSuggestedCategories.size());
        }
        return mSuggestedCategories.get(position);
    }

    /**
     * Unlike setCategory, a position past the end throws instead of being clamped; only position
     * == size appends.
     */
    public void setSuggestedCategory(int position, String category) {
        if (position > mSuggestedCategories.size()) {
            throw new IllegalArgumentException(position + " is an invalid position to add. Must be between 0 and " + (mSuggestedCategories.size() + 1));
        }

        if (position < mSuggestedCategories.size()) {
            mSuggestedCategories.set(position, category);
        } else {
            mSuggestedCategories.add(position, category);
        }
    }

    public void clearSuggestedCategories() {
        mSuggestedCategories.clear();
    }

    public void addSuggestedCategories(ArrayList<String> categories) {
        mSuggestedCategories.addAll(categories);
    }

    public void setSuggestedCategories(ArrayList<String> categories) {
        clearSuggestedCategories();
        mSuggestedCategories.addAll(categories);
    }

    /**
     * The loop counts up from 0, so each index is at most the current size. It therefore never
     * triggers the exception in setSuggestedCategory. As with setCategories(String), older entries
     * past the new count remain.
     */
    public void setSuggestedCategories(String categories) {
        String[] categoriesArray;
        if (categories != null && !categories.isEmpty()) {
            categoriesArray = categories.split(",");
            for (int i = 0; i < categoriesArray.length; i++) {
                setSuggestedCategory(i, categoriesArray[i]);
            }
        }
    }

    public String getSuggestedCategoriesAsString() {
        if (isSuggestedCategoriesListEmpty()) {
            return "";
        }


        StringBuilder categories = new StringBuilder();
        for (String category : mSuggestedCategories) {
            categories.append(category);
            categories.append(",");
        }
        categories.deleteCharAt(categories.length() - 1);
        return categories.toString();
    }

    public int getSuggestedCategoriesCount() {
        return mSuggestedCategories.size();
    }

    public boolean hasSuggestedCategory(int position) {
        if (position < 0) {
            throw new IllegalArgumentException(position + " must be positive");
        }

        return position < getSuggestedCategoriesCount();
    }

    /**
     * Compares against the comma-joined suggestions. With suggestions [12, 40], "12,40" and ""
     * give true and "40,12" gives false. Without suggestions the result is always false.
     */
    public boolean isSuggestedCategories(String categories) {
        return !TextUtils.isEmpty(getSuggestedCategoriesAsString()) && (TextUtils.isEmpty(categories) || categories.equals(getSuggestedCategoriesAsString()));
    }

    /**
     * List.equals requires the same elements in the same order. A null or empty argument counts as
     * accepting the suggestions.
     */
    public boolean isSuggestedCategories(List<String> categories) {
        return mSuggestedCategories != null && mSuggestedCategories.size() > 0 && (categories == null || categories.size() == 0 || categories.equals(mSuggestedCategories));
    }

    public Picture() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side requires the same change on the other. Enums come back from ordinals, with -1 meaning
     * null. mThumbnailUrl, mUploadProgress, mProcessingInvalid, the external-source flag and
     * mCreationDate are not in the stream and keep their defaults.
     */
    public Picture(Parcel in) {
        this();
        mId = in.readInt();
        mServerId = in.readInt();
        mGalleryId = in.readInt();
        mPhotoPath = in.readString();
        mPhotoUrl = in.readString();
        int licenseFlag = in.readInt();
        mLicense = licenseFlag == -1 ? null : License.values()[licenseFlag];
        mTitle = in.readString();
        mDescription = in.readString();
        mKeywords = in.readString();
        // mKeymaster and mSubmitted travel as "true"/"false" strings, not ints, matching the
        // String.valueOf and Boolean.toString calls in writeToParcel.
        mKeymaster = Boolean.parseBoolean(in.readString());
        mKeymasterComments = in.readString();
        int stateFlag = in.readInt();
        mState = stateFlag == -1 ? null : State.values()[stateFlag];
        mLocalPath = in.readString();
        mSubmitted = Boolean.valueOf(in.readString());
        mLocalModels = in.readString();
        mServerModels = in.readString();
        mRejectReason = in.readString();
        mCanBeCanceled = in.readInt() == 1;
        mUploadedFilename = in.readString();
        // Fresh lists are created here because readStringList fills a list it is given. The
        // suggested list is read later, at its matching position in the stream.
        mCategories = new ArrayList<>();
        mSuggestedCategories = new ArrayList<>();
        in.readStringList(mCategories);
        mResubmitted = in.readInt() == 1;
        mInvalidReason = in.readInt();
        mStatus = in.readString();
        mPreviewCrop = in.readParcelable(PreviewCrop.class.getClassLoader());
        mSuggestedKeywords = in.readString();
        in.readStringList(mSuggestedCategories);
        mSuggested = in.readInt() == 1;
        mCanBeResubmitted = in.readInt() == 1;
        mImportSite = in.readString();
        mImportSiteImageId = in.readString();
        mImportScore = in.readString();
        int importStatusFlag = in.readInt();
        mImportStatus = importStatusFlag == -1 ? null : ImportStatus.values()[importStatusFlag];
        mImportDate = in.readString();
        mImportCanBeAutoSubmitted = in.readInt() == 1;
        mPreviouslyImported = in.readInt() == 1;
        mImportSubmitted = in.readInt() == 1;
        mFileSize=in.readLong();

    }

    /**
     * Required by Parcelable. It delegates to the Parcel constructor, so that constructor's read
     * order is what matters.
     */
    public static final Creator<Picture> CREATOR = new Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel in) {
            return new Picture(in);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mServerId);
        dest.writeInt(mGalleryId);
        dest.writeString(mPhotoPath);
        dest.writeString(mPhotoUrl);
        // Null enums are written as -1, the sentinel the Parcel constructor maps back to null. The
        // same applies to state and import status below.
        dest.writeInt(mLicense == null ? -1 : mLicense.ordinal());
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mKeywords);
        dest.writeString(Boolean.toString(mKeymaster));
        dest.writeString(mKeymasterComments);
        dest.writeInt(mState == null ? -1 : mState.ordinal());
        dest.writeString(mLocalPath);
        dest.writeString(String.valueOf(mSubmitted));
        dest.writeString(mLocalModels);
        dest.writeString(mServerModels);
        dest.writeString(mRejectReason);
        dest.writeInt(mCanBeCanceled ? 1 : 0);
        dest.writeString(mUploadedFilename);
        dest.writeStringList(mCategories);
        dest.writeInt(mResubmitted ? 1 : 0);
        dest.writeInt(mInvalidReason);
        dest.writeString(mStatus);
        // The crop is nested as its own Parcelable; the reader uses PreviewCrop's class loader to
        // rebuild it.
        dest.writeParcelable(mPreviewCrop, flags);
        dest.writeString(mSuggestedKeywords);
        dest.writeStringList(mSuggestedCategories);
        dest.writeInt(mSuggested ? 1 : 0);
        dest.writeInt(mCanBeResubmitted ? 1 : 0);
        dest.writeString(mImportSite);
        dest.writeString(mImportSiteImageId);
        dest.writeString(mImportScore);
        dest.writeInt(mImportStatus == null ? -1 : mImportStatus.ordinal());
        dest.writeString(mImportDate);
        dest.writeInt(mImportCanBeAutoSubmitted ? 1 : 0);
        dest.writeInt(mPreviouslyImported ? 1 : 0);
        dest.writeInt(mImportSubmitted ? 1 : 0);
        dest.writeLong(mFileSize);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getInvalidReason() {
        return mInvalidReason;
    }

    public void setInvalidReason(int invalidReason) {
        this.mInvalidReason = invalidReason;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    public float getUploadProgress() {
        return mUploadProgress;
    }

    public void setUploadProgress(float uploadProgress) {
        this.mUploadProgress = uploadProgress;
    }

    public boolean canBeCancelled() {
        return mCanBeCanceled;
    }

    public void setCanBeCancelled(boolean canBeCanceled) {
        this.mCanBeCanceled = canBeCanceled;
    }

    public boolean canBeResubmitted() {
        return mCanBeResubmitted;
    }

    public void setCanBeResubmitted(boolean canBeResubmitted) {
        this.mCanBeResubmitted = canBeResubmitted;
    }

    public boolean hasSuggested() {
        return mSuggested;
    }

    public void setSuggested(boolean suggested) {
        this.mSuggested = suggested;
    }

    public String getUploadedFileName() {
        return mUploadedFilename;
    }

    public void setUploadedFilename(String uploadFilename) {
        this.mUploadedFilename = uploadFilename;
    }

    public boolean hasServerId() {
        return mServerId > 0;
    }

    private Date mCreationDate;

    public void setCreationDate(Date date) {
        mCreationDate = date;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public boolean isProcessingInvalid() {
        return mProcessingInvalid;
    }

    public void setProcessingInvalid(boolean processingInvalid) {
        this.mProcessingInvalid = processingInvalid;
    }

    public boolean isResubmitted() {
        return mResubmitted;
    }

    public void setResubmitted(boolean resubmit) {
        this.mResubmitted = resubmit;
    }

    public boolean isExternalSource() {
        return isExternalSource;
    }

    public void setIsExternalSource(boolean externalSource) {
        this.isExternalSource = externalSource;
    }

    /**
     * Precondition: the state must be non-null, because equals is called on it. Only NEW pictures
     * qualify.
     */
    public boolean isEligibleForUpload() {
        return this.getState().equals(Picture.State.NEW);
    }

    /**
     * Zero is the only value treated as valid; any other invalid-reason code makes the picture
     * invalid.
     */
    public boolean isValid() {
        return (this.getInvalidReason() == 0);
    }

    /**
     * Copies field by field through the setters. The new picture gets its own category lists
     * filled with the same strings, so changing the copy's lists leaves the original's alone, but
     * it shares the same PreviewCrop instance. The thumbnail URL, upload progress, external-source
     * flag and creation date are not copied.
     */
    public Picture copy() {
        Picture copy = new Picture();
        copy.setId(mId);
        copy.setServerId(mServerId);
        copy.setGalleryId(mGalleryId);
        copy.setPhotoPath(mPhotoPath);
        copy.setPhotoUrl(mPhotoUrl);
        copy.setLicense(mLicense);
        copy.setTitle(mTitle);
        copy.setDescription(mDescription);
        copy.setKeywords(mKeywords);
        copy.setSuggestedKeywords(mSuggestedKeywords);
        copy.setKeymaster(mKeymaster);
        copy.setKeymasterComments(mKeymasterComments);
        copy.setState(mState);
        copy.setLocalPath(mLocalPath);
        copy.setSubmitted(mSubmitted);
        copy.setLocalModels(mLocalModels);
        copy.setServerModels(mServerModels);
        copy.setRejectReason(mRejectReason);
        copy.setCanBeCancelled(mCanBeCanceled);
        copy.setCanBeResubmitted(mCanBeResubmitted);
        copy.setSuggested(mSuggested);
        copy.setUploadedFilename(mUploadedFilename);
        copy.setCategories(mCategories);
        copy.setSuggestedCategories(mSuggestedCategories);
        copy.setProcessingInvalid(mProcessingInvalid);
        copy.setResubmitted(mResubmitted);
        copy.setInvalidReason(mInvalidReason);
        copy.setStatus(mStatus);
        copy.setPreviewCrop(mPreviewCrop);
        copy.setImportSite(mImportSite);
        copy.setImportSiteImageId(mImportSiteImageId);
        copy.setImportScore(mImportScore);
        copy.setImportStatus(mImportStatus);
        copy.setImportDate(mImportDate);
        copy.setImportCanBeAutoSubmitted(mImportCanBeAutoSubmitted);
        copy.setPreviouslyImported(mPreviouslyImported);
        copy.setImportSubmitted(mImportSubmitted);
        copy.setFileSize(mFileSize);
        return copy;
    }

    /**
     * Two pictures are equal when both ids match and the thumbnail URL, title, description, reject
     * reason, keywords, suggested keywords and keymaster comments are equal, with null equal only
     * to null. State, categories, paths and the other fields are ignored.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;

        if (object instanceof Picture) {
            Picture picture = (Picture) object;

            if (this.mId == picture.getId() && this.mServerId == picture.getServerId()) {

                // compare the data, the local path is not compared
                if ((this.mThumbnailUrl != null || picture.getThumbnailUrl() != null) && (this.mThumbnailUrl == null || !this.mThumbnailUrl.equals(picture.getThumbnailUrl()))) {
                    return result;
                }

                if ((this.mTitle != null || picture.getTitle() != null) && (this.mTitle == null || !this.mTitle.equals(picture.getTitle()))) {
                    return result;
                }

                if ((this.mDescription != null || picture.getDescription() != null) && (this.mDescription == null || !this.mDescription.equals(picture.getDescription()))) {
                    return result;
                }

                if ((this.mRejectReason != null || picture.getRejectReason() != null) && (this.mRejectReason == null || !this.mRejectReason.equals(picture.getRejectReason()))) {
                    return result;
                }

                if ((this.mKeywords != null || picture.getKeywords() != null) && (this.mKeywords == null || !this.mKeywords.equals(picture.getKeywords()))) {
                    return result;
                }

                if ((this.mSuggestedKeywords != null || picture.getSuggestedKeywords() != null) && (this.mSuggestedKeywords == null || !this.mSuggestedKeywords.equals(picture.getSuggestedKeywords()))) {
                    return result;
                }

                if ((this.mKeymasterComments != null || picture.getKeymasterComments() != null) && (this.mKeymasterComments == null || !this.mKeymasterComments.equals(picture.getKeymasterComments()))) {
                    return result;
                }


                result = true;

            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses only the two ids, which equals also requires to match, so equal pictures always
        // hash alike. Example: id 2 and server id 5 give 67.
        return 31 * mId + mServerId;
    }

    /**
     * Merges a server JSON object into this instance and returns it for chaining. Locally deleted
     * pictures are returned untouched. Photo URL, thumbnail URL, preview crop and suggested
     * categories are always replaced, and cleared when absent. Title, description, keywords and
     * keymaster comments are protected once the picture is submitted, and text fields also once an
     * IMPORT picture already has a value.
     */
    public Picture fromJson(JSONObject json) throws JSONException {

        if (isLocallyDeleted()) {
            return this;
        }

        // The server id only changes when ImageId is present, so a response without it keeps the
        // existing id.
        if (!StringUtils.jsonIsNullOrEmpty(json, "ImageId")) {
            setServerId(json.getInt("ImageId"));
        }

        if (!StringUtils.jsonIsNullOrEmpty(json, "PreviewUrl")) {
            setPhotoUrl(json.getString("PreviewUrl"));
        } else {
            setPhotoUrl(null);
        }

        if (!StringUtils.jsonIsNullOrEmpty(json, "ThumbnailUrl")) {
            setThumbnailUrl(json.getString("ThumbnailUrl"));
        } else {
            setThumbnailUrl(null);
        }

        // Example: in state IMPORT with title "Beach", the server title is ignored; in state
        // IMPORT with an empty title, it is taken. Description and keywords below follow the same
        // rule.
        if (!StringUtils.jsonIsNullOrEmpty(json, "Title") && !isSubmitted() && !(isImport() && !StringUtils.isEmpty(getTitle()))) {     // don't overwrite title for import pictures when it's already set
            setTitle(json.getString("Title"));
        }

        if (!StringUtils.jsonIsNullOrEmpty(json, "Description") && !isSubmitted() && !(isImport() && !StringUtils.isEmpty(getDescription()))) {
            setDescription(json.getString("Description"));
        }

        if (!(StringUtils.jsonIsNullOrEmpty(json, "Keywords")) && !(isSubmitted()) && !(isImport() && !StringUtils.isEmpty(getKeywords()))) {
            setKeywords(json.getString("Keywords"));
        }

        // Suggested keywords are replaced whenever present, even after submission, and kept when
        // absent.
        if (!(StringUtils.jsonIsNullOrEmpty(json, "SuggestedKeywords"))) {
            setSuggestedKeywords(json.getString("SuggestedKeywords"));
        }


        if (!(StringUtils.jsonIsNullOrEmpty(json, "KeymasterComments")) && !isSubmitted()) {
            setKeymasterComments(json.getString("KeymasterComments"));
        }

        // JSONObject.isNull is true for a missing key as well as for JSON null, so both cases keep
        // the current flag. getInt throws JSONException for non-numeric values.
        if (!json.isNull("CanBeCanceled")) {
            setCanBeCancelled(json.getInt("CanBeCanceled") == 1);
        }

        if (!json.isNull("CanBeResubmitted")) {
            setCanBeResubmitted(json.getInt("CanBeResubmitted") == 1);
        }

        // has() is true even when the value is JSON null, so a null SuggestedKeywords entry still
        // marks the picture as having suggestions.
        if (json.has("SuggestedKeywords") || json.has("SuggestedCategories")) {
            setSuggested(true);
        }

        // A previous reject reason is kept when the response carries none.
        if (!StringUtils.jsonIsNullOrEmpty(json, "Reason")) {
            setRejectReason(json.getString("Reason"));
        }

        // -1 marks that no invalid reason was read; it only changes inside the Import block below.
        PictureManager.ImageValidationState[] validationStates;
        int validationState = -1;

        if (!StringUtils.jsonIsNullOrEmpty(json, "Status")) {
            String status = json.getString("Status");
            setStatus(status);
            Log.d("IMPORT", "fromJSON: [" + getId() + "]: set state " + status);

            // Pending maps to IN_REVIEW, Unfinished to PROCESSED, and Refused to REJECTED. Any
            // other status is stored in mStatus without touching the state.
            switch (status){
                case "Pending":
                    setState(State.IN_REVIEW);
                    break;
                case "Unfinished":
                    setState(State.PROCESSED);
                    break;
                case "Refused":
                    // The rejection is skipped only when the picture is submitted, PROCESSED and
                    // resubmitted all at once. Example: submitted, PROCESSED, resubmitted stays
                    // PROCESSED; if any of the three is false, it becomes REJECTED.
                    if (!this.isSubmitted() || !this.isProcessed() || !this.isResubmitted()){
                        Log.d("Services2WorkersMigrate", "Set in review picture to refused from JSON: " + this.getId());
                        setState(State.REJECTED);
                    }
                    break;
            }

        }

        // All four crop ints are required; getInt throws JSONException if one is missing. An
        // absent key clears any earlier crop.
        if (json.has("PreviewCrop")) {
            PreviewCrop previewCrop = new PreviewCrop();
            previewCrop.setHeight(json.getJSONObject("PreviewCrop").getInt("Height"));
            previewCrop.setLeft(json.getJSONObject("PreviewCrop").getInt("Left"));
            previewCrop.setWidth(json.getJSONObject("PreviewCrop").getInt("Width"));
            previewCrop.setTop(json.getJSONObject("PreviewCrop").getInt("Top"));

            setPreviewCrop(previewCrop);
        } else {
            setPreviewCrop(null);
        }

        // Suggestions are rebuilt on every call. A missing or null key yields an empty list, which
        // clears earlier suggestions. Only each entry's category id is kept.
        ArrayList<String> suggestedCategories = new ArrayList<>();

        if (!json.isNull("SuggestedCategories")) {
            JSONArray categoryJson = json.getJSONArray("SuggestedCategories");
            for (int i = 0; i < categoryJson.length(); i++) {
                CategoryInfo suggestion = new CategoryInfo(categoryJson.getJSONObject(i));
                suggestedCategories.add(suggestion.getCategoryId());
            }
        }
        setSuggestedCategories(suggestedCategories);

        // Import details are applied only when an Import object exists and it names a Site.
        if (!StringUtils.jsonIsNullOrEmpty(json, "Import")) {
            JSONObject importDict = json.getJSONObject("Import");

            if (!StringUtils.jsonIsNullOrEmpty(importDict, "Site")) {

                setImportSite(importDict.getString("Site"));
                // SiteId and Score become null when absent rather than keeping old values.
                setImportSiteImageId(StringUtils.jsonIsNullOrEmpty(importDict, "SiteId") ? null : importDict.getString("SiteId"));
                setImportScore(StringUtils.jsonIsNullOrEmpty(importDict, "Score") ? null : importDict.getString("Score"));

                if (!StringUtils.jsonIsNullOrEmpty(importDict, "Status")) {

                    String importStatus = importDict.getString("Status");
                    try {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: set import status " + importStatus);

                        // Server names are matched case-insensitively by upper-casing, so "Online"
                        // selects ONLINE. An unknown name throws and is caught; the status becomes
                        // NEW only if none was set, otherwise the previous one stays.
                        setImportStatus(ImportStatus.valueOf(importStatus.toUpperCase()));
                    } catch (Exception e) {
                        if (getImportStatus() == null) {
                            Log.d("IMPORT", "fromJson: [" + getId() + "]: set import status NEW (exception)");

                            setImportStatus(ImportStatus.NEW);
                        }
                    }

                    // Runs after the Status mapping above, so it sees the state as that mapping
                    // left it and can override it. NEW and UPLOADED are never overwritten. When
                    // reached, the import status is non-null, because the catch block sets NEW
                    // whenever it was null. The final null-state branch therefore only runs for
                    // INVALID or ERRORED.
                    if (State.NEW.equals(getState())) {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: not overwriting state NEW");
                    } else if (State.UPLOADED.equals(getState())) {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: not overwriting state UPLOADED");
                    } else if (ImportStatus.IMPORTING.equals(getImportStatus())) {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: set state UPLOADED");

                        setState(State.UPLOADED);
                    } else if (ImportStatus.IMPORTED.equals(getImportStatus())) {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: set state PROCESSED");

                        setState(State.PROCESSED);
                    } else if (ImportStatus.PENDING.equals(getImportStatus())) {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: set state IN_REVIEW");

                        setState(State.IN_REVIEW);
                    } else if (ImportStatus.ONLINE.equals(getImportStatus())) {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: set state ACCEPTED");
                        Log.d("Services2WorkersMigrate", "Set in review picture to accepted from JSON: " + this.getId());

                        setState(State.ACCEPTED);
                    } else if (ImportStatus.REFUSED.equals(getImportStatus())) {
                        // Same guard as the Refused status above: only a submitted, PROCESSED and
                        // resubmitted picture keeps its state.
                        if (!this.isSubmitted() || !this.isProcessed() || !this.isResubmitted()) {
                            Log.d("IMPORT", "fromJson: [" + getId() + "]: set state REJECTED");

                            Log.d("Services2WorkersMigrate", "Set in review picture to refused from JSON: " + this.getId());

                            setState(State.REJECTED);
                        }
                    } else if (ImportStatus.NEW.equals(getImportStatus())) {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: set state IMPORT");

                        setState(State.IMPORT);
                        // Clearing both submitted flags lets later fromJson calls update title,
                        // description and keywords again, subject to the IMPORT guard.
                        setSubmitted(false);
                        setImportSubmitted(false);
                    } else if (getState() == null) {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: set state IMPORT");

                        setState(State.IMPORT);
                        setSubmitted(false);
                        setImportSubmitted(false);
                    }

                }

                // The import date is replaced on every call, becoming null when absent.
                setImportDate(StringUtils.jsonIsNullOrEmpty(importDict, "Date") ? null : importDict.getString("Date"));

                if (!importDict.isNull("CanBeSubmitted")) {
                    setImportCanBeAutoSubmitted(importDict.getInt("CanBeSubmitted") == 1);
                }

                if (!importDict.isNull("PreviouslyImported")) {
                    setPreviouslyImported(importDict.getInt("PreviouslyImported") == 1);
                }

                // This runs after the NEW branch's reset, so a Submitted value present in the JSON
                // wins over that reset.
                if (!importDict.isNull("Submitted")) {
                    Log.d("IMPORT", "fromJson: [" + getId() + "]: set import submitted " + (importDict.getInt("Submitted") == 1));

                    setImportSubmitted(importDict.getInt("Submitted") == 1);
                }


                // The reason is applied only if it equals the value of some ImageValidationState;
                // otherwise mInvalidReason keeps its previous value.
                if (!StringUtils.jsonIsNullOrEmpty(importDict, "InvalidReason")) {
                    validationState = importDict.getInt("InvalidReason");
                }

                validationStates = PictureManager.ImageValidationState.values();
                for (PictureManager.ImageValidationState v : validationStates) {
                    if (v.getValue() == validationState) {
                        setInvalidReason(validationState);
                        break;
                    }
                }

                // A license is only applied when none is set. The field starts as RF, so this
                // affects pictures whose license became null, for example through setLicense(null)
                // or a -1 ordinal read from a Parcel. "Editorial" upper-cases to EDITORIAL. A
                // missing or unknown value throws inside the try, is only printed, and leaves the
                // license null.
                String importLicense = !StringUtils.jsonIsNullOrEmpty(importDict, "License") ? importDict.getString("License") : null;

                try {
                    if (getLicense() == null) {
                        Log.d("IMPORT", "fromJson: [" + getId() + "]: set license " + importLicense);

                        setLicense(License.valueOf(importLicense.toUpperCase()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return this;
    }

    /**
     * Tries the photo path file first, then the cached copy of the local path, then the string
     * from getPathSizeBig used as a file path. It decodes the first file that exists at full size
     * with BitmapFactory.decodeFile and returns null when no candidate file exists.
     */
    public Bitmap getBitmap() {

        File image = getPhotoPath() != null ? new File(getPhotoPath()) : null;
        if (image == null || !image.exists()) {
            image = getLocalPath() != null ? App.getInstance().getLocalCache().getFile(getLocalPath()) : null;
        }
        if (image == null || !image.exists()) {
            image = getPathSizeBig() != null ? new File(getPathSizeBig()) : null;
        }

        if (image != null && image.exists()) {
            String path = image.getAbsolutePath();
            if (path != null) {
                return BitmapFactory.decodeFile(path);
            }
        }
        return null;
    }

    /**
     * Keeps list order and duplicates, skipping null entries and ids of zero or below. Example:
     * pictures with ids 3, null, 0, 3 give [3, 3]. A null list throws in the for-each.
     */
    public static List<Integer> getIds(List<Picture> pictures) {
        List<Integer> result = new ArrayList<>();
        int id;
        for (Picture p : pictures) {
            if (p == null) {
                continue;
            }
            id = p.getId();
            if (id > 0) {
                result.add(id);
            }
        }

        return result;
    }
}
