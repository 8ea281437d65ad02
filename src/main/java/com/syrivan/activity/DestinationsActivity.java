/*
 * Hosts the destination list fragment, registers itself as its listener, and opens the destination
 * info screen for a chosen destination, passing its id and filter as extras. Lifecycle callbacks
 * start and stop a tracking session. A splash-dialog method shows its dialog only when more than
 * seven days have passed since the timestamp stored in preferences.
 */
package com.syrivan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.syrivan.misc.CrashlyticsTracker;
import com.syrivan.misc.Utils;

import ru.evsaria.syrivan.R;

public class DestinationsActivity extends BaseTabActivity implements DestinationListFragment.OnDestinationChangedListener {

	private static final String MEGAFON_SPLASH_PREF = "megafon_splash";

	private DestinationListFragment	destinationListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.destinations_activity);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// The fragment is declared in the layout, so it exists once setContentView returns.
		destinationListFragment = (DestinationListFragment) getSupportFragmentManager().findFragmentById(R.id.destinations_list_fragment);
		destinationListFragment.setOnDestinationChangedListener(this);

		CrashlyticsTracker.onStartSession();
	}

	@Override
	protected void onStart() {
		super.onStart();
		CrashlyticsTracker.onStartSession();
	}

	@Override
	protected void onStop() {
		super.onStop();
		CrashlyticsTracker.onStopSession();
	}

	@Override
	public void onChanged(int destinationId, boolean showAll) {
		Intent intent = new Intent(this, DestinationInfoActivity.class);
		intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
		intent.putExtra("SHOW_ALL_EXTRA", showAll);
		startActivity(intent);	
	}

	private void showMegafonSplashIfNeeded() {
		// The default of 0 makes the first call show the dialog, since now minus 0 exceeds seven
		// days.
		long last = Utils.getLongPref(this, MEGAFON_SPLASH_PREF, 0L);
		long now = System.currentTimeMillis();
		// 1000*60*60*24 = 86,400,000 fits in an int, and multiplying by 7L gives 604,800,000 ms as
		// a long.
		if (now - last > (1000*60*60*24*7L)) { // 7 days
			// The time is saved before the dialog shows, so the week restarts even if the dialog
			// is closed at once.
			Utils.setLongPref(this, MEGAFON_SPLASH_PREF, now);

			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

			View view = LayoutInflater.from(this).inflate(R.layout.megafon_splash, null);

			View megafonMore = view.findViewById(R.id.megafon_more);
			final View megafonClose = view.findViewById(R.id.megafon_close);

			megafonClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			megafonMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog is dismissed before the new activity starts.
					dialog.dismiss();
					Intent intent = new Intent(DestinationsActivity.this, MegafonActivity.class);
					startActivity(intent);
				}
			});

			dialog.setContentView(view);
			dialog.show();
		}
	}
}
