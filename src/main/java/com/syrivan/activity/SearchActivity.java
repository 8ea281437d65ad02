/*
 * Sets the search layout only; the SearchFragment declared in it does the searching and is kept in
 * searchFragment.
 */
package com.syrivan.activity;

import android.os.Bundle;

import ru.evsaria.syrivan.R;

public class SearchActivity extends BaseTabActivity {

	private SearchFragment searchFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_activity);

		searchFragment = (SearchFragment) getSupportFragmentManager()
				.findFragmentById(R.id.search_fragment);
	}

}
