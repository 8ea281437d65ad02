/*
 * Pages through the events of one destination, one page per event id, opening at the event named
 * in the intent. The DAO service is bound in onCreate and unbound in onDestroy. Once it connects,
 * a background task fetches the event id list and the destination, then hands the list to the
 * pager adapter along with the index of the requested event. If the list is already loaded and
 * holds that event, updateFromIntent only moves the pager. Each page is an EventInfoFragment built
 * from its event id, and sendStat is called on the page the pager reports as primary.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syrivan.bo.Destination;
import com.syrivan.service.DaoService;

import java.util.List;

import ru.evsaria.syrivan.R;

public class EventInfoActivity extends BaseTabActivity {

	public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";

	public static final String EVENT_ID_EXTRA = "EVENT_ID_EXTRA";

	private ProgressBar progressBar;

	private ViewPager pager;

	/**
	 * -1 when the intent has no destination id extra.
	 */
	private int destinationId;

	private int eventId;

	private DaoService.DaoBinder daoBinder;

	private AsyncTask<Void, Void, Data> task;

	/**
	 * Null until the first load completes. The adapter shows zero pages and onStart reloads while
	 * it is null.
	 */
	private List<Integer> events;

	private Destination destination;

	private EventInfoFragmentAdapter adapter;

	/**
	 * Carries both query results out of a single background call.
	 */
	private class Data {
		List<Integer> events;
		Destination destination;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_info_activity);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new EventInfoFragmentAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		Intent intent = new Intent(this, DaoService.class);
		bindService(intent, daoConnection, BIND_AUTO_CREATE);

		// events is still null here, so this calls loadData, which does nothing until the service
		// connects and onServiceConnected loads.
		updateFromIntent();
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bind of onCreate is released whether or not the service is connected.
		unbindService(daoConnection);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A load that onStop cancelled before its result arrived starts again.
		if (events == null) {
			loadData();
		}
	}

	@Override
	public void onStop() {
		// A load cancelled here never reaches updateView; onStart starts it again.
		cancelTask();
		super.onStop();
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	private void updateFromIntent() {
		destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
		eventId = getIntent().getIntExtra(EVENT_ID_EXTRA, -1);
		if ((events != null) && (events.contains(eventId))) {
			updatePosition();
		} else {
			loadData();
		}
	}

	private void loadData() {
		// The progress bar is shown only when a load actually starts.
		if (daoBinder != null) {
			progressBar.setVisibility(View.VISIBLE);
			cancelTask();
			task = new AsyncTask<Void, Void, Data>() {

				@Override
				protected Data doInBackground(Void... params) {
					Data data = new Data();
					// Both queries run one after the other on the worker thread.
					data.events = daoBinder.findEventsForDestinationForInfo(destinationId);
					data.destination = daoBinder.findDestination(destinationId);
					return data;
				}

				@Override
				protected void onPostExecute(Data result) {
					updateView(result);
					progressBar.setVisibility(View.GONE);
				}


			}.execute();
		}
	}

	private void updateView(Data data) {
		destination = data.destination;
		events = data.events;
		// indexOf gives -1 when eventId is not in the list, for example when the extra was missing
		// and eventId is -1.
		adapter.notifyDataSetChanged(pager, events.indexOf(eventId));
	}

	private void updatePosition() {
		pager.setCurrentItem(events.indexOf(eventId));
	}

	private ServiceConnection daoConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			daoBinder = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = (DaoService.DaoBinder) service;
			loadData();
		}

	};

	public class EventInfoFragmentAdapter extends SyrivanFragmentPagerAdapter {

		private EventInfoFragment current;

		public EventInfoFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return events == null ? 0 : events.size();
		}

		@Override
		public Fragment getItem(int position) {
			EventInfoFragment eventInfoFragment = new EventInfoFragment();
			Bundle bundle = new Bundle();
			// Each page receives only its event id, under the key "EVENT_ID_ARG".
			bundle.putInt("EVENT_ID_ARG", events.get(position));
			eventInfoFragment.setArguments(bundle);
			return eventInfoFragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Each page object is cast to EventInfoFragment, since getItem creates only that type,
			// and sendStat runs each time the pager reports a primary page.
			current = (EventInfoFragment) object;
			if (current != null) {
				current.sendStat();
			}
		}
	}
}
