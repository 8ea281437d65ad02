/*
 * Shows the points of interest for a destination taken from the launching intent, and opens a
 * detail activity for the point the user picks. The list fragment comes from the layout; each
 * intent, whether seen in onCreate or onNewIntent, resets the fragment's destination id and
 * reloads it.
 */
package com.syrivan.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import ru.evsaria.syrivan.R;

public class PoiActivity extends BaseTabActivity implements PoiListFragment.OnPoiChangedListener {
	public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
	private int destinationId;
	private PoiListFragment poiListFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_activity);
		poiListFragment = (PoiListFragment)getSupportFragmentManager().findFragmentById(R.id.poi_list_fragment);
		poiListFragment.setOnPoiChangedListener(this);
		updateFromIntent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that updateFromIntent reads the new intent through getIntent, not the one that
		// created the activity.
		setIntent(intent);
		updateFromIntent();
	}

	private void updateFromIntent() {
		// -1 when the extra is absent; it is passed to the fragment unchanged.
		destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
		poiListFragment.setDestinationId(destinationId);
		poiListFragment.loadData();
	}

	@Override
	public void onChanged(int poiId, int destinationId, boolean editorsChoice, Location location) {
		// Passes the picked point's id, destination, editors-choice flag and location on to
		// PoiInfoActivity as extras.
		Intent intent = new Intent(this, PoiInfoActivity.class);
		intent.putExtra("POI_ID_EXTRA", poiId);
		intent.putExtra("DESTINATION_ID_EXTRA", poiId);
		intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
		intent.putExtra("EDITORS_CHOICE_EXTRA", editorsChoice);
		intent.putExtra("LOCATION_EXTRA", location);
		startActivity(intent);
	}
}
