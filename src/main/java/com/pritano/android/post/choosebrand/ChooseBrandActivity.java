package com.pritano.android.post.choosebrand;

import android.os.Bundle;

import com.pritano.android.R;
import com.pritano.android.base.CupActivity;

/**
 * Brand chooser for a new post. The layout holds a BrandTabFragment, whose hot and all-brand
 * tabs set this activity's result (RESULT_OK with "selected_brand_name" and "selected_brand_id")
 * and finish it when a brand is tapped. The fragment's back button finishes it with no result.
 */
public class ChooseBrandActivity extends CupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_brand);
		locateView();
		registerListener();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * The brand views belong to the fragment.
	 */
	@Override
	protected void locateView() {
	}

	@Override
	protected void registerListener() {
	}
}
