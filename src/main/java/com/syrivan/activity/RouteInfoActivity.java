/*
 * Shows every route of one destination as a swipeable page, one RouteInfoFragment per route id,
 * and turns taps inside those pages into launches of map and point-info screens. The destination
 * id and the route to focus come from intent extras. A bound DaoService supplies the route id list
 * and the Destination on a background AsyncTask, and updateView stores them in the fields the
 * pager adapter reads. Loading can only start once the service connection has delivered its
 * binder, so the first load is normally triggered from onServiceConnected rather than from
 * onCreate.
 */
package com.syrivan.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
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
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.List;

import ru.evsaria.syrivan.R;

public class RouteInfoActivity extends BaseTabActivity {
	public static final String ROUTE_ID_EXTRA = "ROUTE_ID_EXTRA"; 
	public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA"; 
	/**
	 * Route ids in page order; null until the first load completes, which getCount turns into zero
	 * pages and onStart reads as a load still to do.
	 */
	private List<Integer> routes;
	/**
	 * Also null until loaded; the adapter's tap callbacks do nothing while it is null.
	 */
	private Destination destination;
	private AsyncTask<Void, Void, Data> task;
	
	private ViewPager pager;
	private ProgressBar progressBar;
	private RouteInfoFragmentAdapter adapter;
	
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; loadData does nothing
	 * while it is null.
	 */
	private DaoService.DaoBinder daoBinder;
	
