/*
 * Shows the model-release layout and applies insets, with no further logic of its own.
 */
package com.quarolin.lite.activity;

import android.os.Bundle;

import com.quarolin.lite.R;

public class ModelReleaseActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_model_release);
		fixInsets();
	}
	
}
