/*
 * Lets the user pick model releases from a list fragment and hands the checked ones back to the
 * caller. Any preselected releases arrive as an intent extra and are forwarded unchanged as the
 * fragment's arguments. Edits to the keyword field are pushed straight into the fragment as a
 * filter. OK returns the fragment's checked models as the result, and Cancel returns
 * RESULT_CANCELED. The activity is registered on the event bus only between onResume and onPause.
 */
package com.quarolin.lite.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.quarolin.lite.R;
import com.quarolin.lite.fragments.ModelReleaseListFragment;
import com.quarolin.lite.modelrelease.models.ModelRelease;

import java.util.ArrayList;

/**
 * This activity is responsible for selecting the wanted Model Releases
 */
public class SelectModelReleaseActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SelectModelReleaseActivity.class.getName();
    /**
     * One key serves for the incoming extra, the fragment arguments and the result extra, which is
     * written with the equal literal "models".
     */
    public static final String EXTRA_MODELS = "models";
    private ArrayList<ModelRelease> mModels;

    /**
     * Assigned in onCreate and read later by the keyword watcher and the OK handler.
     */
    private ModelReleaseListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_release);
        fixInsets();

        findViewById(R.id.tvCancelAddPerson).setOnClickListener(this);
        findViewById(R.id.tvOkAddPerson).setOnClickListener(this);
        findViewById(R.id.tvAddPerson).setOnClickListener(this);

        EditText keywords = findViewById(R.id.mr_keywords);
        keywords.addTextChangedListener(new KeywordsTextChangedListener());

        // A new fragment is built on every onCreate, so the list is rebuilt from the intent extras
        // each time, including after recreation.
        fragment = new ModelReleaseListFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Without the extra the fragment gets no arguments at all, not an empty list.
        if(getIntent().hasExtra(EXTRA_MODELS)) {
            mModels = getIntent().getParcelableArrayListExtra(EXTRA_MODELS);
            Bundle b = new Bundle();
            b.putParcelableArrayList(EXTRA_MODELS, mModels);
            fragment.setArguments(b);
        }
        // replace removes any fragment already in the wrapper, such as one the manager restored,
        // so only this new one stays.
        transaction.replace(R.id.mr_list_wrapper, fragment);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBus().register(this);
    }

    @Override
    protected void onPause() {
        // Unregistering in onPause, paired with registering in onResume, keeps bus delivery to the
        // visible period.
        getBus().unregister(this);
        super.onPause();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancelAddPerson:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.tvOkAddPerson:
                // Copies the checked models into an ArrayList, the type
                // putParcelableArrayListExtra needs.
                ArrayList<ModelRelease> release = new ArrayList<>();
                release.addAll(fragment.getCheckedModels());

                Intent i = new Intent();
                i.putParcelableArrayListExtra("models", release);
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.tvAddPerson:
                startActivity(new Intent(SelectModelReleaseActivity.this, NewPersonActivity.class));
                overridePendingTransition(R.anim.in_left, R.anim.out_right);
                break;
            // Ids not handled here fall through to BaseActivity's click handling.
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are required by TextWatcher.
     */
    class KeywordsTextChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
          // Sends the whole current text on each edit, so clearing the field sends "" and the
          // fragment filters on the full string, not the change.
          fragment.setKeywords(s.toString());
        }
    }
}
