/*
 * Lets the user pick a category for one slot (row) of a picture in two steps: a top-level list,
 * then the subcategories of the chosen entry. Lists are requested by posting a fetch event on the
 * bus and arrive through onCategoryListLoaded, with a progress dialog shown in the meantime. Row
 * and column set the title, and column tracks the step. A tap in column 0 goes down a level, while
 * a tap in column 1 writes the choice into the picture's category list and returns it as the
 * result. Entries the picture already uses are check-marked and refused.
 */
package com.quarolin.lite.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.lite.R;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchCategoriesByParentIdEvent;
import com.quarolin.lite.events.LoadedCategoriesByParentIdEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity used for selecting a category.
 *
 */
public class SelectCategoryActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SelectCategoryActivity.class.getName();
    /**
     * Intent keys; EXTRA_ROW and EXTRA_COLUMN are also the result keys, alongside
     * EXTRA_SELECTED_CATEGORY.
     */
    public static final String EXTRA_ROW = "row";
    public static final String EXTRA_COLUMN = "column";
    public static final String EXTRA_PARENT_CATEGORY_ID = "parent_category_id";
    public static final String EXTRA_PARENT_CATEGORY_NAME = "parent_category_name";
    public static final String EXTRA_RETURN_AT_CANCEL = "return_at_cancel";
    public static final String EXTRA_CATEGORY_ID = "category_id";
    public static final String EXTRA_PICTURE = "extra_picture";
    public static final String EXTRA_SELECTED_CATEGORY = "selected_category";

    private TextView tvTitle;
    private TextView tvParentCategory;
    private ListView lvCategoryList;
    private ProgressDialog progressDialog;
    private CategoryAdapter adapter;

    /**
     * Slot being edited; updateTitle accepts only 0, 1 or 2.
     */
    private int row;
    /**
     * Step: 0 for the top-level list and higher after going into subcategories; an item tap in
     * column 0 increments it and tapping the parent label decrements it.
     */
    private int column;
    /**
     * Parent whose children are fetched; it is replaced by the tapped category when going down and
     * reset to "0" when going back up.
     */
    private String parentCategoryId;
    private String parentCategoryName;
    private boolean returnAtCancel;
    /**
     * Category to pre-check when the list arrives; it is compared with each entry's id.
     */
    private String categoryId;
    /**
     * Picture whose category list is read to mark entries and is changed in place on the final
     * pick.
     */
    private Picture picture;
    /**
     * Position of the last tapped or pre-checked entry, or -1 until there is one.
     */
    private int selectedItem = -1;
    /**
     * Set when the screen pauses while a category fetch is still pending, so it is fetched again
     * on resume.
     */
    private boolean reloadOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_selection);
        fixInsets();

        Intent extras = getIntent();
        // All five keys are required, while the parent name and the picture are optional; without
        // the five the screen closes at once.
        if (extras.hasExtra(EXTRA_ROW) && extras.hasExtra(EXTRA_COLUMN) && extras.hasExtra(EXTRA_PARENT_CATEGORY_ID) &&
                extras.hasExtra(EXTRA_RETURN_AT_CANCEL) && extras.hasExtra(EXTRA_CATEGORY_ID)) {
            row = extras.getIntExtra(EXTRA_ROW, 0);
            column = extras.getIntExtra(EXTRA_COLUMN, 0);
            parentCategoryId = extras.getStringExtra(EXTRA_PARENT_CATEGORY_ID);
            parentCategoryName = extras.getStringExtra(EXTRA_PARENT_CATEGORY_NAME);
            returnAtCancel = extras.getBooleanExtra(EXTRA_RETURN_AT_CANCEL, false);
            categoryId = extras.getStringExtra(EXTRA_CATEGORY_ID);
            picture = extras.getParcelableExtra(EXTRA_PICTURE);
        } else {
            finish();
            return;
        }

        tvTitle = findViewById(R.id.tvTitle);
        tvParentCategory = findViewById(R.id.tv_category);
        tvParentCategory.setOnClickListener(this);
        tvParentCategory.setText(parentCategoryName);

        lvCategoryList = findViewById(R.id.lvLayout);

        adapter = new CategoryAdapter();
        lvCategoryList.setAdapter(adapter);

        lvCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItem = position;
                // In the top-level step the tapped entry becomes the parent, the step advances and
                // its children are fetched; the label shows its name and the title switches to the
                // subcategory text.
                if (column == 0) {
                    CategoryInfo category = (CategoryInfo) adapter.getItem(selectedItem);
                    parentCategoryId = category.getCategoryId();
                    column++;

                    loadCategoryList();

                    // Clears the check left from the previous list, since the new list has
                    // different entries at the same positions.
                    lvCategoryList.clearChoices();
                    tvParentCategory.setText(category.getCategoryName());
                    updateTitle();
                } else {
                    CategoryInfo categoryInfo = (CategoryInfo) adapter.getItem(selectedItem);
                    // An entry the picture already uses is refused with a toast. Otherwise the
                    // choice replaces the category at this row, e.g. [A, B, C] with row 1 and
                    // choice D becomes [A, D, C].
                    if (!categoryInfo.isSelected()) {
                        try {
                            picture.getCategories().remove(row);
                            picture.getCategories().add(row, categoryInfo.getCategoryId());
                        } catch (IndexOutOfBoundsException exc) {
                            // no category at this row; the list stays unchanged
                        }

                        // Refreshes the check marks from the changed category list before the
                        // result is set.
                        updateSelectedCategory();

                        // The result carries the chosen id plus the row and column in which it was
                        // made.
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_SELECTED_CATEGORY, categoryInfo.getCategoryId());
                        intent.putExtra(EXTRA_ROW, row);
                        intent.putExtra(EXTRA_COLUMN, column);
                        setResult(Activity.RESULT_OK, intent);

                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.category_already_selected), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The dialog is shown by loadCategoryList and dismissed when the list arrives or in
        // onDestroy.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));

        loadCategoryList();
        updateTitle();
    }

    /**
     * Maps row and column to a title: row 0, 1 or 2 picks the first, second or third text. Column
     * 0 gives the category text and hides the parent label; any other column gives the subcategory
     * text and shows it. For example, row 1 and column 1 give choose_second_subcategory, and any
     * other row throws IllegalStateException.
     */
    private void updateTitle() {
        int titleResourceId = -1;

        if (row == 0) {
            if (column == 0) {
                tvParentCategory.setVisibility(View.GONE);
                titleResourceId = R.string.choose_first_category;
            } else {
                tvParentCategory.setVisibility(View.VISIBLE);
                titleResourceId = R.string.choose_first_subcategory;
            }
        } else if (row == 1) {
            if (column == 0) {
                tvParentCategory.setVisibility(View.GONE);
                titleResourceId = R.string.choose_second_category;
            } else {
                tvParentCategory.setVisibility(View.VISIBLE);
                titleResourceId = R.string.choose_second_subcategory;
            }
        } else if (row == 2) {
            if (column == 0) {
                tvParentCategory.setVisibility(View.GONE);
                titleResourceId = R.string.choose_third_category;
            } else {
                tvParentCategory.setVisibility(View.VISIBLE);
                titleResourceId = R.string.choose_third_subcategory;
            }
        }

        if (titleResourceId == -1) {
            throw new IllegalStateException("row: " + row + " column: " + column);
        }
        tvTitle.setText(getResources().getString(titleResourceId));
    }

    @Override
    protected void onPause() {
        // A showing dialog means a fetch is still pending; because the bus is unregistered next,
        // its reply would not arrive, so onResume repeats the fetch.
        reloadOnResume = progressDialog != null && progressDialog.isShowing();
        getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog first keeps its window from outliving the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBus().register(this);
        if (reloadOnResume) {
            reloadOnResume = false;
            loadCategoryList();
        }
    }

    /**
     * Shows the dialog if needed and posts a fetch for the children of parentCategoryId; the reply
     * arrives later through onCategoryListLoaded, and only while the activity is registered on the
     * bus.
     */
    private void loadCategoryList() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        getBus().post(new FetchCategoriesByParentIdEvent(parentCategoryId));
    }

    @Subscribe
    public void onCategoryListLoaded(LoadedCategoriesByParentIdEvent response) {
        // The adapter copies the entries into its own list.
        adapter.setCategories(response.categoryInfoList);

        // Set selected item.
        if ((categoryId != null) && !categoryId.isEmpty())  {
            int index = -1;
            for (int i = 0 ; i < response.categoryInfoList.size() ; i++) {
                if (response.categoryInfoList.get(i).getCategoryId().equals(categoryId)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                lvCategoryList.setSelection(index);
                lvCategoryList.setItemChecked(index, true);
                selectedItem = index;
            }
        }

        // Marks the entries the picture already uses, then hides the dialog.
        updateSelectedCategory();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Resets each entry's selected flag, then sets it again if the entry's id appears among the
     * picture's categories; the adapter is notified each time a match is marked.
     */
    private void updateSelectedCategory() {
        for (int i = 0 ; i < adapter.getCategoryInfoList().size() ; i++) {
            adapter.getCategoryInfoList().get(i).setSelected(false);
            for (String category : picture.getCategories()){
                if (adapter.getCategoryInfoList().get(i).getCategoryId().equals(category)){
                    adapter.getCategoryInfoList().get(i).setSelected(true);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.tv_category:
                // Going back always loads the children of "0", the top level, not the parent
                // passed in the intent.
                parentCategoryId = "0";
                column--;

                loadCategoryList();
                lvCategoryList.clearChoices();
                updateTitle();
                break;
            // Other views fall through to BaseActivity's click handling.
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Adapter for populating the categories list.
     *
     */
    private class CategoryAdapter extends BaseAdapter {

        /**
         * Owned by the adapter; setCategories replaces the contents rather than the reference, so
         * the list returned by getCategoryInfoList stays the one being shown.
         */
        private List<CategoryInfo> categoryInfoList = new ArrayList<>();

        /**
         * @return the categoryInfoList
         */
        public List<CategoryInfo> getCategoryInfoList() {
            return categoryInfoList;
        }

        /**
         * Set category items.
         * @param categories list with categories
         */
        public void setCategories(List<CategoryInfo> categories) {
            categoryInfoList.clear();
            categoryInfoList.addAll(categories);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return categoryInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; clicks are resolved by position through getItem.
            return 0;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Recycled rows keep their holder in the tag, so the title view is looked up only once
            // per row view.
            CategoryInfo categoryInfo = (CategoryInfo) getItem(position);
            LayoutViewHolder holder;

            if (row == null) {
                holder = new LayoutViewHolder();
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.category_row, parent, false);
                holder.tvTitle = row.findViewById(R.id.tvCategoryTitle);
                row.setTag(holder);
            } else {
                holder = (LayoutViewHolder) row.getTag();
            }

            holder.tvTitle.setText(categoryInfo.getCategoryName());
            // A check-mark drawable at the right end marks categories the picture already has; the
            // else branch clears it because a recycled row may still carry one.
            if (categoryInfo.isSelected()) {
                holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.chk_image_c), null);
            } else {
                holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            return row;
        }

        /**
         * Class that holds the view.
         */
        public class LayoutViewHolder {
            public boolean selected;
            public TextView tvTitle;
        }
    }
}
