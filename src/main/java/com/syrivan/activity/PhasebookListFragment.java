/*
 * Lists every phrasebook with its name and flag image, after an extra first row for images, and
 * passes taps to an OnPhasebookChangedListener. Starting the fragment does not load anything. A
 * load happens only when loadData is called; if the DaoService binder is not yet connected, the
 * request is remembered in pendingUpdate and run from onServiceConnected. The background task
 * fetches the phrasebooks while a progress bar shows, and updateView rebuilds the list that the
 * adapter reads. onStop cancels the task and unbinds.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrivan.bo.Phrasebook;
import com.syrivan.service.DaoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

public class PhasebookListFragment extends ListFragment {
	private DaoService.DaoBinder daoBinder;
	/**
	 * True while a loadData call waits for the binder; onServiceConnected runs the load only in
	 * that case.
	 */
	private boolean pendingUpdate;
	private OnPhasebookChangedListener onChangedListener;
	private ProgressBar progressBar;
	private AsyncTask<Void, Void, Data> task;
	private LayoutInflater inflater;
	/**
	 * Read by both the adapter and the tap handler; each load replaces it with a new list rather
	 * than changing it.
	 */
	private List<Phrasebook> phrasebooks = Collections.emptyList();
	
	private ServiceConnection daoConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			daoBinder = null;			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = (DaoService.DaoBinder)service;
			// A connection by itself never loads; it only completes a request that loadData could
			// not run.
			if (pendingUpdate) {
				loadData();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phrasebook_list_fragment, null);
		
		// Set here, so the adapter exists as soon as the list view does.
		setListAdapter(new PhrasebookListAdapter());
		
		progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(getActivity(), DaoService.class);
		// Binding starts here but no load does; data appears only after some loadData call.
		getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				doChanged(position);
			}
		});
	}
	
	@Override
	public void onStop() {
		cancelTask();
		getActivity().unbindService(daoConnection);
		daoBinder = null;
		super.onStop();
	}
	
	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
	
	private void doLoadData() {
		// The progress bar stays visible until onPostExecute of the task that replaces this one.
		progressBar.setVisibility(View.VISIBLE);
		cancelTask();
		task = new AsyncTask<Void, Void, PhasebookListFragment.Data>() {
			
			@Override
			protected PhasebookListFragment.Data doInBackground(Void... params) {
				Data data = new Data();
				data.phrasebooks = daoBinder.findPhrasebooks();
				return data;
			}
			
			@Override
			protected void onPostExecute(PhasebookListFragment.Data result) {
				progressBar.setVisibility(View.GONE);
				updateView(result);
			}
		}.execute();
	}
	
	private void updateView(Data data) {
		// Copies into a new ArrayList, which accepts the insert whatever list type the DAO
		// returned, then puts the images row at index 0. With three phrasebooks from the DAO the
		// list holds four rows: row 0 is images and rows 1 to 3 are the phrasebooks.
		phrasebooks = new ArrayList<Phrasebook>(data.phrasebooks);
		phrasebooks.add(0, Phrasebook.PHRASEBOOK_IMAGES);
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	public void loadData() {
		// Either defers the load or runs it now; in both branches pendingUpdate ends up telling
		// whether a load is still owed.
		if (daoBinder == null) {
			pendingUpdate = true;
		} else {
			pendingUpdate = false;
			doLoadData();
		}
	}
	
	private void doChanged(int position) {
		if ((onChangedListener != null) && (position < phrasebooks.size())) {
			Phrasebook phrasebook = phrasebooks.get(position);
			// The images row is matched by identity, so only the shared PHRASEBOOK_IMAGES instance
			// routes to onChangedToImages.
			if (phrasebook == Phrasebook.PHRASEBOOK_IMAGES) {
				onChangedListener.onChangedToImages();
			} else {
				onChangedListener.onChanged(phrasebook.getId());
			}
		}
	}
	
	public OnPhasebookChangedListener getOnChangedListener() {
		return onChangedListener;
	}
	
	public void setOnChangedListener(OnPhasebookChangedListener onChangedListener) {
		this.onChangedListener = onChangedListener;
	}
	
	private class PhrasebookListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return phrasebooks.size();
		}

		@Override
		public Object getItem(int position) {
			return phrasebooks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Phrasebook phrasebook = (Phrasebook)getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.phrasebook_item, null);
				ViewHolder holder = new ViewHolder();
				holder.nameTextView = (TextView)convertView.findViewById(R.id.name);
				holder.imageView = (ImageView)convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			// The images row uses fixed resources; the other rows look up a drawable by the
			// phrasebook's image name.
			if (phrasebook == Phrasebook.PHRASEBOOK_IMAGES) {
				holder.nameTextView.setText(R.string.phrasebook_images_name);
				holder.imageView.setImageResource(R.drawable.flag_images);
			} else {
				holder.nameTextView.setText(phrasebook.getName());
				int resId = getResources().getIdentifier(phrasebook.getImageResName(), "drawable", getActivity().getPackageName());
				// getIdentifier returns 0 when this package has no drawable of that name, so the
				// default icon is shown.
				holder.imageView.setImageResource((resId != 0) ? resId : R.drawable.icon_default);
			}
			return convertView;
		}
		
		private class ViewHolder {
			TextView nameTextView;
			ImageView imageView;
		}
	}
	
	/**
	 * onChanged carries a phrasebook id; onChangedToImages is called for the first row instead.
	 */
	public static interface OnPhasebookChangedListener {
		void onChanged(int phrasebookId);
		void onChangedToImages();
	}
	
	private class Data {
		List<Phrasebook> phrasebooks;
	}
}
