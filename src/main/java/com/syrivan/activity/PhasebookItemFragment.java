/*
 * Shows one phrasebook entry in detail. The fragment binds to DaoService in onStart. The
 * background query for the item set through setPhrasebookItemId runs once a binder is available,
 * either right away or when the connection arrives. While the query runs the details scroll view
 * is hidden; onPostExecute shows it again and fills the Russian, foreign, transcription and
 * phrasebook-name views. onStop cancels the running task and unbinds, so each start triggers a
 * fresh load.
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrivan.bo.PhrasebookItem;
import com.syrivan.service.DaoService;

import ru.evsaria.syrivan.R;

public class PhasebookItemFragment extends Fragment {
	/**
	 * Null until onServiceConnected, and null again after onStop or a disconnect; loadData checks
	 * it before any query.
	 */
	private DaoService.DaoBinder daoBinder;
	
	private TextView russianTextView;
	private TextView foreignTextView;
	private TextView transcriptionTextView;
	private TextView phrasebookTextView;
	private TextView nameTextView;
	private ScrollView scrollViewDetails;
	
	/**
	 * Holds the one outstanding load; cancelTask cancels it and clears the field before a new one
	 * starts.
	 */
	private AsyncTask<Void, Void, Data> task;
	/**
	 * Must be set before the fragment starts, since the load reads it once the binder connects.
	 */
	private int phrasebookItemId;
	private PhrasebookItem item;
	
	private ServiceConnection daoConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			daoBinder = null;			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Loading here covers the usual case, where binding finishes after onStart has already
			// called loadData with a null binder.
			daoBinder = (DaoService.DaoBinder)service;
			loadData();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phrasebook_item_fragment, null);
		scrollViewDetails = (ScrollView)view.findViewById(R.id.details);
		russianTextView = (TextView)view.findViewById(R.id.russian);
		foreignTextView = (TextView)view.findViewById(R.id.foreign);
		transcriptionTextView = (TextView)view.findViewById(R.id.transcription);
		phrasebookTextView = (TextView)view.findViewById(R.id.phrasebook_name);		
		nameTextView = (TextView)view.findViewById(R.id.name);
		nameTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf"));
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		
		// Usually does nothing, because binding completes asynchronously; it loads at once only if
		// the binder is already set.
		loadData();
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
		// The details stay hidden until the result arrives, so text left from an earlier item is
		// not shown.
		scrollViewDetails.setVisibility(View.GONE);
		cancelTask();
		task = new AsyncTask<Void, Void, PhasebookItemFragment.Data>() {
			
			@Override
			protected PhasebookItemFragment.Data doInBackground(Void... params) {
				Data data = new Data();
				data.item = daoBinder.findPhrasebookItem(phrasebookItemId);
				return data;
			}
			
			@Override
			protected void onPostExecute(PhasebookItemFragment.Data result) {
				scrollViewDetails.setVisibility(View.VISIBLE);
				updateView(result);
			}
		}.execute();
	}
	
	/**
	 * Keeps the loaded item in a field and copies its text into the views; the phrasebook name
	 * comes from the item's owning phrasebook.
	 */
	private void updateView(Data data) {
		item = data.item;
		
		russianTextView.setText(item.getRussian());
		foreignTextView.setText(item.getForeign());
		transcriptionTextView.setText(item.getTranscription());
		phrasebookTextView.setText(item.getPhrasebook().getName());
	}
	
	public void loadData() {
		if (daoBinder != null) {
			doLoadData();
		}
	}
	
	public int getPhrasebookItemId() {
		return phrasebookItemId;
	}
	
	public void setPhrasebookItemId(int phrasebookItemId) {
		this.phrasebookItemId = phrasebookItemId;
	}
	
	private class Data {
		PhrasebookItem item;
	}
}
