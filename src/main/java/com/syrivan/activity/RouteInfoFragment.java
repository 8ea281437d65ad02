/*
 * Shows one route as a list: a header row with the route's image and description, then one
 * numbered row per route point with its distance and point-of-interest image. The route id comes
 * from the fragment arguments. The fragment binds DaoService itself and, once the binder arrives,
 * loads the Route and its points on a background AsyncTask, after which updateViews fills the
 * title, flag and list. Taps on a point row, and on a row's info view, go with the route id and
 * point id to the OnRoutePointChangedListener set by the host. Data is cleared before each load so
 * the list empties while loading.
 */
package com.syrivan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrivan.bo.Image;
import com.syrivan.bo.Route;
import com.syrivan.bo.RoutePoint;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.List;

import ru.evsaria.syrivan.R;

public class RouteInfoFragment extends ListFragment {
	public static final String ROUTE_ID_EXTRA = "ROUTE_ID_EXTRA"; 
	/**
	 * Both null before loading and after clearData; the list adapter sizes itself from them.
	 */
	private Route route;
	private List<RoutePoint> points;

	
	private AsyncTask<Void, Void, Data> task;
	private LayoutInflater inflater;
	private OnRoutePointChangedListener onRoutePointChangedListener;
	
	private ProgressBar progressBar;
	private ImageView imageViewFlag;
	private TextView titleTextView;
	private ImageLoader imageLoader;
	
	private DaoService.DaoBinder daoBinder;
	
