/*
 * Shows the routes of one destination as a list rows with a thumbnail, a title and a point count,
 * above a horizontal flag image of that destination. onCreate binds DaoService. loading starts
 * only when both the binder has arrived and a destination id has been set, whichever comes last.
 * An AsyncTask runs the three DAO queries, and its onPostExecute passes the result to updateView,
 * which replaces routes, counts and destination and refreshes the adapter. A tap on a row reports
 * the destination id and route id to the registered OnRouteChangedListener. onStop cancels a
 * pending load.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrivan.bo.Destination;
import com.syrivan.bo.Image;
import com.syrivan.bo.Route;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

public class RouteListFragment extends ListFragment {

	/**
	 * Set by daoConnection while the service is bound. It is null before the first connection and
	 * after a disconnect, and loadData does nothing while it is null.
	 */
	private DaoService.DaoBinder daoBinder;
	/**
	 * -1 means no destination yet; loadData does nothing until setDestinationId gives another
	 * value.
	 */
	private int destinationId = -1;
	/**
	 * Starts empty so the adapter shows no rows before the first load; updateView replaces the
	 * whole list rather than changing it.
	 */
	private List<Route> routes = Collections.emptyList();
	private OnRouteChangedListener onRouteChangedListener;
	private Destination destination;
	/**
	 * Keyed by route id; a route without points has no entry, and getView counts it as 0.
	 */
	private SparseArray<Integer> counts;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private ImageView imageViewFlag;
	/**
	 * The load in flight, kept so a newer load or onStop can cancel it; null when none is pending.
	 */
	private AsyncTask<Void, Void, Data> task;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.route_list_fragment, null);
		// The adapter reads the routes field directly, so it can be set before any data exists.
		setListAdapter(new RouteListAdapter());
		imageViewFlag = (ImageView) rootView.findViewById(R.id.flag_image_h);

		TextView textViewTitle = (TextView) rootView.findViewById(R.id.title);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"philosopher.otf");
		textViewTitle.setTypeface(tf);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(getActivity());
		imageLoader = new ImageLoader(getActivity(), true);
		Intent intent = new Intent(getActivity(), DaoService.class);
		// Binding completes asynchronously, so the first load starts from onServiceConnected
		// rather than here.
		getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		imageLoader.release();
		// Releases the binding made in onCreate.
		getActivity().unbindService(daoConnection);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				doChanged(position);
			}
		});
		// A load cancelled at onStop starts again here.
		if (destination == null) {
			loadData();
		}
	}

	@Override
	public void onStop() {
		cancelTask();
		super.onStop();
	}

	/**
	 * A cancelled AsyncTask never runs onPostExecute, so a stopped load cannot reach updateView.
	 */
	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	private void doLoadData() {
		// Stays visible until onPostExecute hides it; a cancelled load leaves it showing.
		progressBar.setVisibility(View.VISIBLE);
		// Cancels any earlier load so its older result cannot overwrite this one.
		cancelTask();
		task = new AsyncTask<Void, Void, RouteListFragment.Data>() {
			@Override
			protected Data doInBackground(Void... params) {
				Data data = new Data();
				// Runs off the UI thread and reads destinationId when it runs, not when the task
				// was created.
				data.destination = daoBinder.findDestination(destinationId);
				data.routes = daoBinder
						.findRoutesForDestination(destinationId);
				data.counts = daoBinder
						.findRoutePointsCountForDestination(destinationId);
				return data;
			}

			@Override
			protected void onPostExecute(Data result) {
				progressBar.setVisibility(View.GONE);
				updateView(result);
			}
		}.execute();
	}

	private void updateView(Data data) {
		// Runs on the UI thread, so routes and counts change together before notifyDataSetChanged
		// redraws the rows.
		this.routes = data.routes;
		this.destination = data.destination;
		counts = data.counts;
		// The flag is read from the image folder of the destination's root, with
		// "/flag_horizontal" appended.
		imageLoader
				.load(Utils.getImagePath(getActivity(), destination.getRoot()
						.getFolderName()) + "/flag_horizontal",
						imageViewFlag);
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private class RouteListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return routes.size();
		}

		@Override
		public Object getItem(int position) {
			return routes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position. doChanged likewise finds the route by position, not by
			// route id.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Route route = (Route) getItem(position);
			// Only a new row is inflated and given a ViewHolder; a recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.route_item, null);

				ViewHolder holder = new ViewHolder();
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.title);
				holder.subTitleTextView = (TextView) convertView
						.findViewById(R.id.sub_title);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.image);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.titleTextView.setText(route.getTitle());
			holder.subTitleTextView.setText(Utils
					.formatRoutePointCount(counts.get(route.getId(), 0).intValue()));

			Image image = route.getThumb();
			if (image != null) {
				String path = Utils.getImagePath(getActivity(),
						image.getFolderName())
						+ "/"
						+ image.getSrcMd5();
				holder.imageView.setTag(path);
				imageLoader.load(path, holder.imageView);
			} else {
				// A recycled row must get its image reset here, or it would keep the previous
				// route's thumbnail.
				holder.imageView.setImageResource(R.drawable.icon_default);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView titleTextView;
			TextView subTitleTextView;
			ImageView imageView;
		}
	}

	private class Data {
		Destination destination;
		SparseArray<Integer> counts;
		List<Route> routes;
	}

	/**
	 * Called from onServiceConnected and from setDestinationId; whichever of the two happens last
	 * triggers the load. onStart calls it again while no result has arrived.
	 */
	public void loadData() {
		if (daoBinder != null && destinationId != -1) {
			doLoadData();
		}
	}

	private void doChanged(int position) {
		// Ignores taps when no listener is set or the position lies outside the current routes.
		if (onRouteChangedListener != null && position < routes.size()) {
			Route route = routes.get(position);
			onRouteChangedListener.onChanged(destinationId, route.getId());
		}
	}

	private ServiceConnection daoConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			daoBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = (DaoService.DaoBinder) service;
			loadData();
		}
	};

	public int getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(int destinationId) {
		// Setting the same id again does not reload; setting 5 twice starts one load.
		boolean reload = this.destinationId != destinationId;
		this.destinationId = destinationId;
		if (reload) {
			loadData();
		}
	}

	public OnRouteChangedListener getOnRouteChangedListener() {
		return onRouteChangedListener;
	}

	public void setOnRouteChangedListener(
			OnRouteChangedListener onRouteChangedListener) {
		this.onRouteChangedListener = onRouteChangedListener;
	}

	public interface OnRouteChangedListener {
		void onChanged(int destinationId, int routeId);
	}

	/**
	 * Null until the first load has finished.
	 */
	public Destination getDestination() {
		return destination;
	}
}
