/*
 * Base fragment that shows pictures as a paged list under a header row holding a title and an
 * optional message. Subclasses create the adapter in initAdapter and override loadPage to send the
 * actual request after calling super, which raises the shared isLoading flag and shows the loader.
 * Results come back through onPageLoaded, which appends the page to the adapter and lowers the
 * flag again. The infinite-scroll listener asks for the next page near the end of the list, while
 * swipe-to-refresh and database updates ask the combined loader for page 1. A long press opens the
 * pager activity with the loaded pictures, set up according to the item type.
 */
package com.quarolin.lite.fragments;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.BaseActivity;
import com.quarolin.lite.activity.PendingImagesViewPagerActivity;
import com.quarolin.lite.adapter.IPicsCombinedLoader;
import com.quarolin.lite.adapter.PicturesListAdapter;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.manager.PictureManager;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class PicturesListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        private static final String TAG = "PicturesListFragment";
        /**
         * Argument key read in onCreate. When it is true, onResume does not attach the
         * infinite-scroll listener.
         */
        public static final String KEY_IS_LOADING = "is_loading";
        /**
         * autoloadNextPage stops only once the last loaded page is above this value. With 25 pages
         * loaded it still requests page 26, so at most 26 pages are loaded this way.
         */
        public static final int MAX_OFFLINE_PAGES = 25;
        /**
         * Page size used to turn the adapter's total count into a page count, and passed by
         * subclasses with each request.
         */
        protected static final int RESULTS_ON_PAGE = 20;
        protected ListView listView;
        protected String title;
        protected String message;
        protected View titleView;
        /**
         * Gate shared by loadPage, the scroll listener and onPageLoaded, so that only one page
         * request is in flight at a time.
         */
        protected boolean isLoading = false;
        protected PicturesListAdapter adapter;
        /**
         * When true, onResume requests the first page if the adapter has loaded none yet.
         */
        protected boolean autoload = false;
        /**
         * onDatabaseUpdate calls this without a null check, so it must be set before any database
         * update arrives. The refresh listener checks for null.
         */
        private IPicsCombinedLoader combinedPicsLoader;
        private ItemType itemType;
        protected Bus mBus;
        protected boolean editMode;
        protected SwipeRefreshLayout mSwipeRefreshLayout;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The bus is registered in onResume and unregistered in onPause, so events are
                // only received while the fragment is resumed.
                mBus = App.getInstance().getBus();


                Bundle args = getArguments();

                if (args != null) {

                        // A missing key reads as false, so the fragment starts idle unless
                        // newInstance passed true.
                        isLoading = args.getBoolean(KEY_IS_LOADING);

                }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(getLayoutId(), container, false);
                mSwipeRefreshLayout  = view.findViewById(R.id.pictures_list_swipe_refresh_layout);

                mSwipeRefreshLayout.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                                @Override
                                public void onRefresh() {
                                        // A refresh always asks the loader for page 1 directly.
                                        // This does not go through loadPage and its isLoading
                                        // gate.
                                        if (combinedPicsLoader != null)
                                                combinedPicsLoader.loadPage(1);
                                        
                                }
                        }
                );
                // Must leave adapter non-null, because it is set on the list below and read
                // unconditionally in onResume.
                initAdapter();

                listView = view.findViewById(R.id.pictures_list);
                // The list is passed only so the header gets matching layout parameters. The
                // header is not attached here; addHeaderView attaches it below.
                titleView = getActivity().getLayoutInflater().inflate(R.layout.pending_list_header_grey, listView, false);

                TextView tvTitle = titleView.findViewById(R.id.tvTitle);
                tvTitle.setText(title);

                TextView messageView = titleView.findViewById(R.id.tvMessage);
                // The message line is shown only for a non-empty message. Otherwise it is
                // collapsed with GONE.
                if (message != null && message.length() > 0) {
                        messageView.setText(message);
                        messageView.setVisibility(View.VISIBLE);
                } else {
                        messageView.setText("");
                        messageView.setVisibility(View.GONE);
                }

                // The header takes list position 0, so every picture's list position is its
                // adapter index plus one. The click handlers subtract 1 for this reason.
                listView.addHeaderView(titleView);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);

                return view;
        }

        @Override
        protected void onDatabaseUpdate(String poolItemType) {
                // Data changed underneath, so the list restarts from page 1.
                combinedPicsLoader.loadPage(1);
        }

        @Override
        public void onResume() {
                super.onResume();
                mBus.register(this);

                // The header stays hidden while the adapter holds no pictures.
                if (adapter.getPictures().isEmpty()) {
                        titleView.setVisibility(View.GONE);
                } else {
                        titleView.setVisibility(View.VISIBLE);
                }

                updateListTitle();

                if (autoload && adapter.getLastPageLoaded() == 0) {
                        loadNextPage();
                }

                // If the fragment resumes while a load is in progress, scrolling will not trigger
                // loads until enableInfiniteScrollListener is called.
                if (!isLoading) {
                        listView.setOnScrollListener(infiniteScrollListener);
                }

        }


        @Override
        public void onPause() {
                mBus.unregister(this);

                super.onPause();
        }
        
        protected abstract void initAdapter();

        AbsListView.OnScrollListener infiniteScrollListener = new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if (!isLoading) {
                                // totalItemCount includes the header. For example, with 21 rows,
                                // first visible 10 and 7 visible, 17 > 16, so the next page is
                                // requested when five or fewer rows remain below.
                                if ((firstVisibleItem + visibleItemCount > totalItemCount - 5)) {
                                        loadNextPage();
                                }
                        }
                }
        };
        /**
         * Registered on the adapter in setAdapter, so that any data change refreshes the header
         * text.
         */
        private DataSetObserver dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                        updateListTitle();
                }
        };

        /**
         * Returns true whenever the adapter reports more pages, even if loadPage then returns
         * early because a load is already running.
         */
        protected boolean loadNextPage() {
                if (adapter.hasMore()) {
                        loadPage(adapter.getLastPageLoaded() + 1);
                        return true;
                }

                return false;
        }

        protected int getOfflinePicturesCount() {
                return adapter.getTotalItemsCount();
        }

        protected int getOfflinePagesCount() {
                // For example, 41 items give ceil(41 / 20.0) = 3 pages, and 0 items give 0 pages.
                return (int) Math.ceil(adapter.getTotalItemsCount() / (double) RESULTS_ON_PAGE);
        }

        protected int getOfflineLoadedPages() {
                return adapter.getLastPageLoaded();
        }

        /**
         * Stops once the page limit is passed or when the caching preference is off. When a page
         * is requested, it also sets the loading flag and the refresh indicator.
         */
        protected boolean autoloadNextPage() {
                if (adapter.getLastPageLoaded() > MAX_OFFLINE_PAGES) {
                        return false;
                } else if (!App.getInstance().getPreferences().shouldCachePendingPhotos()) {
                        return false;
                }

                boolean isNextPageLoaded = loadNextPage();

                if (isNextPageLoaded) {
                        setIsLoading(true);
                }

                return isNextPageLoaded;
        }

        /**
         * Clearing isLoading here is what lets the scroll listener request the following page. The
         * header is shown only when the total count is positive.
         */
        protected void onPageLoaded(List<Picture> pictures, int page, int totalCount, boolean hasMore) {
                adapter.addPage(pictures, page, totalCount, hasMore);
                isLoading = false;

                if (totalCount > 0) {
                        titleView.setVisibility(View.VISIBLE);
                }
                hideLoader();
        }

        /**
         * Base version only records state and shows the loader. Overrides call super and then send
         * the request for the page.
         */
        protected void loadPage(int page) {
                if (isLoading) {
                        return;
                }
                isLoading = true;
                showLoader();
        }

        protected void showLoader() {
                setInfiniteProgressBarVisible(true);
                // setInfiniteProgressBarVisible changes the refresh indicator only while the
                // fragment is added, so the indicator is also set here unconditionally.
                mSwipeRefreshLayout.setRefreshing(true);
        }

        protected void hideLoader() {
                setInfiniteProgressBarVisible(false);
                mSwipeRefreshLayout.setRefreshing(false);
        }

        /**
         * With 1 item the header reads the one_file string, and with more items the many_files
         * string formatted with the count, each followed by the title with its first letter
         * lowercased. With 0 items the header is hidden. Exceptions, such as getString failing
         * while the fragment is detached, are printed and swallowed, which leaves the title
         * unchanged.
         */
        protected void updateListTitle() {
                try {
                        int count = adapter.getTotalItemsCount();
                        View header = titleView;
                        try {
                                if (count >= 1) {
                                        String tString;
                                        header.setVisibility(View.VISIBLE);
                                        tString = getString(R.string.one_file);
                                        if (adapter.getTotalItemsCount() > 1) {
                                                tString = getString(R.string.many_files, adapter.getTotalItemsCount());
                                        }

                                        setListTitle(tString + " " + StringUtils.uncapitalize(title));
                                } else {
                                        header.setVisibility(View.GONE);
                                        setListTitle(null + " " + StringUtils.uncapitalize(title));
                                }
                        } catch (Exception ex) {
                                ex.printStackTrace();
                        }
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
        }

        private boolean listIsAtTop() {
                return listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0;
        }

        public PicturesListAdapter getAdapter() {
                return adapter;
        }

        /**
         * Swaps the list's adapter only while the fragment is added. The count callback and the
         * observer are attached in every case.
         */
        public void setAdapter(PicturesListAdapter adapter) {
                this.adapter = adapter;
                if(isAdded()){
                        listView.setAdapter(this.adapter);
                        this.adapter.notifyDataSetChanged();
                }
                this.adapter.setCountUpdaterCallback(new PicturesListAdapter.OnTotalCountUpdated() {
                        @Override
                        public void onUpdated(int totalCount) {
                                updateListTitle();
                        }
                });
                try {
                        // Unregistering first means that setting the same adapter twice does not
                        // register the observer twice.
                        this.adapter.unregisterDataSetObserver(dataSetObserver);
                } catch (IllegalStateException ignored) {
                        // unregisterDataSetObserver(Object) will throw IllegalStateException since there is no previous observer
                }
                this.adapter.registerDataSetObserver(dataSetObserver);
        }

        public void disableInfiniteScrollListener() {
                listView.setOnScrollListener(null);
        }

        public void enableInfiniteScrollListener() {
                listView.setOnScrollListener(infiniteScrollListener);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                        // The header row holds the list title.
                        return false;
                }

                Intent i = new Intent(getActivity(), PendingImagesViewPagerActivity.class);

                // Converts the list position to an adapter index. A null picture at that index
                // opens nothing.
                final Picture picture = adapter.getPicture(position - 1);
                if (picture == null) return false;
                switch (getItemType()) {
                        case AUTO_SUBMITTABLE:
                        case UNFINISHED:

                                // A picture whose source cannot be opened opens nothing. Otherwise
                                // those failing pictures are dropped and the index is recomputed
                                // in the filtered list. For example, in [A, B (bad), C], C moves
                                // from index 2 to index 1.
                                if (hasErrorMissingSource(picture)) {
                                        return false;
                                }
                                List<Picture> pictures = PicturesListFragment.excludeErroneousPhotos(adapter.getPictures());

                                int pictureIndex = findPicturePosition(picture, pictures);
                                // The cast holds here because excludeErroneousPhotos builds an
                                // ArrayList.
                                i.putParcelableArrayListExtra("pictures", (ArrayList<? extends Parcelable>) pictures);
                                i.putExtra("picture_index", pictureIndex);
                                i.putExtra("can_be_edited", true);
                                i.putExtra("type", getItemType());
                                i.putExtra("page", adapter.getLastPageLoaded());
                                break;
                        case UNDER_REVIEW:
                                // Read-only types pass the adapter's full list, and the shifted
                                // position serves directly as the index.
                                i.putParcelableArrayListExtra("pictures", (ArrayList<? extends Parcelable>) adapter.getPictures());
                                i.putExtra("picture_index", position - 1);
                                i.putExtra("can_be_edited", false);
                                i.putExtra("type", ItemType.UNDER_REVIEW);
                                i.putExtra("page", adapter.getLastPageLoaded());
                                break;
                        case REJECTED:
                                i.putParcelableArrayListExtra("pictures", (ArrayList<? extends Parcelable>) adapter.getPictures());
                                i.putExtra("picture_index", position - 1);
                                i.putExtra("can_be_edited", false);
                                i.putExtra("type", ItemType.REJECTED);
                                i.putExtra("page", adapter.getLastPageLoaded());
                                break;
                        default:
                                throw new IllegalStateException(itemType.toString());
                }
                startActivity(i);

                return false;
        }

        public void deletePendingItem(final Picture picture) {
                if (picture == null) return;
                showLoadingDialog();
                // Deletion runs on a new HandlerThread with one posted task. The finally block
                // quits the thread after that task even if deleteImage throws.
                HandlerThread thread = new HandlerThread("DeleteImages");
                thread.start();
                new Handler(thread.getLooper()).post(() -> {
                        try {
                                App.getInstance().getPictureManager().deleteImage(picture);
                        } finally {
                                thread.quit();
                        }
                });
        }

        public void scrollToPosition(int position) {
                listView.smoothScrollToPosition(position);
        }

        public static enum ItemType {
                AUTO_SUBMITTABLE,
                UNFINISHED,
                UNDER_REVIEW,
                REJECTED
        }

        public boolean isLoading() {
                return isLoading;
        }

        public void setIsLoading(boolean isLoading) {
                this.isLoading = isLoading;

                // The refresh indicator follows the flag, so setting the flag false also stops the
                // spinner.
                mSwipeRefreshLayout.setRefreshing(isLoading);

        }

        public void setEditMode(boolean editMode) {
                this.editMode = editMode;
                // With no adapter yet, the mode is only stored.
                if (adapter != null) {
                        adapter.setIsEditMode(editMode);
                }

        }

        public boolean isEditMode() {
                return editMode;
        }

        private void setInfiniteProgressBarVisible(boolean visible) {
                // Does nothing while detached or without an activity. The host must be a
                // BaseActivity for the cast to succeed.
                if (isAdded()) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        if (activity != null) {
                                activity.setProgressBarInfiniteVisible(visible);
                                mSwipeRefreshLayout.setRefreshing(visible);

                        }
                }
        }

        /**
         * Linear search by id that returns the first match or -1. Entries that raise a
         * NullPointerException are logged and skipped.
         */
        public static int findPicturePosition(Picture lookup, List<Picture> pictures) {
                for (int i = 0; i < pictures.size(); i++) {
                        try {
                                if (pictures.get(i).getId() == lookup.getId())
                                        return i;
                        } catch (NullPointerException ne) {
                                Log.e(TAG, "findPicturePosition: " + ne.getMessage());
                                ne.printStackTrace();
                        }
                }
                return -1;
        }

        public String getTitle() {
                return title;
        }

        public void setTitle(String title) {
                this.title = title;
        }

        public void setMessage(String message) {
                this.message = message;
        }

        public String getMessage() {
                return message;
        }

        public void setListTitle(String title) {
                if (titleView != null) {
                        TextView tvTitle = titleView.findViewById(R.id.tvTitle);
                        tvTitle.setText(title);
                }
        }

        protected ItemType getItemType() {
                return itemType;
        }

        protected void setItemType(ItemType itemType) {
                this.itemType = itemType;
        }

        public static boolean hasErrorMissingSource(Picture picture) {
                try {
                        // True only when the invalid reason equals the CANNOT_OPEN value. A null
                        // picture is logged and treated as not erroneous.
                        if (picture.getInvalidReason() == PictureManager.ImageValidationState.CANNOT_OPEN.getValue())
                                return true;
                } catch (NullPointerException ne) {
                        Log.e(TAG, "hasErrorMissingSource: " + ne.getMessage());
                        ne.printStackTrace();
                }
                return false;
        }


        /**
         * Builds a new list in the original order and leaves the input list untouched.
         */
        protected static List<Picture> excludeErroneousPhotos(List<Picture> pictures) {
                List<Picture> list = new ArrayList<>();
                for (Picture pic : pictures) {
                        if (hasErrorMissingSource(pic)) continue;
                        list.add(pic);
                }
                return list;

        }

        public IPicsCombinedLoader getCombinedPicsLoader() {
                return combinedPicsLoader;
        }

        public void setCombinedPicsLoader(IPicsCombinedLoader combinedPicsLoader) {
                this.combinedPicsLoader = combinedPicsLoader;
        }

        protected int getLayoutId() {
                return R.layout.fragment_pending_new;
        }
}