	/**
	 * Both default to -1 when the intent lacks the extra; routeId picks the page shown after
	 * loading.
	 */
	private int destinationId;
	private int routeId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.route_info_activity);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new RouteInfoFragmentAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		
		// The connection is delivered later through daoConnection, so daoBinder is still null when
		// updateFromIntent runs below and its loadData call does nothing; onServiceConnected
		// starts the load instead.
		final Intent intent = new Intent(this, DaoService.class);  
		bindService(intent, daoConnection, Activity.BIND_AUTO_CREATE);
		
		
		updateFromIntent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unbindService(daoConnection);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A load cancelled at onStop starts again here.
		if (routes == null) {
			loadData();
		}
	}

	@Override
	public void onStop() {
		// A cancelled AsyncTask skips onPostExecute, so routes keeps its previous value, null if
		// nothing had loaded yet.
		cancelTask();
		super.onStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replacing the stored intent lets updateFromIntent read the new extras through
		// getIntent().
		setIntent(intent);
		
		updateFromIntent();
	}



	private void updateFromIntent() {
		destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
		routeId = getIntent().getIntExtra(ROUTE_ID_EXTRA, -1);

		// If the requested route is already among the loaded pages only the pager moves; any other
		// route, or no data yet, forces a reload. Example: with routes [5, 9, 12], routeId 12
		// moves to page 2, while routeId 7 reloads.
		if (routes != null && routes.contains(routeId)) {
			updatePosition();
			adapter.notifyDataSetChanged();
		}
			
		else {
			loadData();
		}
		
		adapter.notifyDataSetChanged();
	}



	/**
	 * Clearing the field after cancel(true) lets the next loadData start a fresh task.
	 */
	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
	

	
	private void loadData() {
		if (daoBinder != null) {
			progressBar.setVisibility(View.VISIBLE);
			// Any running task is cancelled first so only the newest result reaches updateView.
			cancelTask();
			task = new AsyncTask<Void, Void, Data>() {
				@Override
				protected Data doInBackground(Void... params) {
					final Data data = new Data();
					// Both queries run off the main thread and use destinationId as it stands when
					// the task runs.
					data.routes = daoBinder.findRoutesForDestinationForInfo(destinationId);
					data.destination = daoBinder.findDestination(destinationId);
					return data;
				}

				@Override
				protected void onPostExecute(Data result) {
					updateView(result);
					progressBar.setVisibility(View.GONE);
				}
			};
			
			task.execute();
		}
	}

	/**
	 * Runs on the main thread once the background query returns; routeId's index, -1 when the
	 * route is not in the list, goes to the adapter together with the pager.
	 */
	private void updateView(Data data) {
		destination = data.destination;
		routes = data.routes;
		adapter.notifyDataSetChanged(pager, routes.indexOf(routeId));
	}
	
	private void updatePosition() {
		// The caller must make sure routes contains routeId, as updateFromIntent does, or indexOf
		// yields -1.
		pager.setCurrentItem(routes.indexOf(routeId));
	}
	
	private class Data {
		Destination destination;
		List<Integer> routes;
	}

	

	/**
	 * Ties loading to the service lifetime: a new binder triggers a load, and a lost one turns
	 * loadData into a no-op until reconnection.
	 */
	private ServiceConnection daoConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			daoBinder = null;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			daoBinder = (DaoService.DaoBinder) service;
			loadData();
		}
	};

	
	/**
	 * Page source for the pager, built on the activity's routes and destination, and the listener
	 * each page fragment reports taps to.
	 */
	public class RouteInfoFragmentAdapter extends SyrivanFragmentPagerAdapter implements RouteInfoFragment.OnRoutePointChangedListener {
		private RouteInfoFragment current;
		
		public RouteInfoFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return routes == null ? 0 : routes.size();
		}

		@Override
		public Fragment getItem(int position) {
			final RouteInfoFragment fragment = new RouteInfoFragment();
			
			final Bundle args = new Bundle();
			// The fragment learns its route only from this argument, which getItemPosition reads
			// back later.
			args.putInt(RouteInfoFragment.ROUTE_ID_EXTRA, routes.get(position));
			fragment.setArguments(args);
			fragment.setOnRoutePointChangedListener(this);
			
			return fragment;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Maps an existing page to its route's index in the current list, and returns
			// POSITION_NONE for a route no longer listed so the pager drops that page. Example: a
			// page for route 9 sits at 1 in [5, 9, 12] and gets POSITION_NONE after a reload to
			// [5, 12].
			final RouteInfoFragment fragment = (RouteInfoFragment) object;
			final Bundle args = fragment.getArguments();
			if (args != null) {
				int routeId = args.getInt(RouteInfoFragment.ROUTE_ID_EXTRA);
				int index = routes.indexOf(routeId);
				return index == -1 ? POSITION_NONE : index;
			}
			return POSITION_UNCHANGED;
		}
		
		@Override
		public long getItemId(int position) {
			// Keyed by route id rather than position, so a route keeps the same id across reloads.
			return routes.get(position);
		}
		
		@Override
		public void onChanged(final int routeId, final int routePointId) {
			if (destination != null) {
				// A loaded map opens the offline map screen with the map URL; otherwise
				// RouteMapActivity is started only from the listener passed to
				// Utils.confirmForIntenet.
				if (destination.isMapLoaded()) {
					final Intent intent = new Intent(RouteInfoActivity.this, RouteOfflineMapActivity.class);
					intent.putExtra("ROUTE_ID_EXTRA", routeId);
					intent.putExtra("ROUTE_POINT_ID_EXTRA", routePointId);
					intent.putExtra("MAP_URL_EXTRA", destination.getMapUrl());
					intent.putExtra("DESTINATION_ID_EXTRA", destination.getId());
			        startActivity(intent);
				}
				else {
				
				
					Utils.confirmForIntenet(RouteInfoActivity.this, new DialogInterface.OnClickListener() {
			
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							final Intent intent = new Intent(RouteInfoActivity.this, RouteMapActivity.class);
							intent.putExtra("ROUTE_ID_EXTRA", routeId);
							intent.putExtra("ROUTE_POINT_ID_EXTRA", routePointId);
					        intent.putExtra("DESTINATION_ID_EXTRA", destination.getId());
					        startActivity(intent);
						}
					});
				}
			}
			
		}
		
		@Override
		public void onInfo(final int routeId, final int routePointId) {
			if (destination != null) {
				final Intent intent = new Intent(getApplicationContext(), RoutePointInfoActivity.class);
				intent.putExtra("ROUTE_ID_EXTRA", routeId);
				intent.putExtra("ROUTE_POINT_ID_EXTRA", routePointId);
				// The map URL is added only when the map is loaded.
				if (destination.isMapLoaded()) {
					intent.putExtra("MAP_URL_EXTRA", destination.getMapUrl());
				}
				intent.putExtra("DESTINATION_ID_EXTRA", destination.getId());
				startActivity(intent);
			}
			
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			current = (RouteInfoFragment) object;
		}
	}

}
