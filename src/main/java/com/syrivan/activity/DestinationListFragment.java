/*
 * Lists the root destinations under a leading banner row, loaded in the background from a bound
 * DAO service and filtered by two toggle buttons. onStart binds the service, and
 * onServiceConnected stores the binder and calls loadData. loadData syncs the buttons and starts
 * an AsyncTask whose onPostExecute swaps in the new list, refreshes the adapter and restores the
 * scroll offset. onStop cancels the task and unbinds. A row click sends the destination id and the
 * current filter to one listener, and the banner's install button notifies another. The filter
 * survives recreation through the "show_all" saved-state key.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrivan.bo.Destination;
import com.syrivan.bo.Image;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

public class DestinationListFragment extends ListFragment {

	private DaoService.DaoBinder daoBinder;

	/**
	 * Starts empty so getCount returns 1 (only the banner) until the first load finishes.
	 */
	private List<Destination> data = Collections.emptyList();

	private ImageLoader imageLoader;

	/**
	 * At most one load runs at a time: cancelTask cancels and clears it, and onPostExecute clears
	 * it when done.
	 */
	private AsyncTask<Void, Void, List<Destination>> task;

	private ToggleButton leftButton;
	private ToggleButton rightButton;

	private LayoutInflater inflater;

	private OnDestinationChangedListener onDestinationChangedListener;

	private OnInstallBannerClickListener onInstallBannerClickListener;

	/**
	 * True when the left button is selected. It goes to findRootDestinations and to the listener.
	 */
	private boolean showAll;

	public interface OnDestinationChangedListener {

		void onChanged(int destinationId, boolean showAll);

	}

	public interface OnInstallBannerClickListener {
		void onInstallClick();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.destinations_list_fragment, null);
		leftButton = (ToggleButton) view.findViewById(R.id.left_button);
		rightButton = (ToggleButton) view.findViewById(R.id.right_button);
		leftButton.setOnClickListener(filterClickListener);
		rightButton.setOnClickListener(filterClickListener);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(new DestinationsListAdapter());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		inflater = LayoutInflater.from(getActivity());
		imageLoader = new ImageLoader(getActivity(), true);
		// Defaults to true both with no saved state and when the key is absent.
		showAll = savedInstanceState != null? savedInstanceState.getBoolean("show_all", true) : true;
	}

	@Override
	public void onDestroy() {
		imageLoader.release();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doChanged(position);
			}
		});
		Intent intent = new Intent(getActivity(), DaoService.class);
		// Paired with the unbind in onStop. No load happens until onServiceConnected supplies the
		// binder.
		getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		// Cancelling before unbinding means a result that arrives after stop is not delivered to
		// onPostExecute, which touches the list.
		cancelTask();
		getActivity().unbindService(daoConnection);
		super.onStop();
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	private View.OnClickListener filterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The left button sets true and the right sets false. A ToggleButton flips itself on
			// click, so updateButtons in loadData resets both, keeping an already checked button
			// checked.
			showAll = leftButton == v;
			loadData();
		}
	};

	private void doLoadData() {
		cancelTask();
		task = new AsyncTask<Void, Void, List<Destination>>() {

			@Override
			protected List<Destination> doInBackground(Void... params) {
				// Runs on a worker thread and reads showAll when it runs, not when the task was
				// created.
				return daoBinder.findRootDestinations(showAll);
			}

			@Override
			protected void onPostExecute(List<Destination> result) {			
				task = null;
				data = result;
				// The first visible position and its top offset are captured before the refresh,
				// e.g. index 3 at top -20 becomes setSelectionFromTop(3, -20). Restoring is
				// skipped when index is not below the new data size.
				int index = getListView().getFirstVisiblePosition();
				View v = getListView().getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				if (index < data.size()) {
					getListView().setSelectionFromTop(index, top);
				}
			}
		}.execute();
	}

	private void updateButtons() {
		if (showAll) {
			leftButton.setChecked(true);
			rightButton.setChecked(false);
		} else {
			leftButton.setChecked(false);
			rightButton.setChecked(true);
		}
	}

	private void loadData() {
		updateButtons();
		// Without a binder only the buttons change. onServiceConnected calls loadData again once
		// connected.
		if (daoBinder != null) {
			doLoadData();
		}
	}

	private class DestinationsListAdapter extends BaseAdapter {

		private class ViewHolder {
			TextView titleTextView;
			ImageView imageView;
			ImageView flagImageView;
		}

		private class HeaderViewHolder {
			View btnInstall;
		}

		// the first row is the app banner, destinations follow it
		@Override
		public int getCount() {
			// Row p > 0 shows data[p-1]. For example, 3 destinations give 4 rows, and row 2 shows
			// data[1].
			return data.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0? null : data.get(position-1);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is the banner and type 1 a destination. Separate types keep a recycled banner
			// view from being reused for a destination row.
			return position == 0? 0 : 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				if (getItemViewType(position) == 0) {
					convertView = inflater.inflate(R.layout.include_app_banner, null);
					HeaderViewHolder viewHolder = new HeaderViewHolder();
					viewHolder.btnInstall = convertView.findViewById(R.id.btn_install);
					convertView.setTag(viewHolder);
				} else {
					convertView = inflater.inflate(R.layout.destination_item, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
					viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
					viewHolder.flagImageView= (ImageView) convertView.findViewById(R.id.flag_image);
					convertView.setTag(viewHolder);
				}
			}

			Object holder = convertView.getTag();

			if (holder instanceof HeaderViewHolder) {
				bindHeader((HeaderViewHolder) holder);
			} else {
				bindView((ViewHolder) holder, position);
			}

			return convertView;
		}

		private void bindHeader(HeaderViewHolder holder) {
			// The listener is re-set on each bind and reads the field at click time, so a listener
			// registered later still takes effect.
			holder.btnInstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onInstallBannerClickListener != null) {
						onInstallBannerClickListener.onInstallClick();
					}
				}
			});
		}

		private void bindView(ViewHolder viewHolder, int position) {
			Destination destination = (Destination) getItem(position);
			viewHolder.titleTextView.setText(destination.getTitle());
			Image image;
			// Uses the thumb when present, otherwise the full image; with neither, the default
			// icon is shown.
			if (destination.getThumb() != null)
				image = destination.getThumb();
			else image = destination.getImage();
			if (image != null) {
				String path = Utils.getImagePath(getActivity(), image.getFolderName()) + "/" + image.getSrcMd5();
				viewHolder.imageView.setTag(path);
				imageLoader.load(path, viewHolder.imageView);
			} else {
				viewHolder.imageView.setImageResource(R.drawable.icon_default);
			}
			// The flag is always loaded from the destination's folder under the name
			// flag_vertical, whatever image was chosen.
			imageLoader.load(Utils.getImagePath(getActivity(), destination.getFolderName())+"/flag_vertical", viewHolder.flagImageView);
		}

	}

	private ServiceConnection daoConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			// A null binder makes loadData skip loading until the service connects again.
			daoBinder = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = (DaoService.DaoBinder) service;
			loadData();
		}

	};

	public void setOnDestinationChangedListener(OnDestinationChangedListener listener) {
		this.onDestinationChangedListener = listener;
	}

	private void doChanged(int position) {
		// Position 0 is the banner and is ignored. Row p maps to data[p-1], and the upper bound is
		// checked against the current list.
		if ((onDestinationChangedListener != null) && (position > 0) && (position <= data.size())) {
			onDestinationChangedListener.onChanged(data.get(position-1).getId(), showAll);
		}
	}

	public void setOnInstallBannerClickListener(OnInstallBannerClickListener listener) {
		onInstallBannerClickListener = listener;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("show_all", showAll);
	}
}
