/*
 * Lists the entries of one category within one phrasebook and reports taps to an
 * OnItemChangedListener by entry id. Callers set the phrasebook and category ids. onStart binds to
 * DaoService and installs the click handler and the adapter. loadData empties the list and then,
 * if a binder exists, runs a background task that fetches both the entries and the category.
 * onPostExecute swaps in the new list, sets the header from the category name and refreshes the
 * adapter, which reads the shared items field directly; onStop cancels the task and unbinds.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrivan.bo.PhrasebookCategory;
import com.syrivan.bo.PhrasebookItem;
import com.syrivan.service.DaoService;

import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

public class PhasebookItemListFragment extends ListFragment {
	/**
	 * Set by onServiceConnected and cleared on disconnect and in onStop; loads are skipped while
	 * it is null.
	 */
	private DaoService.DaoBinder daoBinder;
	
	private TextView nameTextView;
	private OnItemChangedListener onChangedListener;
	private AsyncTask<Void, Void, Data> task;
	/**
	 * Taken from the activity in onCreate and used by the adapter to inflate rows.
	 */
	private LayoutInflater inflater;
	private int phrasebookId;
	private int categoryId;
	/**
	 * Starts as an empty list, so the adapter reports zero rows before the first load.
	 */
	private List<PhrasebookItem> items = Collections.emptyList();
	
	private ServiceConnection daoConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			daoBinder = null;			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Loads once connected, since the call from onStart usually finds no binder yet.
			daoBinder = (DaoService.DaoBinder)service;
			loadData();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phrasebook_item_list_fragment, null);
		nameTextView = (TextView)view.findViewById(R.id.name);
		nameTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf"));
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
		getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				doChanged(position);
			}
		});
		
		// A new adapter is set on each start; it holds no data of its own and reads items on every
		// call.
		setListAdapter(new PhrasebookItemListAdapter());
		// Clears the old rows at once even when the binder is not ready, so a reused fragment does
		// not show another category's entries while it waits.
		loadData();
	}
	
	@Override
	public void onStop() {
		cancelTask();
		// Cancel before unbinding; a query already running reads through the binder its task keeps.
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
		cancelTask();
		// The task keeps its own binder, since onStop clears the field while the task may still run.
		final DaoService.DaoBinder binder = daoBinder;
		task = new AsyncTask<Void, Void, PhasebookItemListFragment.Data>() {
			
			@Override
			protected PhasebookItemListFragment.Data doInBackground(Void... params) {
				Data data = new Data();
				data.items = binder.findPhrasebookItems(phrasebookId, categoryId);
				data.category = binder.findPhrasebookCategory(categoryId);
				return data;
			}
			
			@Override
			protected void onPostExecute(PhasebookItemListFragment.Data result) {
				updateView(result);
			}
		}.execute();
	}
	
	private void updateView(Data data) {
		items = data.items;
		// A missing category leaves the header blank instead of failing.
		String categoryName = (data.category != null) ? data.category.getName() : "";
		nameTextView.setText(categoryName);
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	private void clearData() {
		// Empties the current list in place; with the refresh that follows, the list shows no rows
		// until the next result arrives.
		items.clear();
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	public void loadData() {
		clearData();
		if (daoBinder != null) {
			doLoadData();
		}
	}
	
	private void doChanged(int position) {
		// The bounds check drops a tap whose row index lies past the current list, for example one
		// delivered after clearData emptied it.
		if ((onChangedListener != null) && (position < items.size())) {
			PhrasebookItem item = items.get(position);
			// Reports the entry's own id, not the row position.
			onChangedListener.onChanged(item.getId());
		}
	}
	
	public OnItemChangedListener getOnChangedListener() {
		return onChangedListener;
	}
	
	public void setOnChangedListener(OnItemChangedListener onChangedListener) {
		this.onChangedListener = onChangedListener;
	}

	public int getPhrasebookId() {
		return phrasebookId;
	}

	public void setPhrasebookId(int phrasebookId) {
		this.phrasebookId = phrasebookId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	
	private class PhrasebookItemListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; the click handler works from the position, not
			// from this value.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhrasebookItem item = (PhrasebookItem)getItem(position);
			// A row is inflated only when the list offers no view to recycle; a recycled row
			// reuses the holder kept in its tag, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.phrasebook_item_item, null);
				ViewHolder holder = new ViewHolder();
				holder.russianTextView = (TextView)convertView.findViewById(R.id.russian);
				holder.transcriptionTextView = (TextView)convertView.findViewById(R.id.transcription);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			holder.russianTextView.setText(item.getRussian());
			holder.transcriptionTextView.setText(item.getTranscription());
			return convertView;
		}
		
		private class ViewHolder {
			TextView russianTextView;
			TextView transcriptionTextView;
			
		}
	}
	
	/**
	 * Receives the id of the tapped entry.
	 */
	public static interface OnItemChangedListener {
		void onChanged(int phrasebookItemId);
	}
	
	/**
	 * Bundles both query results so that doInBackground can return them as one value.
	 */
	private class Data {
		List<PhrasebookItem> items;
		PhrasebookCategory category;
	}
}
