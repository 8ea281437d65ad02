/*
 * Shows one route point: a numbered title, an optional HTML description and at most one image. A
 * load needs both a connected DaoService binder and a route point id from the arguments. loadData
 * is called after the arguments are read, when the binder connects, and on start while no point is
 * shown, but it only queries once both are present. The query runs on an AsyncTask, and its result
 * reaches updateView on the main thread, which fills the texts and the image and swaps the
 * progress bar for the scroll view. A running task is cancelled on stop and before each new load,
 * so task holds at most one.
 */
package com.syrivan.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrivan.bo.Image;
import com.syrivan.bo.RoutePoint;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.List;

import ru.evsaria.syrivan.R;

public class RoutePointInfoFragment extends Fragment {

	/**
	 * Argument keys read in onActivityCreated. The three fields become -1 only when there is no
	 * arguments bundle at all; a bundle missing a key gives 0.
	 */
	public static final String ROUTE_POINT_ID_ARG = "ROUTE_POINT_ID_ARG";

	/**
	 * The index is zero-based and the count is the total; both are used only for the title text.
	 */
	public static final String ROUTE_POINT_INDEX_ARG = "ROUTE_POINT_INDEX_ARG";
	public static final String ROUTE_POINT_COUNT_ARG = "ROUTE_POINT_COUNT_ARG";

	/**
	 * Binding is asynchronous and the binder arrives after onActivityCreated, so the load is tried
	 * again once the binder is stored.
	 */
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

	private int routePointIndex;
	private int routePointCount;

	private int routePointId;

	private DaoService.DaoBinder daoBinder;

	private TextView descriptionTextView;
	private TextView titleTextView;
	private ImageView imageView;
	private ImageLoader imageLoader;

	private ScrollView scrollViewDetails;
	private ProgressBar progressBar;
	/**
	 * The single load in flight, or null; cancelTask clears it.
	 */
	private AsyncTask<Void, Void, Data> task;

	/**
	 * Stays null until a load finishes; onStart checks it to decide whether to load again.
	 */
	private RoutePoint point;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		routePointId = bundle != null ? bundle.getInt(ROUTE_POINT_ID_ARG) : -1;
		routePointIndex = bundle != null ? bundle.getInt(ROUTE_POINT_INDEX_ARG) : -1;
		routePointCount = bundle != null ? bundle.getInt(ROUTE_POINT_COUNT_ARG) : -1;

		// BIND_AUTO_CREATE starts the service if needed; the binding is released in onDestroy.
		Intent intent = new Intent(getActivity(), DaoService.class);
		getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);

		// The binder is usually not connected yet, so this call often only shows the progress bar
		// and onServiceConnected repeats it.
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The views are cached in fields here, before onActivityCreated runs, so loadData can
		// toggle them.
		View view = inflater.inflate(R.layout.route_point_info_fragment, null);

		descriptionTextView = (TextView) view.findViewById(R.id.description);
		titleTextView = (TextView) view.findViewById(R.id.title);
		titleTextView
				.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf"));

		imageView = (ImageView) view.findViewById(R.id.image);
		scrollViewDetails = (ScrollView) view.findViewById(R.id.details);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		imageLoader = new ImageLoader(getActivity(), false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the image loader and undoes the bind made in onActivityCreated.
		imageLoader.release();
		getActivity().unbindService(daoConnection);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A load cancelled at onStop starts again here.
		if (point == null) {
			loadData();
		}
	}

	@Override
	public void onStop() {
		// Cancelling before super.onStop keeps a late result out of updateView; point stays null
		// then, so onStart loads again.
		cancelTask();
		super.onStop();
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	public void loadData() {
		// The content stays hidden behind the progress bar until showContent runs, even when no
		// query can start yet.
		scrollViewDetails.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		if (daoBinder != null && routePointId != -1) {
			doLoadData();
		}
	}

	@SuppressLint("NewApi")
	private void doLoadData() {
		// Any earlier load is cancelled first, so only the newest result reaches updateView.
		cancelTask();

		task = new AsyncTask<Void, Void, Data>() {

			@Override
			protected Data doInBackground(Void... params) {
				Data data = new Data();

				data.point = daoBinder.findRoutePoint(routePointId);
				// Images are requested only when getPoi() is non-null; otherwise images stays null
				// and the image area is hidden.
				if (data.point.getPoi() != null) {
					data.images = daoBinder.findImagesForPoi(data.point
							.getPoi().getId(), 1);
				}

				return data;
			}

			protected void onPostExecute(Data result) {
				updateView(result);
			};
		};

		// From HONEYCOMB on, executeOnExecutor runs the task on the shared thread pool instead of
		// the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void updateView(Data data) {
		point = data.point;

		updateTexts();
		updateGallery(data);

		showContent();
	}

	private void updateTitle() {
		// For example, index 2, count 5 and title T give "3 из 5. T", because the index is
		// zero-based.
		titleTextView.setText((routePointIndex + 1) + " из " + routePointCount
				+ ". " + point.getTitle());
	}

	private void updateTexts() {
		if (point != null) {
			updateTitle();

			// A non-empty description is rendered through Utils.processHtml; an empty one is set
			// to GONE so it takes no space.
			if (Utils.hasText(point.getDescription())) {
				descriptionTextView.setVisibility(View.VISIBLE);
				Utils.processHtml(descriptionTextView, point.getDescription());
			} else {
				descriptionTextView.setVisibility(View.GONE);
			}
		}
	}

	private void showContent() {
		progressBar.setVisibility(View.GONE);
		scrollViewDetails.setVisibility(View.VISIBLE);
	}

	private void updateGallery(Data data) {
		// Only the first image is shown; a null or empty list counts as having no image.
		Image image = data.images != null && data.images.size() != 0 ? data.images
				.get(0) : null;
		if (image != null) {
			imageLoader.load(
					Utils.getImagePath(getActivity(), image.getFolderName())
							+ "/" + image.getSrcMd5(), imageView);
			((View) imageView.getParent()).setVisibility(View.VISIBLE);
		} else {
			imageView.setImageDrawable(null);
			((View) imageView.getParent()).setVisibility(View.GONE);
		}
	}

	public int getRoutePointId() {
		return routePointId;
	}

	/**
	 * Carries the background result to the main thread; images is null when the point has no
	 * getPoi().
	 */
	private class Data {

		RoutePoint point;
		List<Image> images;

	}

}
