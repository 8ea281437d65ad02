/*
 * Shows a scrolling list of places, either those nearest the device's location or those of one
 * destination, with marker entries drawn as section headers, and reports row taps to a listener.
 * onStart binds DaoService, and once the binder arrives loadData either asks LocationService for a
 * location or runs a background query. A location broadcast stores the fix and calls loadData
 * again. The query result reaches updateView on the UI thread, which swaps the shared pois list
 * that the adapter and the click handler both read. The filter buttons flip editorsChoice and
 * reload, and onStop cancels the query, unbinds and stops listening for locations.
 */
package com.syrivan.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrivan.bo.Destination;
import com.syrivan.bo.Image;
import com.syrivan.bo.Poi;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;
import com.syrivan.service.LocationService;

import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

public class PoiListFragment extends ListFragment {

    /**
     * Null until the service connects, and null again after onStop or a disconnect; loadData does
     * nothing while it is null.
     */
    private DaoService.DaoBinder daoBinder;

    /**
     * Starts empty, so the adapter reports zero rows before the first load. updateView replaces it
     * as a whole rather than editing it. It may hold the Poi.EDITOR_CHOICE and Poi.OTHERS markers,
     * which become header rows.
     */
    private List<Poi> pois = Collections.emptyList();
    private Destination destination;
    /**
     * Once a fix is stored here, every load uses the nearest query, even if destinationId is also
     * set.
     */
    private Location location;
    private String editorsChoiceText;
    private String othersText;
    private ToggleButton leftButton;
    private ToggleButton rightButton;
    private View progress;
    private ImageView nearestPoiProgressImageView;
    private TextView nearestPoiProgressShortTextView;
    private TextView nearestPoiProgressLongTextView;
    private ImageView flagImageView;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    /**
     * The load in flight, if any; cancelTask cancels and clears it before each new load and in
     * onStop.
     */
    private AsyncTask<Void, Void, Data> task;
    /**
     * Null until onCreateOptionsMenu runs, which is why both setDestinationId and
     * onPrepareOptionsMenu check it.
     */
    private MenuItem locationMenuItem;

    private OnPoiChangedListener onPoiChangedListener;

    /**
     * -1 means no destination; with no location either, loadData first asks for a location.
     */
    private int destinationId = -1;

    private LocalBroadcastManager localBroadcastManager;
    private String searchText;

