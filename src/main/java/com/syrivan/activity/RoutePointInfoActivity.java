/*
 * Pages through a route's points, one RoutePointInfoFragment per route point id, and hands the
 * shown point back to a map screen. The point ids and the route come from DaoService through a
 * background task in loadData, which does nothing until the binding connects. onServiceConnected
 * and onStart start that load, and updateFromIntent either reuses loaded ids to move the pager or
 * reloads. The adapter pages by id: getItemPosition looks up each fragment's id in points, and
 * setPrimaryItem records the shown fragment in current, which the right button reads to open the
 * online or offline map.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syrivan.bo.Route;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.List;

import ru.evsaria.syrivan.R;

public class RoutePointInfoActivity extends BaseTabActivity {

    public static final String ROUTE_ID_EXTRA = "ROUTE_ID_EXTRA";
    public static final String ROUTE_POINT_ID_EXTRA = "ROUTE_POINT_ID_EXTRA";
    public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
    public static final String MAP_URL_EXTRA = "MAP_URL_EXTRA";

    private ProgressBar progressBar;
    private ViewPager pager;
    private View button;

    private AsyncTask<Void, Void, Data> task;

    private Route route;
    /**
     * Route point ids in page order; null until the first load finishes, which onStart takes as a
     * load still owed.
     */
    private List<Integer> points;

    private int routeId;
    private int routePointId;
    private int destinationId;
    /**
     * Null selects the online map; otherwise the offline map for this URL is opened.
     */
    private String mapUrl;

    private DaoService.DaoBinder daoBinder;

    private RoutePointInfoFragmentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.route_point_info_activity);

        button = findViewById(R.id.right_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens before the pager has shown a page, since current is only set in
                // setPrimaryItem.
                if (adapter != null) {
                    if (adapter.current != null) {
                        if (mapUrl == null) {
                            // Without an offline map, the online map opens only after
                            // Utils.confirmForIntenet's dialog calls back, and the point id is
                            // read from current at that moment, not at the tap.
                            Utils.confirmForIntenet(RoutePointInfoActivity.this,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(RoutePointInfoActivity.this, RouteMapActivity.class);
                                    intent.putExtra("ROUTE_ID_EXTRA", routeId);
                                    intent.putExtra("ROUTE_POINT_ID_EXTRA", adapter.current.getRoutePointId());
                                    intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } else {
                            // The map URL goes back with the extras so the offline map opens the
                            // same tile file.
                            Intent intent = new Intent(RoutePointInfoActivity.this, RouteOfflineMapActivity.class);
                            intent.putExtra(RouteOfflineMapActivity.ROUTE_ID_EXTRA, routeId);
                            intent.putExtra(RouteOfflineMapActivity.ROUTE_POINT_ID_EXTRA, adapter.current.getRoutePointId());
                            intent.putExtra(RouteOfflineMapActivity.DESTINATION_ID_EXTRA, destinationId);
                            intent.putExtra(RouteOfflineMapActivity.MAP_URL_EXTRA, mapUrl);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        pager = (ViewPager) findViewById(R.id.pager);

        adapter = new RoutePointInfoFragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        final Intent intent = new Intent(this, DaoService.class);
        bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);

        // This runs before the binding connects, so its loadData does nothing here and
        // onServiceConnected starts the load instead.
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
        if (points == null) {
            loadData();
        }
    }

    @Override
    public void onStop() {
        cancelTask();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        updateFromIntent();
    }

    private void updateFromIntent() {

        routeId = getIntent().getIntExtra(ROUTE_ID_EXTRA, -1);
        routePointId = getIntent().getIntExtra(ROUTE_POINT_ID_EXTRA, -1);
        destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
        mapUrl = getIntent().getStringExtra(MAP_URL_EXTRA);

        // contains and indexOf box routePointId, so ids are compared by value. When the id is
        // already loaded only the pager moves; otherwise everything is fetched again.
        if (points != null && points.contains(routePointId)) {
            updatePosition();
            adapter.notifyDataSetChanged();
        }
        else {
            loadData();
        }
        adapter.notifyDataSetChanged();
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private void loadData() {
        // Without a binder no task starts and the bar is not shown; onServiceConnected or onStart
        // tries again later.
        if (daoBinder != null) {
            progressBar.setVisibility(View.VISIBLE);
            cancelTask();
            // Both queries run on the background thread with the routeId read at that moment.
            task = new AsyncTask<Void, Void, Data>() {

                @Override
                protected Data doInBackground(Void... params) {
                    Data data = new Data();
                    data.points = daoBinder.findRoutePointsForInfo(routeId);
                    data.route = daoBinder.findRoute(routeId);
                    return data;
                }

                @Override
                protected void onPostExecute(Data data) {
                    // The view is updated before the bar hides, and a cancelled task skips this
                    // method altogether.
                    updateView(data);
                    progressBar.setVisibility(View.GONE);
                }
            }.execute();
        }
    }

    private void updateView(Data data) {
        route = data.route;
        points = data.points;
        // indexOf gives -1 when the requested id is not among the loaded points.
        adapter.notifyDataSetChanged(pager, points.indexOf(routePointId));
    }

    private void updatePosition() {
        pager.setCurrentItem(points.indexOf(routePointId));
    }

    private ServiceConnection daoConnection = new ServiceConnection() {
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

    private class Data {
        Route route;
        List<Integer> points;
    }

    public class RoutePointInfoFragmentAdapter extends SyrivanFragmentPagerAdapter {

        private RoutePointInfoFragment current;

        public RoutePointInfoFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Zero pages until the first load, so the pager asks for no fragments while points is
            // null.
            return points == null ? 0 : points.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives its id, its place and the total. For example, with points 12,
            // 7, 30, position 1 gets id 7, index 1 and count 3.
            RoutePointInfoFragment fragment = new RoutePointInfoFragment();

            Bundle args = new Bundle();
            args.putInt("ROUTE_POINT_ID_ARG", points.get(position));
            args.putInt("ROUTE_POINT_INDEX_ARG", position);
            args.putInt("ROUTE_POINT_COUNT_ARG", points.size());
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            RoutePointInfoFragment f = (RoutePointInfoFragment) object;
            Bundle args = f.getArguments();
            // A fragment still listed gets its new index, one whose id has left points gets
            // POSITION_NONE and is dropped, and one without arguments is left unchanged.
            int position = POSITION_UNCHANGED;
            if (args != null) {
                int routePointId = args.getInt("ROUTE_POINT_ID_ARG");
                position = points.indexOf(routePointId);
                if (position == -1) {
                    position = POSITION_NONE;
                }
            }
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The route point id doubles as the item id, so a page is tied to its point rather
            // than its slot.
            return points.get(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            current = (RoutePointInfoFragment) object;
        }
    }
}
