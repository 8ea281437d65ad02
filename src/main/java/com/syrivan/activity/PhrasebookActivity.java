/*
 * Hosts the phrasebook screens in one content container and moves between them as the user taps.
 * With a phrasebook id in the launching intent it starts on that phrasebook's category list;
 * without one it starts on the image list. Listeners on each list fragment set ids on the next
 * fragment and replace the content. Each step is pushed on the back stack, so the back key walks
 * back through the chain.
 */
package com.syrivan.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import ru.evsaria.syrivan.R;

public class PhrasebookActivity extends BaseTabActivity {
	public static final String PHRASEBOOK_ID_EXTRA = "PHRASEBOOK_ID_EXTRA";
	
	/**
	 * All five fragments are created once in onCreate and reused, so each new selection
	 * reconfigures the same instance.
	 */
	private PhasebookCategoryListFragment categoryListFragment;
	private PhasebookItemListFragment itemListFragment;
	private PhasebookItemFragment itemFragment;
	private PhasebookImageListFragment imageListFragment;
	private PhasebookImageFragment imageFragment;
	
	private PhasebookCategoryListFragment.OnCategoryChangedListener categoryChangedListener = new PhasebookCategoryListFragment.OnCategoryChangedListener() {
		
		@Override
		public void onChanged(int phrasebookId, int categoryId) {
			// The ids are set before the replace, so the fragment already has them when its
			// onStart loads.
			itemListFragment.setPhrasebookId(phrasebookId);
			itemListFragment.setCategoryId(categoryId);
			replace(itemListFragment);
		}
	};
	
	private PhasebookItemListFragment.OnItemChangedListener itemChangedListener = new PhasebookItemListFragment.OnItemChangedListener() {
		
		@Override
		public void onChanged(int phrasebookItemId) {
			itemFragment.setPhrasebookItemId(phrasebookItemId);
			replace(itemFragment);
		}
	};
	
	private PhasebookImageListFragment.OnImageChangedListener imageChangedListener = new PhasebookImageListFragment.OnImageChangedListener() {
		
		@Override
		public void onChanged(String item) {
			// Here the fragment is shown first and given its item afterwards; replace only
			// schedules the transaction, so loadData may run before the fragment is attached.
			replace(imageFragment);
			imageFragment.loadData(item);	
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phrasebook_activity);
		
		categoryListFragment = new PhasebookCategoryListFragment();
		itemListFragment = new PhasebookItemListFragment();
		itemFragment = new PhasebookItemFragment();
		imageListFragment = new PhasebookImageListFragment();
		imageFragment = new PhasebookImageFragment();
		
		// -1 marks a missing extra, which selects the image list as the first screen.
		int phrasebookId = getIntent().getIntExtra(PHRASEBOOK_ID_EXTRA, -1);
		if (phrasebookId != -1) {
			categoryListFragment.setPhrasebookId(phrasebookId);
			add(categoryListFragment);
		} else {
			add(imageListFragment);
		}
		
		categoryListFragment.setOnChangedListener(categoryChangedListener);
		itemListFragment.setOnChangedListener(itemChangedListener);
		imageListFragment.setOnChangedListener(imageChangedListener);
	}
	
	/**
	 * Slides the new fragment in and adds the transaction to the back stack, so back restores the
	 * previous screen.
	 */
	private void replace(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		ft.replace(R.id.content, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Puts the first screen in without a back-stack entry, so it stays as the root that back
	 * cannot pop.
	 */
	private void add(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content, fragment);
		ft.commit();
	}

	@Override
	protected int getSelectedTabIndex() {
		return 3;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is handed to onBackPressed, which pops the fragment back stack before it would
		// finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