    /**
     * Passed negated to both DAO queries, and passed unchanged to the listener.
     */
    private boolean editorsChoice = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched here, before onStart, so updateLocation and onStop can use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doChanged(position);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.poi_list_fragment, null);
        // The adapter reads pois live, so it can be set before any data exists.
        setListAdapter(new PoiListAdapter());
        nearestPoiProgressShortTextView = (TextView) view.findViewById(R.id.nearest_poi_text_short);
        nearestPoiProgressLongTextView = (TextView) view.findViewById(R.id.nearest_poi_text_long);
        nearestPoiProgressImageView = (ImageView) view.findViewById(R.id.progress_image);
        flagImageView = (ImageView) view.findViewById(R.id.flag_image_h);
        leftButton = (ToggleButton) view.findViewById(R.id.left_button);
        rightButton = (ToggleButton) view.findViewById(R.id.right_button);
        // One listener serves both buttons and tells them apart by identity.
        leftButton.setOnClickListener(filterClickListener);
        rightButton.setOnClickListener(filterClickListener);
        progress = view.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        editorsChoiceText = getString(R.string.editors_choice);
        othersText = getString(R.string.others);
        inflater = LayoutInflater.from(getActivity());
        // Rows and the flag image load through this loader; it is released in onDestroy.
        imageLoader = new ImageLoader(getActivity(), true);
    }

    @Override
    public void onDestroy() {
        imageLoader.release();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Intent intent = new Intent(getActivity(), DaoService.class);
        // Binding completes asynchronously, so the first load starts in onServiceConnected, not
        // here.
        getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // Cancelling the task and clearing daoBinder make any later loadData a no-op until the
        // service connects again.
        cancelTask();
        getActivity().unbindService(daoConnection);
        daoBinder = null;
        // Stops listening for the location broadcasts that updateLocation registered for.
        localBroadcastManager.unregisterReceiver(locationBroadcastReceiver);
        super.onStop();
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * The left button is checked exactly when editorsChoice is false, and the right one exactly
     * when it is true.
     */
    private void updateButtons() {
        if (!editorsChoice) {
            leftButton.setChecked(true);
            rightButton.setChecked(false);
        } else {
            leftButton.setChecked(false);
            rightButton.setChecked(true);
        }
    }

    private void updateLocation() {
        // The waiting message appears only when there is no fix yet; a refresh from the menu keeps
        // the current list on screen.
        if (location == null) {
            progress.setVisibility(View.VISIBLE);
            nearestPoiProgressImageView.setVisibility(View.GONE);
            nearestPoiProgressShortTextView.setVisibility(View.VISIBLE);
            nearestPoiProgressLongTextView.setVisibility(View.VISIBLE);
            nearestPoiProgressShortTextView.setText(R.string.nearest_poi_progress_text_short);
            nearestPoiProgressLongTextView.setText(R.string.nearest_poi_progress_text_long);
        }
        // The receiver is registered before the service is started, and it unregisters itself when
        // a broadcast is marked final.
        localBroadcastManager.registerReceiver(locationBroadcastReceiver, new IntentFilter(LocationService.LOCATION_CHANGED));
        final Intent intent = new Intent(getActivity(), LocationService.class);
        // Example: the first request, with location null, sends true; a refresh from the menu with
        // a fix already held sends false.
        intent.putExtra(LocationService.FETCH_LATEST_EXTRA, location == null);
        getActivity().startService(intent);
    }

    private void doLoadData() {
        // The spinner shows while every message view is hidden; onPostExecute then decides what
        // stays visible.
        progress.setVisibility(View.VISIBLE);
        nearestPoiProgressImageView.setVisibility(View.GONE);
        nearestPoiProgressShortTextView.setVisibility(View.GONE);
        nearestPoiProgressLongTextView.setVisibility(View.GONE);
        task = new AsyncTask<Void, Void, Data>() {
            @Override
            protected Data doInBackground(Void... v) {
                final Data data = new Data();
                // A location wins over destinationId. In that mode no destination is fetched, so
                // data.destination stays null and updateView hides the flag.
                if (location != null) {
                    data.pois = daoBinder.findPoiNearest(location.getLatitude(), location.getLongitude(), !editorsChoice, searchText);
                } else {
                    data.destination = daoBinder.findDestination(destinationId);
                    data.pois = daoBinder.findPoiForDestination(destinationId, !editorsChoice, searchText);
                }
                return data;
            }

            @Override
            protected void onPostExecute(Data data) {
                // An empty nearest result shows the no-data message. The progress view stays
                // visible over the empty list; otherwise it is hidden.
                if (location != null && data.pois.size() == 0) {
                    nearestPoiProgressImageView.setVisibility(View.VISIBLE);
                    nearestPoiProgressShortTextView.setVisibility(View.VISIBLE);
                    nearestPoiProgressLongTextView.setVisibility(View.VISIBLE);
                    nearestPoiProgressShortTextView.setText(R.string.nearest_poi_progress_text_no_data_short);
                    nearestPoiProgressLongTextView.setText(R.string.nearest_poi_progress_text_no_data_long);
                } else {
                    progress.setVisibility(View.GONE);
                }
                updateView(data);
            }
        }.execute();

    }

    @SuppressLint("NewApi")
    private void updateView(Data data) {
        // Both fields are replaced before the adapter is told, so getView sees the new list.
        pois = data.pois;
        destination = data.destination;
        if (data.destination != null) {
            // The flag comes from the image folder of the destination's root, for example "<image
            // path>/flag_horizontal".
            final String path = Utils.getImagePath(getActivity(), data.destination.getRoot().getFolderName()) + "/flag_horizontal";
            imageLoader.load(path, flagImageView);
        } else {
            flagImageView.setVisibility(View.GONE);
        }
        // Keep the scroll position across the data refresh
        final int index = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        // Example: if the old list was scrolled to row 12 and the new one has 5 rows, the restore
        // is skipped.
        if (index < pois.size()) {
            getListView().setSelectionFromTop(index, top);
        }
    }

    /**
     * Entry point for every reload; a new search text or destination takes effect only when this
     * runs. With daoBinder null it only resets the buttons. Example: destinationId -1 with no
     * location goes to updateLocation, while a destination id or a stored fix goes straight to
     * doLoadData.
     */
    public void loadData() {
        cancelTask();
        updateButtons();
        if (daoBinder != null) {
            if (destinationId == -1 && location == null) {
                updateLocation();
            } else {
                doLoadData();
            }
        }
    }

    private void doChanged(int position) {
        // The position check ignores clicks on rows that a refresh has since removed, the view
        // type those on section headers.
        if (onPoiChangedListener != null && position < pois.size() && getListAdapter().getItemViewType(position) == 0) {
            final Poi poi = pois.get(position);
            // The listener gets the place id together with the current mode, so it can rebuild the
            // same list.
            onPoiChangedListener.onChanged(poi.getId(), destinationId, editorsChoice, location);
        }
    }

    public OnPoiChangedListener getOnPoiChangedListener() {
        return onPoiChangedListener;
    }

    public void setOnPoiChangedListener(OnPoiChangedListener onPoiChangedListener) {
        this.onPoiChangedListener = onPoiChangedListener;
    }

    public int getDestinationId() {
        return destinationId;
    }

    /**
     * Only updates the menu item; the list keeps its data until loadData is called.
     */
    public void setDestinationId(int destinationId) {
        this.destinationId = destinationId;
        if (locationMenuItem != null) {
            locationMenuItem.setVisible(destinationId == -1);
        }
    }

    public Destination getDestination() {
        return destination;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Reads the fragment's pois field directly, so calling notifyDataSetChanged after the swap is
     * enough to show new data.
     */
    private class PoiListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pois.size();
        }

        @Override
        public Object getItem(int index) {
            return pois.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Row ids are positions, not place ids.
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            final Poi poi = (Poi) getItem(index);
            switch (getItemViewType(index)) {
                case 0:
                    // Because getViewTypeCount is 2, a recycled view passed in here is always of
                    // this row's type, so its holder can be reused.
                    if (view == null) {
                        view = inflater.inflate(R.layout.poi_item, null);
                        final ViewHolder holder = new ViewHolder();
                        holder.titleTextView = (TextView) view.findViewById(R.id.title);
                        holder.subTitleTextView = (TextView) view.findViewById(R.id.sub_title);
                        holder.imageView = (ImageView) view.findViewById(R.id.image);
                        view.setTag(holder);
                    }
                    final ViewHolder holder = (ViewHolder) view.getTag();

                    // When search text is present, the matching part of the title is highlighted.
                    if (!Utils.hasText(searchText)) {
                        holder.titleTextView.setText(poi.getTitle());
                    } else {
                        holder.titleTextView.setText(Utils.highlight(poi.getTitle(), searchText));
                    }
                    String distance = "";
                    // A distance of -1 means none is known, and the subtitle is just the
                    // destination title; otherwise it reads "<distance>, <destination title>".
                    if (poi.getDistance() != -1) {
                        distance = Utils.formatDistance(poi.getDistance()) + ", ";
                    }
                    holder.subTitleTextView.setText(distance + poi.getDestination().getTitle());
                    final Image image = poi.getImage();
                    if (image != null) {
                        final String path = Utils.getImagePath(getActivity(), image.getFolderName()) + "/" + image.getSrcMd5();
                        holder.imageView.setTag(path);
                        imageLoader.load(path, holder.imageView);
                    } else {
                        // Setting the default icon also clears any image left over from a recycled
                        // row.
                        holder.imageView.setImageResource(R.drawable.icon_default);
                    }
                    break;
                case 1:
                    if (view == null) {
                        view = inflater.inflate(R.layout.list_category_title, null);
                    }
                    final TextView tv = (TextView) view;
                    // Only the two markers reach this branch: EDITOR_CHOICE shows the editors'
                    // choice title, and OTHERS shows the other one.
                    tv.setText(poi == Poi.EDITOR_CHOICE ? editorsChoiceText : othersText);
                    break;
            }
            return view;
        }

        @Override
        public int getItemViewType(int index) {
            final Poi poi = (Poi) getItem(index);
            // Markers are matched by identity, not by equals.
            return poi == Poi.EDITOR_CHOICE || poi == Poi.OTHERS ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        private class ViewHolder {
            TextView titleTextView;
            TextView subTitleTextView;
            ImageView imageView;
        }
    }

    /**
     * Carries the query result from the background thread to onPostExecute; destination is null in
     * nearest mode.
     */
    private class Data {
        Destination destination;
        List<Poi> pois;
    }

    private View.OnClickListener filterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicking the left button sets editorsChoice to false, and any other click sets it to
            // true. A ToggleButton flips itself on click, so updateButtons then restores both
            // buttons to match.
            editorsChoice = leftButton != v;
            updateButtons();
            loadData();
        }
    };

    private BroadcastReceiver locationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Location location = intent.getParcelableExtra(LocationService.LOCATION_CHANGED_EXTRA_LOCATION);
            // If the flag is missing, the broadcast is treated as final.
            final boolean stopListen = intent.getBooleanExtra(LocationService.LOCATION_IS_FINAL_EXTRA, true);
            if (location != null) {
                PoiListFragment.this.location = location;
                loadData();
            } else if (PoiListFragment.this.location == null) {
                progress.setVisibility(View.VISIBLE);
                nearestPoiProgressImageView.setVisibility(View.VISIBLE);
                nearestPoiProgressShortTextView.setVisibility(View.VISIBLE);
                nearestPoiProgressLongTextView.setVisibility(View.VISIBLE);
                nearestPoiProgressShortTextView.setText(R.string.nearest_poi_progress_text_no_location_short);
                nearestPoiProgressLongTextView.setText(R.string.nearest_poi_progress_text_no_location_long);
            }
            if (stopListen) {
                localBroadcastManager.unregisterReceiver(locationBroadcastReceiver);
            }
        }
    };

    private ServiceConnection daoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            daoBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Also runs after a reconnect, so the list reloads each time the service comes back.
            daoBinder = (DaoService.DaoBinder) service;
            loadData();
        }
    };

    public interface OnPoiChangedListener {
        void onChanged(int poiId, int destinationId, boolean editorsChoice, Location location);
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 1 in group 0; it starts hidden, and onPrepareOptionsMenu shows it only when no
        // destination is set.
        locationMenuItem = menu.add(0, 1, 0, R.string.refresh_my_location);
        locationMenuItem.setIcon(R.drawable.ic_menu_mylocation);
        MenuItemCompat.setShowAsAction(locationMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        locationMenuItem.setVisible(false);
        locationMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Requests a fresh fix; the nearest list reloads when the fix arrives through
                // locationBroadcastReceiver.
                updateLocation();
                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (locationMenuItem != null) {
            locationMenuItem.setVisible(destinationId == -1);
        }
    }

}
