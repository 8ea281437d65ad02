/*
 * Lists the categories of one phrasebook and reports the tapped category to a listener. The host
 * sets the phrasebook id and the listener. onStart binds the DAO service and installs the adapter,
 * and the load runs on a background task once the binder is connected. updateView then swaps in
 * the categories and sets the phrasebook name in the header. onStop cancels the load and unbinds,
 * so the data is fetched again on every start.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrivan.bo.Phrasebook;
import com.syrivan.bo.PhrasebookCategory;
import com.syrivan.misc.CrashlyticsTracker;
import com.syrivan.service.DaoService;

import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

public class PhasebookCategoryListFragment extends ListFragment {

    /**
     * Receives the phrasebook id together with the id of the tapped category.
     */
    public interface OnCategoryChangedListener {
        void onChanged(int phrasebookId, int categoryId);
    }

    /**
     * Must be set before the load runs, because both queries read it.
     */
    private int phrasebookId;

	/**
	 * Starts empty, so the adapter reports no rows before the first load.
	 */
	private List<PhrasebookCategory> categories = Collections.emptyList();

	private TextView nameTextView;

	private LayoutInflater inflater;

	private AsyncTask<Void, Void, Data> task;

	private OnCategoryChangedListener onChangedListener;

	private DaoService.DaoBinder daoBinder;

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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.phrasebook_category_list_fragment, null);
		nameTextView = (TextView) view.findViewById(R.id.name);
		nameTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf"));
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the adapter, which inflates its rows with it.
		inflater = LayoutInflater.from(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		CrashlyticsTracker.onStartSession();

		Intent intent = new Intent(getActivity(), DaoService.class);
		// Binding completes asynchronously; onServiceConnected then calls loadData.
		getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);

		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doChanged(position);
			}
		});

		setListAdapter(new PhrasebookCategoryListAdapter());

		// On a start where the binder is still null, this only clears the list, and the query runs
		// later from onServiceConnected.
		loadData();
	}

	@Override
	public void onStop() {
		cancelTask();
		getActivity().unbindService(daoConnection);
		// onServiceDisconnected is not called on a deliberate unbind, so the binder is dropped
		// here to stop loadData from querying without a connection.
		daoBinder = null;
		super.onStop();
		CrashlyticsTracker.onStopSession();
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	private void doLoadData() {
		cancelTask();
		task = new AsyncTask<Void, Void, Data>() {

			@Override
			protected Data doInBackground(Void... params) {
				Data data = new Data();
				// Both queries use the same phrasebook id. The list and the header name come back
				// together in one Data.
				data.categories = daoBinder.findPhrasebookCategories(phrasebookId);
				data.phrasebook = daoBinder.findPhrasebook(phrasebookId);
				return data;
			}

			@Override
			protected void onPostExecute(Data result) {
				updateView(result);
			}
		}.execute();
	}

	private void clearData() {
		categories.clear();
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private void updateView(Data data) {
		categories = data.categories;
		// The header shows the name of the phrasebook whose categories were just loaded.
		nameTextView.setText(data.phrasebook.getName());
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Public so that the host can reload after changing the phrasebook id. It queries only while
	 * the binder is connected.
	 */
	public void loadData() {
		clearData();
		if (daoBinder != null) {
			doLoadData();
		}
	}

	private void doChanged(int position) {
		if (onChangedListener == null) {
			return;
		}
		// A tap whose position is beyond the current list is ignored.
		if (position < categories.size()) {
            PhrasebookCategory category = categories.get(position);
            onChangedListener.onChanged(phrasebookId, category.getId());
		}
	}

	private class PhrasebookCategoryListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhrasebookCategory category = (PhrasebookCategory) getItem(position);
			// A new row gets a ViewHolder in its tag, and a recycled row reuses the one it already
			// has.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.phrasebook_category_item, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(viewHolder);
			}

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.nameTextView.setText(category.getName());

			return convertView;
		}

		private class ViewHolder {
			TextView nameTextView;
		}

	}

	private class Data {
		List<PhrasebookCategory> categories;
        Phrasebook phrasebook;
	}

	public OnCategoryChangedListener getOnChangedListener() {
		return onChangedListener;
	}

	public void setOnChangedListener(OnCategoryChangedListener onChangedListener) {
		this.onChangedListener = onChangedListener;
	}

    public int getPhrasebookId() {
        return phrasebookId;
    }

    public void setPhrasebookId(int phrasebookId) {
        this.phrasebookId = phrasebookId;
    }
}
