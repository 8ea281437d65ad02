/*
 * Runs a live search through the action bar's search view against the DaoService binder. When the
 * binder connects and the menu exists, whichever happens second expands the search item. Expanding
 * sets up the SearchView and queues a delayed request to show the keyboard. Each text change
 * replaces any pending search message on SearchHandler, so a search runs 300 ms after typing
 * stops. doSearch then queries on an AsyncTask and gives the results and the pattern to the list
 * adapter, which highlights the matches. The binding lasts from onStart to onStop, and stopping
 * also cancels a running search.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivan.bo.SearchResult;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

public class SearchFragment extends ListFragment  {

	/**
	 * Expanding the search item here opens the search once queries can be served.
	 */
	private ServiceConnection daoConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			daoBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = (DaoService.DaoBinder) service;

			if (searchMenuItem != null) {
				MenuItemCompat.expandActionView(searchMenuItem);
			}
		}
	};
	/**
	 * Taken in onActivityCreated and used by the adapter to inflate rows.
	 */
	private LayoutInflater inflater;
	private MenuItem searchMenuItem;

	private SearchResultsListAdapter searchResultsListAdapter;
	private DaoService.DaoBinder daoBinder;

	private SearchHandler searchHandler;

	/**
	 * The one search in flight; a new search or onStop cancels it.
	 */
	private AsyncTask<Void, Void, List<SearchResult>> task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler holds the fragment only weakly, so delayed messages still queued do not keep
		// the fragment reachable.
		searchHandler = new SearchHandler(this);
		
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		inflater = LayoutInflater.from(getActivity());
	}
	

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_fragment, null);

		// A new adapter on each view creation starts with an empty list.
		searchResultsListAdapter = new SearchResultsListAdapter();
		setListAdapter(searchResultsListAdapter);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		Intent intent = new Intent(getActivity(), DaoService.class);
		// The binding lasts from onStart until onStop unbinds it.
		getActivity().bindService(intent, daoConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		cancelTask();
		
		getActivity().unbindService(daoConnection);

		super.onStop();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Collapsing first also hides the keyboard through onMenuItemActionCollapse, before the
		// result opens its target.
		MenuItemCompat.collapseActionView(searchMenuItem);
		
		SearchResult searchResult = (SearchResult) searchResultsListAdapter.getItem(position);
		searchResult.onClick(getActivity());
	}

	protected void doSearch(final String searchText) {
		cancelTask();

		task = new AsyncTask<Void, Void, List<SearchResult>>() {
			@Override
			protected List<SearchResult> doInBackground(Void... params) {
				// The first three arguments are the same for every query; only the typed text
				// varies.
				return daoBinder.find(-1, true, true,
						searchText);
			}

			@Override
			protected void onPostExecute(List<SearchResult> result) {
				// The text this search used is passed along with the results, so the highlighting
				// matches what was searched even if the field changed since.
				doUpdateSearch(result, searchText);
			}
		}.execute();
	}

	private void doUpdateSearch(List<? extends SearchResult> results,
			String searchText) {
		// The pattern and the data are replaced together before notifying, so getView highlights
		// the new rows with the new text.
		searchResultsListAdapter.pattern = searchText;
		searchResultsListAdapter.data = results;
		searchResultsListAdapter.notifyDataSetChanged();
	}

	private void doShowIme(View view) {
		// Focus is requested first because the soft keyboard is shown for a focused view.
		view.requestFocus();
		InputMethodManager manager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(view, 0);

	}

	private void doHideIme(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding uses the view's window token, so any view in the window will do.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	private static class SearchHandler extends Handler {

		private WeakReference<SearchFragment> owner;
		/**
		 * Values for msg.what: with SEARCH_CODE, obj is the query string; with SHOW_IME, obj is
		 * the view to focus.
		 */
		static int SEARCH_CODE = 0;
		static int SHOW_IME = 1;

		public SearchHandler(SearchFragment owner) {
			this.owner = new WeakReference<SearchFragment>(owner);
		}

		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment has been collected are dropped.
			if (owner.get() != null) {
				if (msg.what == SEARCH_CODE) {
					owner.get().doSearch((String) msg.obj);
				} else if (msg.what == SHOW_IME) {
					owner.get().doShowIme((View) msg.obj);
				}
			}
		}
	};

	private class SearchResultsListAdapter extends BaseAdapter {

		/**
		 * Starts empty, so getCount is 0 before the first search.
		 */
		private List<? extends SearchResult> data = Collections.emptyList();
		private String pattern;

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a ViewHolder is made once per inflated row and reused through the
			// view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_result_item,
						null);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.subTitleTextView = (TextView) convertView
						.findViewById(R.id.sub_title);

				convertView.setTag(viewHolder);
			}

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			SearchResult searchResult = (SearchResult) getItem(position);
			// The title is stored as spannable text so that the spans Utils.highlight adds for
			// pattern are kept.
			viewHolder.titleTextView
					.setText(Utils.highlight(
							searchResult.getSearchTitle(getActivity()),
							pattern), TextView.BufferType.SPANNABLE);
			viewHolder.subTitleTextView.setText(searchResult
					.getSearchSubTitle(getActivity()));

			return convertView;
		}

		private class ViewHolder {

			TextView titleTextView;
			TextView subTitleTextView;

		}

	}

	@Override
	public void onDestroyOptionsMenu() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_menu, menu);

		// Kept so the binder callback and list clicks can expand or collapse it.
		searchMenuItem = menu.findItem(R.id.search);

		MenuItemCompat.setOnActionExpandListener(searchMenuItem,
				new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						SearchView searchView = (SearchView) MenuItemCompat
								.getActionView(item).findViewById(R.id.search);
						// setIconified(false) opens the text field instead of leaving only the
						// icon.
						searchView.setIconified(false);
						searchView.setQueryHint(getString(R.string.search_hint));
						Message message = searchHandler.obtainMessage(
								SearchHandler.SHOW_IME, searchView);
						// The keyboard request is posted 200 ms after expansion and carries the
						// search view as its target.
						searchHandler.sendMessageDelayed(message, 200);

						searchView
								.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

									@Override
									public boolean onQueryTextSubmit(
											String query) {
										return false;
									}

									@Override
									public boolean onQueryTextChange(
											String newText) {
										// Dropping the pending search first debounces typing:
										// typing "abc" quickly leaves only the "abc" search, run
										// 300 ms after the last key.
										searchHandler
												.removeMessages(SearchHandler.SEARCH_CODE);
										Message message = searchHandler
												.obtainMessage(
														SearchHandler.SEARCH_CODE,
														newText);
										searchHandler.sendMessageDelayed(message,
												300);
										// Returning false leaves the SearchView's own handling in
										// place.
										return false;
									}
								});

						// Returning true lets the expansion go ahead; the collapse listener below
						// does the same for collapsing.
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						doHideIme(MenuItemCompat.getActionView(item));
						return true;
					}
				});
		// The binder may connect before the menu exists; then the view is expanded here.
		if (daoBinder != null) {
			MenuItemCompat.expandActionView(searchMenuItem);
		}
	}

}