	/**
	 * Defaults to -1 when the fragment has no arguments.
	 */
	private int routeId;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.route_info_fragment, null);
		// The adapter must exist before loadData or clearData run, since both cast getListAdapter
		// to BaseAdapter.
		setListAdapter(new RoutePointsListAdapter());
		

		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		imageViewFlag = (ImageView) view.findViewById(R.id.flag_image_h);
		titleTextView = (TextView) view.findViewById(R.id.title);
		titleTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf"));

		
		return view;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle args = getArguments();
		routeId = args != null ? args.getInt(ROUTE_ID_EXTRA) : -1;

		// getView depends on inflater and imageLoader, and rows are only drawn once data exists,
		// which needs the binder bound below.
		inflater = LayoutInflater.from(getActivity());
		imageLoader = new ImageLoader(getActivity(), true);

		final Intent intent = new Intent(getActivity(), DaoService.class);  
		getActivity().bindService(intent, daoConnection, Activity.BIND_AUTO_CREATE);
		
		// Empties the list; the query itself waits until daoBinder is set, normally in
		// onServiceConnected.
		loadData();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		imageLoader.release();

		
		getActivity().unbindService(daoConnection);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Set in onStart because getListView needs the view created in onCreateView.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				doChanged(position);
			}
		});
		// A load cancelled at onStop starts again here.
		if (route == null) {
			loadData();
		}
	}

	@Override
	public void onStop() {
		cancelTask();
		super.onStop();
	}
	
	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
	

	
	/**
	 * NewApi is suppressed because executeOnExecutor is only called behind the Honeycomb version
	 * check below.
	 */
	@SuppressLint("NewApi")
	private void doLoadData() {
		progressBar.setVisibility(View.VISIBLE);
		cancelTask();

		task = new AsyncTask<Void, Void, Data>() {
			@Override
			protected Data doInBackground(Void... params) {
				final Data data = new Data();
				data.points = daoBinder.findRoutePoints(routeId);
				data.route = daoBinder.findRoute(routeId);
				
				return data;
			}

			@Override
			protected void onPostExecute(Data result) {
				updateViews(result);
			}
		};
		
		// From Honeycomb on, execute runs tasks one after another on a shared serial executor; the
		// thread pool lets several page fragments load at the same time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			task.execute();
		}
		
	}

	private void updateViews(Data data) {
		// data.route must be non-null here, since its title and destination are dereferenced
		// below.
		progressBar.setVisibility(View.GONE);
		points = data.points;
		route = data.route;
		
		titleTextView.setText(route.getTitle());
		
		// The flag image lives in the image folder of the destination's root, under the fixed name
		// flag_horizontal.
		imageLoader.load(Utils.getImagePath(getActivity(), route.getDestination().getRoot().getFolderName()) + "/flag_horizontal", 
				imageViewFlag);

		
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Can be called before the service is bound: the list is emptied either way, and the query
	 * starts only when a binder is present.
	 */
	public void loadData() {
		clearData();
		
		if (daoBinder != null) {
			doLoadData();
		}
	}
	
	private void clearData() {
		route = null;
		points = null;

		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}
	
	private void doChanged(final int position) {
		// Row 0 is the route header, not a point, so row n maps to point n-1. Example: tapping row
		// 3 reports points.get(2); the bound check skips positions past the end of points.
		if (position != 0 && onRoutePointChangedListener != null) {
			if (position - 1 < points.size()) {
				onRoutePointChangedListener.onChanged(routeId, points.get(position - 1).getId());
			}
			
		}
	}

	private class RoutePointsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One header row plus one per point, the header alone when only the route is known,
			// nothing before loading. Example: 4 points give 5 rows.
			return points != null ? points.size() + 1 :
				route != null ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			// Row 0 returns the Route; every other row returns the point one before its index.
			return position > 0 ?
				points.get(position - 1) : route;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			switch (position) {
			case 0:
				// The header keeps its views in adapter fields instead of a tag because there is
				// only one such row; a recycled header view already matches the fields from its
				// first inflate.
				if (view == null) {
					view = inflater.inflate(R.layout.route_point_item2, null);

					imageImageView = (ImageView) view.findViewById(R.id.image);
					descriptionTextView = (TextView) view.findViewById(R.id.description);
				}

				// The full image is preferred and the thumbnail is the fallback; with neither, the
				// default icon is shown.
				Image image;
				if (route.getImage() != null) {
					image = route.getImage();
				}
				else {
					image = route.getThumb();
				}
				
				if (image != null) {
					// The file is named by getSrcMd5() inside the folder Utils.getImagePath gives
					// for the image's folder name.
					String imageFile = Utils.getImagePath(getActivity(),  image.getFolderName()) + "/" + image.getSrcMd5();
					imageImageView.setTag(imageFile);
					imageLoader.load(imageFile, imageImageView);
				}
				else {
					imageImageView.setImageResource(R.drawable.icon_default);
				}		
				
				Utils.processHtml(descriptionTextView, route.getDescription());
				break;
				
			default:
				final RoutePoint point = (RoutePoint) getItem(position);
				final ViewHolder viewHolder;
				if (view == null) {
					view = inflater.inflate(R.layout.route_point_item, null);
					
					viewHolder = new ViewHolder();
					viewHolder.titleTextView = (TextView) view.findViewById(R.id.title);
					viewHolder.subTitleTextView = (TextView) view.findViewById(R.id.sub_title);
					viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
					viewHolder.infoView = view.findViewById(R.id.info);
					// The info view's tag is the holder, so its click listener, made once per
					// inflated row, reads the pointId the holder carries at click time.
					viewHolder.infoView.setTag(viewHolder);
					view.setTag(viewHolder);
					
					viewHolder.infoView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							if (onRoutePointChangedListener != null) {
								ViewHolder viewHolder = (ViewHolder) view.getTag();

								onRoutePointChangedListener.onInfo(routeId, viewHolder.pointId);
							}
						}
					});
				}
				else {
					viewHolder = (ViewHolder) view.getTag();
				}
				
				// Updated on every bind so a recycled row reports the point it now shows.
				viewHolder.pointId = point.getId();

				// Point rows start at position 1 after the header, so the position serves as the
				// point number: row 1 reads "1. " followed by the title.
				final String title = new StringBuilder()
					.append(position)
					.append(". ")
					.append(point.getTitle())
					.toString();
				
				viewHolder.titleTextView.setText(title);
				final String distanceStr = point.formatDistance();
				// The subtitle is hidden when the distance text is empty, so a recycled row does
				// not keep a blank or earlier line.
				if (Utils.hasText(distanceStr)) {
					viewHolder.subTitleTextView.setText(distanceStr);
					viewHolder.subTitleTextView.setVisibility(View.VISIBLE);
				}
				else {
					viewHolder.subTitleTextView.setVisibility(View.GONE);
				}


			
				
				// A point without a POI or POI image gets the default icon; setting it explicitly
				// also replaces the image a recycled row showed before.
				final Image poiImage = point.getPoi() != null ?
					point.getPoi().getImage() :
					null;
				
				if (poiImage != null) {
					final String imageFile = new StringBuilder()
					.append(Utils.getImagePath(getActivity(),  poiImage.getFolderName()))
					.append("/")
					.append(poiImage.getSrcMd5()).toString();

					viewHolder.imageView.setTag(imageFile);
					imageLoader.load(imageFile, viewHolder.imageView);
				}		
				else {
					viewHolder.imageView.setImageResource(R.drawable.icon_default);
				}		
				
				break;
			}

			
			return view;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Two view types keep header and point rows in separate recycle pools, so a view
			// handed to the default branch always carries a ViewHolder tag.
			return position != 0 ? 1 : 0; 
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
	    TextView descriptionTextView;
	    ImageView imageImageView;
	    
	    private class ViewHolder {
	    	TextView titleTextView;
	        TextView subTitleTextView;
	        ImageView imageView;
	        
	        View infoView;
	        int pointId;
	    }
	}
	
	private class Data {
		List<RoutePoint> points;
		Route route;
	}

	public OnRoutePointChangedListener getOnRoutePointChangedListener() {
		return onRoutePointChangedListener;
	}
	
	public void setOnRoutePointChangedListener(OnRoutePointChangedListener onRoutePointChangedListener) {
		this.onRoutePointChangedListener = onRoutePointChangedListener;
	}

	/**
	 * onChanged reports a tap on a point row, onInfo a tap on that row's info view; both carry the
	 * route id and the point's id.
	 */
	public interface OnRoutePointChangedListener {
    	void onChanged(int routeId, int routePointId);
    	
    	void onInfo(int routeId, int routePointId);
	}
	
	/**
	 * A new binder triggers loadData; once it is lost, loadData only clears the list until the
	 * service reconnects.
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

}
