/*
 * Shows a swipeable pager of POI detail pages, one PoiInfoFragment per POI id. The activity binds
 * DaoService, reads its mode from the intent extras, and once a binder is present loads the id
 * list on a background task. That list is either the POIs nearest a location or those of one
 * destination. The result replaces the list the adapter reads, and the pager is pointed at the
 * requested id. A new intent whose id is already listed only moves the pager; any other id reloads
 * the list, and the adapter tracks the primary page so scroll states can hide or show its favorite
 * action.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syrivan.bo.Destination;
import com.syrivan.service.DaoService;

import java.util.List;

import ru.evsaria.syrivan.R;

public class PoiInfoActivity extends BaseTabActivity {

    /**
     * Intent extra keys; PoiInfoFragment writes the same key strings as literals when it launches
     * the map screens.
     */
    public static final String LOCATION_EXTRA     = "LOCATION_EXTRA";
    public static final String POI_ID_EXTRA       = "POI_ID_EXTRA";
    public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
    public static final String EDITORS_CHOICE_EXTRA = "EDITORS_CHOICE_EXTRA";

    private ViewPager             pager;
    private PoiInfoFragmentAdapter adapter;

    /**
     * POI ids shown by the pager, in page order; null until the first load finishes, which onStart
     * uses to decide whether to load again.
     */
    private List<Integer>         pois;

    private ProgressBar           progressBar;

    private int                   poiId;
    private int                   destinationId;
    private boolean               editorsChoice;
    private Location              location;

    private DaoService.DaoBinder  daoBinder;
    /**
     * The running list load, or null; loadData and onStop cancel it so only one load can deliver a
     * result.
     */
    private AsyncTask<Void, Void, PoiInfoActivity.Data> task;

    private Destination           destination;

    /**
     * The binder arrives asynchronously after bindService, so the loadData reached from onCreate
     * through updateFromIntent normally finds no binder and does nothing; the load starts in
     * onServiceConnected.
     */
    private ServiceConnection     daoConnection = new ServiceConnection() {

                                                    @Override
                                                    public void onServiceDisconnected(ComponentName name) {
                                                        daoBinder = null;
                                                    }

                                                    @Override
                                                    public void onServiceConnected(ComponentName name, IBinder service) {
                                                        daoBinder = (DaoService.DaoBinder)service;
                                                        loadData();
                                                    }

                                                };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poi_info_activity);

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        pager = (ViewPager)findViewById(R.id.pager);

        adapter = new PoiInfoFragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // Hides the current page's favorite action while the user drags and shows it again
                // once scrolling stops; the settling state leaves it as it is. Nothing happens
                // before a page has been made primary.
                if (adapter.current != null) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        adapter.current.hideFavorite();
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        adapter.current.showFavorite();
                    }
                }
            }
        });

        Intent daoService = new Intent(this, DaoService.class);
        // Bound for the activity's whole lifetime and unbound in onDestroy.
        bindService(daoService, daoConnection, BIND_AUTO_CREATE);

        updateFromIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so updateFromIntent reads the new extras rather than those of the
        // launching intent.
        setIntent(intent);
        updateFromIntent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unbindService(daoConnection);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A load cancelled at onStop starts again here.
        if (pois == null) {
            loadData();
        }
    };

    @Override
    public void onStop() {
        cancelTask();
        super.onStop();
    };

    /**
     * cancel(true) may interrupt the worker, and a cancelled AsyncTask does not call
     * onPostExecute, so updateView is skipped for it.
     */
    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private void updateFromIntent() {
        location = getIntent().getParcelableExtra(LOCATION_EXTRA);
        // Absent ids default to -1. A location extra selects GPS mode and takes precedence over
        // the destination id in loadData.
        poiId = getIntent().getIntExtra(POI_ID_EXTRA, -1);
        destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
        editorsChoice = getIntent().getBooleanExtra(EDITORS_CHOICE_EXTRA, false);

        // Example: with pois [5, 9, 12], a new intent for id 9 moves the pager to page 1 without a
        // DAO query, while id 7 starts a full reload.
        if (pois != null && pois.contains(poiId)) {
            updatePosition();
        } else {
            loadData();
        }
    }

    private void loadData() {
        // Without a binder nothing happens; onServiceConnected calls this again once bound.
        if (daoBinder != null) {
            progressBar.setVisibility(View.VISIBLE);

            cancelTask();
            task = new AsyncTask<Void, Void, PoiInfoActivity.Data>() {

                @Override
                protected Data doInBackground(Void... params) {
                    Data data = new Data();

                    // GPS mode passes !editorsChoice, while destination mode also passes true when
                    // no POI id was given. Example: with editorsChoice true, poiId 42 gives false
                    // and poiId -1 gives true. Only destination mode fetches a Destination, so in
                    // GPS mode it stays null.
                    if (location != null) {
                        // GPS mode
                        data.pois = daoBinder.findPoiNearestForInfo(location.getLatitude(), location.getLongitude(),
                                !editorsChoice);
                    } else {
                        // Destination mode
                        data.pois = daoBinder.findPoiForDestinationForInfo(destinationId, poiId == -1 || !editorsChoice);
                        data.destination = daoBinder.findDestination(destinationId);
                    }

                    return data;
                }

                @Override
                protected void onPostExecute(Data result) {
                    // Runs on the UI thread, so the adapter's list is only swapped there.
                    updateView(result);
                }

            }.execute();
        }
    }

    private void updateView(Data data) {
        progressBar.setVisibility(View.GONE);

        destination = data.destination;
        pois = data.pois;

        // The adapter is given the index of the requested id, which is -1 when the id is not in
        // the list, for example poiId -1 from an intent without one.
        adapter.notifyDataSetChanged(pager, indexOfPoiId(poiId));
    }

    private int indexOfPoiId(int poiId) {
        return pois.indexOf(poiId);
    }

    private void updatePosition() {
        pager.setCurrentItem(indexOfPoiId(poiId));
    }

    @Override
    protected int getSelectedTabIndex() {
        // Tab 1 in GPS mode, tab 0 in destination mode.
        return location != null ? 1 : 0;
    }

    public class PoiInfoFragmentAdapter extends SyrivanFragmentPagerAdapter {

        private PoiInfoFragment current;

        public PoiInfoFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Zero pages until the first load returns.
            return pois == null ? 0 : pois.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives its settings as fragment arguments, which PoiInfoFragment reads
            // in onActivityCreated.
            PoiInfoFragment fragment = new PoiInfoFragment();

            Bundle b = new Bundle();
            b.putInt(PoiInfoFragment.POI_ID_ARG, pois.get(position));
            b.putInt(PoiInfoFragment.DESTINATION_ID_ARG, destinationId);
            b.putBoolean(PoiInfoFragment.EDITORS_CHOICE_ARG, editorsChoice);
            b.putParcelable(PoiInfoFragment.LOCATION_ARG, location);
            fragment.setArguments(b);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // After a data change, a page whose POI id is still listed moves to that id's new
            // index. A page whose id is gone returns POSITION_NONE and is removed, and a page
            // without arguments stays where it is.
            PoiInfoFragment fr = (PoiInfoFragment)object;
            Bundle b = fr.getArguments();
            if (b != null) {
                int poiId = b.getInt(PoiInfoFragment.POI_ID_ARG);
                int position = indexOfPoiId(poiId);
                return position == -1 ? POSITION_NONE : position;
            }

            return POSITION_UNCHANGED;
        }

        @Override
        public long getItemId(int position) {
            // The POI id doubles as the item id, so a page is identified by its POI and not by its
            // position.
            return pois.get(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Stored for the scroll listener. The pager can report the same primary item many
            // times, so sendStat runs repeatedly and the fragment keeps it to one report.
            current = (PoiInfoFragment)object;
            if (current != null) {
                current.sendStat();
            }
        }

    }

    /**
     * Carries both background results to the UI thread in one object.
     */
    private class Data {
        Destination  destination;
        List<Integer> pois;
    }
}
