/*
 * Shows a library of model-release documents with a keyword filter, a count header and an add
 * button. The list is a ModelReleaseListFragment placed into a wrapper view. Every edit of the
 * keyword field pushes the full text to that fragment, and setMRListCount, which is public,
 * updates the header text. The add button opens NewPersonActivity with a slide animation.
 */
package com.quarolin.lite.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.quarolin.lite.R;
import com.quarolin.lite.fragments.ModelReleaseListFragment;

public class ModelReleaseLibraryActivity extends BaseActivity implements OnClickListener {
	
	private TextView mrCountTv;
	private EditText keywordsEt;
	private ModelReleaseListFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mr_library);
		fixInsets();
		setupViewItems();
		enableNoConnectivityNotif();
	}
	
	private void setupViewItems(){
		findViewById(R.id.mr_library_add).setOnClickListener(this);
		
		mrCountTv = (TextView) findViewById(R.id.model_release_count_tv);
		keywordsEt = (EditText) findViewById(R.id.keywords_et);
		keywordsEt.addTextChangedListener(new KeywordsTextChangedListener());
		
		fragment = new ModelReleaseListFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.mr_library_list_wrapper, fragment);
		transaction.commit();
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles every click first; only the add button gets extra handling here.
		super.onClick(v);
		if (v.getId() == R.id.mr_library_add) {
			startActivity(new Intent(this, NewPersonActivity.class));
			overridePendingTransition(R.anim.in_left, R.anim.out_right);
		}

	}
	
	/**
	 * The header wrapper is made visible only on the first load. Count 0 and 1 use dedicated
	 * strings; any other value, for example 3, is formatted into the plural string.
	 */
	public void setMRListCount(int count, boolean isFirstLoad){
		if (isFirstLoad) {
			((LinearLayout) findViewById(R.id.mr_library_header_wrapper)).setVisibility(View.VISIBLE);
		}
		
		if (count == 0) {
			mrCountTv.setText(R.string.no_model_release_documents);
		} else if (count == 1) {
			mrCountTv.setText(R.string.one_model_release_document);
		} else {
			mrCountTv.setText(String.format(getString(R.string.model_release_documents), count));
		}
		
	}
	
	class KeywordsTextChangedListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Sends the whole current text after each change, including an empty string when the
			// field is cleared.
			fragment.setKeywords(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
	}
	
}
