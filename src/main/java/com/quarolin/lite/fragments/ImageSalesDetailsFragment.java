/*
 * Shows one sold file's details page inside ImageSalesDetailsActivity's pager: picture or video
 * preview, title, description, keywords, total earnings and a list of individual sales. When the
 * activity is created it posts three fetch requests on the activity's bus. The matching loaded
 * events fill imageResult, earningsForImage and the category fields, and updateUI runs only after
 * all three have arrived, then hands the details to the activity's action buttons. The bus
 * subscription and a local connection broadcast are live between onResume and onPause, and a
 * reconnect reloads the data. A static flag keeps every page in the same full-screen or details
 * mode. The video player is created when the page becomes visible and released on onStop or when
 * the page is hidden.
 */
package com.quarolin.lite.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.BaseActivity;
import com.quarolin.lite.activity.ImageSalesDetailsActivity;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.DismissSpinnerEvent;
import com.quarolin.lite.events.FetchEarningsHistoryEvent;
import com.quarolin.lite.events.FetchFileCategoriesEvent;
import com.quarolin.lite.events.FetchOnlineFileEvent;
import com.quarolin.lite.events.LoadedEarningsHistoryEvent;
import com.quarolin.lite.events.LoadedFileCategoriesEvent;
import com.quarolin.lite.events.LoadedOnlineFileEvent;
import com.quarolin.lite.glide.ImageLoaderFactory;
import com.quarolin.lite.models.Earning;
import com.quarolin.lite.models.OnlineFileDetails;
import com.quarolin.lite.utils.SalesDateUtils;
import com.quarolin.lite.utils.Utils;
import com.quarolin.lite.views.TouchImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ImageSalesDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Also sent as the screen name to analytics when the page becomes visible.
     */
    private static final String TAG = ImageSalesDetailsFragment.class.getSimpleName();
    public static final String EXTRA_LICENCE = "licence";
    public static final String EXTRA_IMAGEID = "imageId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_EARNINGS = "earnings";
    public static final String BUNDLE_EARNING = "earning";
    public static final String BUNDLE_POSITION = "position";
    private ListView salesList;
    private ProgressBar spinner;
    Boolean isLocal = false;

    private PlayerView videoPreview;
    private ExoPlayer videoPlayer;

    private RelativeLayout openSales;
    private TextView salesText;
    private RelativeLayout mediumImage;
    private TextView imageTitle;
    private TextView imageDescription;
    private TextView imageKeywords;
    private ImageView selectedImage;

    private Activity mActivity;
    private Earning earning;
    private int position;
    /**
     * Static, so it holds the context from the most recent newInstance call for every instance;
     * updateUI builds the sales adapter with it and skips the list entirely while it is null.
     */
    public static Context ctx;

    private LinearLayout descriptionContainer;

    public static final int PICTURE_CROP_SIZE = 90;
    private TouchImageView fullScreen;
    private RelativeLayout mainContainer;

    private boolean activateShareButton;
    /**
     * Static, so the full-screen or details mode is shared by every instance; setFullScreen and
     * onClick change it, and setupDetailsView applies it in onStart.
     */
    private static Boolean isFullScreenImage = false;
    String earningsTotalTxt;
    private TextView imageSales;
    private TextView imageSymbol;
    private Picture mPicture;

    /**
     * Packs the earning and the page position into the arguments bundle so onCreate can read them
     * back; the context is not in the bundle but in the static ctx field.
     */
    public static ImageSalesDetailsFragment newInstance(Earning earning, int position, Context actx) {
        ImageSalesDetailsFragment f = new ImageSalesDetailsFragment();
        ctx = actx;

        // Supply params input as an argument.
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_EARNING, earning);
        args.putInt(BUNDLE_POSITION, position);
        f.setArguments(args);

        return f;
    }

    private void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The earning is needed later: linkUI, the fetch methods and all three event handlers
        // dereference it.
        earning = args != null ? args.getParcelable(BUNDLE_EARNING) : null;
        setPosition(args.getInt(BUNDLE_POSITION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_sales_details_fragment, container, false);

        linkUI(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the shared full-screen flag, since another page may have toggled it while this
        // one was stopped.
        setupDetailsView();

        // Only the page the user currently sees starts playback; the other pages get their player
        // later from setUserVisibleHint.
        if (getUserVisibleHint())
            videoSetup();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).getBus().register(this);
        // Lets mRefreshListReceiver reload the data after the connection comes back.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshListReceiver,
                new IntentFilter("connection_status_changed"));
    }

    @Override
    public void onPause() {
        ((BaseActivity) getActivity()).getBus().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshListReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Frees the player when the fragment stops; onStart or a visible hint can build a new one.
        videoRelease();
        super.onStop();
    }

    @Subscribe
    public void onDismissSpinner(DismissSpinnerEvent event) {
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);

            // The null check keeps a repeated visible hint from building a second player over the
            // first.
            if (videoPlayer == null) {
                videoSetup();
            }
        } else {
            // Hiding the page frees the player; videoRelease also nulls it so a later visible hint
            // can rebuild it.
            videoRelease();
        }
    }

    /**
     * Binds the view fields and must run before any method that touches them. It casts mActivity,
     * set in onAttach, to ImageSalesDetailsActivity so the zoomable image can share the activity's
     * view pager.
     */
    private void linkUI(View v) {
        imageSales = (TextView) v.findViewById(R.id.totalSales);
        imageTitle = (TextView) v.findViewById(R.id.imageTitle);
        imageKeywords = (TextView) v.findViewById(R.id.imageKeywords);
        imageDescription = (TextView) v.findViewById(R.id.imageDescription);
        imageSymbol = (TextView) v.findViewById(R.id.imageSymbol);
        selectedImage = (ImageView) v.findViewById(R.id.imgSelected);
        videoPreview = (PlayerView) v.findViewById(R.id.videoPreview);
        salesList = (ListView) v.findViewById(R.id.salesList);
        openSales = (RelativeLayout) v.findViewById(R.id.openTotalSales);
        descriptionContainer = (LinearLayout) v.findViewById(R.id.descriptionAndPrice);
        mainContainer = (RelativeLayout) v.findViewById(R.id.rlLayout);
        fullScreen = v.findViewById(R.id.fullscreenImage);
        mediumImage = (RelativeLayout) v.findViewById(R.id.mediumImageLayout);
        spinner = (ProgressBar) v.findViewById(R.id.spinner);
        // The spinner starts visible and is hidden by updateUI, by an image load finishing or
        // failing, or by a DismissSpinnerEvent.
        spinner.setVisibility(View.VISIBLE);
        salesText = v.findViewById(R.id.salesText);

        fullScreen.setType(TouchImageView.PhotoScreen.ONLINE_FILE);
        fullScreen.setViewPager(((ImageSalesDetailsActivity) mActivity).getViewPager());
        fullScreen.setOnClickListener(this);

        // the image might exist locally; check to show it while we're waiting for the server to send us a link
        mPicture = getLocalPicture(earning);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A non-null imageResult means the fragment kept its fields while its view was rebuilt, so
        // the new views are filled from them instead of fetching again.
        if (imageResult == null) {
            loadData();
        } else {
            updateUI();
        }

        // Runs in both branches so a preview appears from the local copy or the earning's preview
        // URL before the server reply; showPicture skips views that already hold a drawable.
        showAllFullImages();
    }

    /**
     * Posts three independent requests. Their replies may arrive in any order, and
     * checkUIUpdatable waits for all of them.
     */
    private void loadData() {
        // Get image details described in imageResult OnlineFile object
        loadOnlineFile();

        // Get earnings history for the image
        loadEarningsHistory();

        loadFileCategories();
    }

    /**
     * Text that does not parse as a number leaves both views unchanged. Zero, such as "0.00",
     * shows the no-sales label and leaves the amount view untouched. Any other number shows the
     * total label plus the original text with a dollar sign, so "12.5" becomes "$12.5" without
     * reformatting.
     */
    private void updateEarningsText(String earningsTxt) {
        double earningsDouble = 0f;

        try {
            earningsDouble = Double.parseDouble(earningsTxt);
        } catch (NumberFormatException e) {
            return;
        }

        try {
            if (earningsDouble == 0.0) {
                salesText.setText(getResources().getText(R.string.noSalesUpper));
            } else {
                salesText.setText(getResources().getText(R.string.totalSalesUpper));
                imageSales.setText("$" + earningsTxt);
            }

        } catch (NumberFormatException notNumberException) {

        }
    }

    private void updateUI() {
        // Update text views
        imageTitle.setText(earning.getTitle());
        imageSymbol.setText(earning.getLicense());
        if (imageResult != null) {
            imageDescription.setText(imageResult.getDescription());
            imageKeywords.setText(imageResult.getKeywords());

            showAllFullImages();
        }

        // The total from the earnings history reply takes precedence; the earning's own amount is
        // only the fallback.
        if (!(earningsTotalTxt == null)) {
            updateEarningsText(earningsTotalTxt);
        } else {
            updateEarningsText(earning.getEarnings());
        }

        // Update list view

        if (this.earningsForImage != null && this.earningsForImage.size() > 0 && ctx != null) {
            // More than seven sales cap the list at a fixed height of 180, a pixel value because
            // layout params heights are in pixels. Seven or fewer keep the layout's own height.
            salesList.setAdapter(new EarningsItemsAdapter(ctx, earningsForImage));
            if (earningsForImage.size() > 7) {
                ViewGroup.LayoutParams para = salesList.getLayoutParams();
                para.height = 180;
                salesList.setLayoutParams(para);
                salesList.requestLayout();
            }
        }
        // Show the views
        spinner.setVisibility(View.GONE);
        // The container listener is set only once data has loaded, so taps outside the image
        // before then do not toggle full screen.
        mainContainer.setOnClickListener(this);
        setShareButtonListener();
    }

    private void setShareButtonListener() {
        ((ImageSalesDetailsActivity) mActivity).setActionButtons(imageResult, fileCategories, categoriesCanBeEdited, position);
    }
    /**
     *  PICTURE
     *
     * ==============================================================================================*/

    private Picture getLocalPicture(Earning earning) {
        // The image id must be a decimal integer string because it is parsed with Integer.parseInt
        // before the database lookup. A null result means there is no local copy.
        return App.getInstance().getDatabase().getPictureByServerId(Integer.parseInt(earning.getImageId()));
    }

    /*===============================================================================================
     *  IMAGES && VIDEO
     *
     * ==============================================================================================*/

    private void showAllFullImages() {
        // A local copy supplies both its big path and its on-device photo path; without one, only
        // the earning's preview URL is available.
        String imagePath = mPicture != null ? mPicture.getPathSizeBig() : earning.getImagePreview();
        String imagePathPhone = mPicture != null ? mPicture.getPhotoPath() : null;

        if (mPicture != null){
            Log.d(TAG, "getPathSizeBig: "+mPicture.getPathSizeBig());
            Log.d(TAG, "getImagePreview: "+earning.getImagePreview());
        }
        else{
            Log.d(TAG, "showAllFullImages: PICTURE == NULL");
            Log.d(TAG, "getImagePreview: "+earning.getImagePreview());
        }
        showPicture(selectedImage, imagePath, imagePathPhone);
        showPicture(fullScreen, imagePath, imagePathPhone);
    }


    private void videoSetup() {
        // Video is set up only for a video earning with a non-empty URL, while connected, and when
        // no player exists yet.
        if (this.earning != null && (this.earning).isVideo()) {
            if (!StringUtils.isEmpty(this.earning.getVideoUrl()) && Utils.isConnectedToNetwork(getActivity()) && this.videoPlayer == null) {
                this.videoPlayer = new ExoPlayer.Builder(getContext()).build();
                this.videoPreview.setPlayer(this.videoPlayer);
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(this.earning.getVideoUrl()));
                this.videoPlayer.setMediaItem(mediaItem);
                this.videoPlayer.prepare();
                this.videoPlayer.play();
            }
        }
    }

    private void videoRelease() {
        if (this.videoPlayer != null) {
            this.videoPlayer.release();
            // allow videoSetup to create a new player when the page becomes visible again
            this.videoPlayer = null;
        }
    }

    private void showPicture(ImageView imageView, String imagePathBig, String imagePath) {
        // A view that already shows a drawable is left alone, so the repeated calls from
        // onActivityCreated and updateUI load each view only once.
        if (imageView.getDrawable() == null) {
            spinner.setVisibility(View.VISIBLE);

            Context context = App.getInstance().getApplicationContext();

            // check if bigImage is null, use small image
            String path = imagePathBig == null && imagePath != null ? imagePath : imagePathBig;
            // check if online, or has local image too then use local
            path = Utils.isConnectedToNetwork(context) || imagePath == null ? path : imagePath;

            // Path choice, traced: with big "b" and phone "p", online gives "b" and offline gives
            // "p". With big null and phone "p", either case gives "p". With phone null, the big
            // path is used, which may be the earning's preview URL.
            RequestBuilder<Drawable> requestBuilder = ImageLoaderFactory.getFullRequestBuilder(requireContext(), path);

            // Both callbacks hide the shared spinner and return false, so Glide still sets the
            // loaded or error drawable on the view itself.
            requestBuilder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    spinner.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    spinner.setVisibility(View.GONE);
                    return false;
                }
            });

            requestBuilder.into(imageView);
        }
    }

    /*===============================================================================================
     *  ONLINE FILE
     *
     * ==============================================================================================*/

    private OnlineFileDetails imageResult;
    private ArrayList<Earning> earningsForImage;

    private boolean onlineFileLoaded;
    private boolean earningsHistoryLoaded;
    private boolean imageCategoriesLoaded;


    /**
     * Enables the share button; the action buttons are set once the file details are available
     */
    public void activateShareButton() {
        // The flag only records the call. The action buttons are set now only if the file details
        // have already arrived; otherwise updateUI sets them later.
        activateShareButton = true;
        if (imageResult != null)
            setShareButtonListener();
    }


    /**
     * Each fetch event takes an image id and a video id. The earning's id goes in the first slot
     * for an image and in the second for a video, with the other slot null. The replies carry the
     * same pair, which the handlers match against.
     */
    private void loadOnlineFile() {
        spinner.setVisibility(View.VISIBLE);
        ((BaseActivity) getActivity()).getBus().post(new FetchOnlineFileEvent(earning.isVideo()
                ? null
                : earning.getImageId(), earning.isVideo() ? earning.getImageId() : null));
    }

    private void loadEarningsHistory() {
        spinner.setVisibility(View.VISIBLE);
        ((BaseActivity) getActivity()).getBus().post(new FetchEarningsHistoryEvent(earning.isVideo()
                ? null
                : earning.getImageId(), earning.isVideo() ? earning.getImageId() : null));
    }

    private void loadFileCategories() {
        spinner.setVisibility(View.VISIBLE);
        ((BaseActivity) getActivity()).getBus().post(new FetchFileCategoriesEvent(earning.isVideo()
                ? null
                : earning.getImageId(), earning.isVideo() ? earning.getImageId() : null));
    }

    @Subscribe
    public void onOnlineFileLoaded(LoadedOnlineFileEvent event) {
        // Every registered subscriber receives each reply, so only a reply whose image id or video
        // id equals this earning's id is kept.
        if (!(earning.getImageId().equals(event.imageId) || earning.getImageId().equals(event.videoId))) {
            // this event is not directed to us
            return;
        }

        imageResult = event.result;
        // The three loaded flags are set once and never cleared, so after a reconnect reload each
        // new reply triggers updateUI on its own.
        onlineFileLoaded = true;

        checkUIUpdatable();
    }

    @Subscribe
    public void onEarningsHistoryLoaded(LoadedEarningsHistoryEvent event) {
        if (!(earning.getImageId().equals(event.imageId) || earning.getImageId().equals(event.videoId))) {
            // this event is not directed to us
            return;
        }

        earningsForImage = event.result;
        // Keeps the history's total so that updateUI prefers it over the earning's own amount.
        earningsTotalTxt = event.earningsTotalTxt;
        earningsHistoryLoaded = true;

        checkUIUpdatable();
    }

    private boolean categoriesCanBeEdited;
    private List<CategoryInfo> fileCategories;

    @Subscribe
    public void onCategoriesLoaded(LoadedFileCategoriesEvent event) {
        if (!(earning.getImageId().equals(event.imageId) || earning.getImageId().equals(event.videoId))) {
            // this event is not directed to us
            return;
        }

        fileCategories = event.categoryInfoList;
        categoriesCanBeEdited = event.canBeEdited;
        imageCategoriesLoaded = true;

        checkUIUpdatable();
    }

    /**
     * Example: with the file and history loaded but categories pending, nothing happens; the
     * categories reply completes the set and updateUI runs.
     */
    private void checkUIUpdatable() {
        // Only show sharing button when all data has arrived to set the file details in the share intent
        if (onlineFileLoaded && earningsHistoryLoaded && imageCategoriesLoaded) {
            updateUI();
        }
    }

    /**
     * Attaches the activity to this fragment
     *
     * @param activity the activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // At first attach imageResult is still null, so this call only sets the flag.
        activateShareButton();
    }

    /**
     * Hides the description and the video, shows the zoomable image, and leaves the small preview
     * visible.
     */
    private void switchToFullScreen() {
        videoPreview.setVisibility(View.GONE);
        selectedImage.setVisibility(View.VISIBLE);

        descriptionContainer.setVisibility(View.GONE);
        fullScreen.setVisibility(View.VISIBLE);
    }

    private void switchToDetails() {
        // The video view replaces the still image only for a video with a URL and a network
        // connection, the same conditions videoSetup needs before it builds a player.
        if (this.earning != null && (this.earning).isVideo() && !StringUtils.isEmpty(this.earning.getVideoUrl()) && Utils.isConnectedToNetwork(getActivity())) {
            videoPreview.setVisibility(View.VISIBLE);
            selectedImage.setVisibility(View.GONE);
        } else {
            videoPreview.setVisibility(View.GONE);
            selectedImage.setVisibility(View.VISIBLE);
        }

        descriptionContainer.setVisibility(View.VISIBLE);
        fullScreen.setVisibility(View.GONE);
    }

    public void setupDetailsView() {
        if (isFullScreenImage) {
            switchToFullScreen();
        } else {
            switchToDetails();
        }
    }

    @Override
    public void onClick(View v) {
        // While the full-screen image is zoomed in, taps are ignored so that panning does not
        // leave full screen. Otherwise each tap flips the shared mode and applies it to this page.
        if (!fullScreen.isZoomedIn()) {
            isFullScreenImage = !isFullScreenImage;
            if (isFullScreenImage) {
                switchToFullScreen();
            } else {
                switchToDetails();
            }
        }
    }

    /**
     * Changes only the shared flag; each page applies it on its next onStart or tap.
     */
    public static void setFullScreen(boolean fullScreen) {
        isFullScreenImage = fullScreen;
    }


    /*===============================================================================================
     *  NETWORK STATE
     *
     * ==============================================================================================*/

    private final BroadcastReceiver mRefreshListReceiver = new  BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as disconnected, and a disconnect does nothing. A reconnect
            // shows the spinner and refetches all three replies.
            boolean isConnected = intent.getBooleanExtra("connection_status", false);
            if (isConnected) {
                spinner.setVisibility(View.VISIBLE);
                loadData();
            }
        }
    };

    /*===============================================================================================
     *  LIST VIEW ADAPTER
     *
     * ==============================================================================================*/

    public class EarningsItemsAdapter extends ArrayAdapter {
        private final Context context;
        private final ArrayList<Earning> values;

        public EarningsItemsAdapter(Context context, ArrayList<Earning> values) {
            super(context, R.layout.item_earning_for_image, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows can only be told apart by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Without a context no row can be inflated, so the recycled view is returned as it is,
            // even if it is null.
            if (context == null) {
                return convertView;
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh holder is built on every call but kept only when a new row is inflated;
            // recycled rows reuse the holder stored in their tag.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_earning_for_image, parent, false);
                viewHolder.date = (TextView) convertView.findViewById(R.id.date);
                viewHolder.description = (TextView) convertView.findViewById(R.id.details);
                viewHolder.price = (TextView) convertView.findViewById(R.id.price);
                viewHolder.imageDownloadedKeywords = (TextView) convertView.findViewById(R.id.imageDownloadedKeywords);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Earning earning = values.get(position);

            // Joins price and resolution with a slash, so a price "5" and a resolution "XL" give
            // "5/XL".
            viewHolder.description.setText(earning.getPrice() + "/" + earning.getResolution());
            viewHolder.date.setText(SalesDateUtils.getStringFromDateTextOrFormat(
                    earning.getDate(), "dd MMM yy"));
            viewHolder.price.setText("$" + earning.getEarnings());

            if (earning.getDownloadedKeywords() != null && !earning.getDownloadedKeywords().isEmpty()) {
                // Buyer search keywords are inserted into the buyer_search string and rendered as
                // HTML.
                viewHolder.imageDownloadedKeywords.setText(Html.fromHtml(getString(R.string.buyer_search, earning.getDownloadedKeywords())));
                viewHolder.imageDownloadedKeywords.setVisibility(View.VISIBLE);
                viewHolder.imageDownloadedKeywords.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The link opens only for a non-empty search URL; Utils.generateWebLink
                        // combines it with the stored token and the login state.
                        String searchUrl = earning.getSearchUrl();
                        if (searchUrl != null && !searchUrl.isEmpty()) {
                            String url = Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(), searchUrl,
                                    App.getInstance().getUserPreferences().isLoggedIn());
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                });
            } else {
                viewHolder.imageDownloadedKeywords.setVisibility(View.GONE);
                // Rows are recycled, so a hidden keywords view must drop any click listener left
                // over from an earlier earning.
                viewHolder.imageDownloadedKeywords.setOnClickListener(null);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView date;
            public TextView description;
            public TextView price;
            public TextView imageDownloadedKeywords;
        }
    }
}
