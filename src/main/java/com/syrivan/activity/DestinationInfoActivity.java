/*
 * Shows a pager of destination info pages, one fragment per destination id, and selects the page
 * for the id passed in the intent. Data comes from DaoService, bound in onStart and unbound in
 * onStop. Loading runs on an AsyncTask only while the binder is set, so the load asked for from
 * onCreate does nothing and the first real load starts in onServiceConnected. A new intent whose
 * id is already in the list only moves the pager; any other id triggers a reload.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.syrivan.bo.Destination;
import com.syrivan.service.DaoService;

import java.util.List;

import ru.evsaria.syrivan.R;

/**
 * Activity показывает информацию по местам.
 */
public class DestinationInfoActivity extends BaseTabActivity
{
    public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
    public static final String SHOW_ALL_EXTRA = "SHOW_ALL_EXTRA";

    public static final String OPEN_FROM_NOTIFICATION_EXTRA = "OPEN_FROM_NOTIFICATION_EXTRA";

    private ViewPager pager;
    private DestinationInfoFragmentAdapter adapter;

    /**
     * Задание, загружающее данные
     */
    private AsyncTask<Void, Void, Data> task;

    /**
     * ID места, по которому нужно показать информацию
     */
    private int destinationId;
    /**
     * Список загруженных мест
     */
    private List<Integer> destinations;
    /**
     * Флаг, указыватель, что нужно показывать полную информацию о месте
     */
    private boolean showAll;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.destination_info_activity);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new DestinationInfoFragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        updateFromIntent();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Intent intent = new Intent(this, DaoService.class);
        bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop()
    {
        cancelTask();
        // The loaded list survives the unbind; on the next onStart the rebind calls
        // loadData(false), which leaves a non-empty list alone.
        unbindService(daoConnection);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent in updateFromIntent read the new extras instead of the
        // launching ones.
        setIntent(intent);
        updateFromIntent();
    }

    private ServiceConnection daoConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            daoBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            daoBinder = (DaoService.DaoBinder) service;
            loadData(false);
        }
    };

    private DaoService.DaoBinder daoBinder;

    private void updateFromIntent()
    {
        // Missing extras give id -1 and showAll true; showAll only takes effect through a load,
        // not through a position-only update.
        destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
        showAll = getIntent().getBooleanExtra(SHOW_ALL_EXTRA, true);
        if (destinations != null && destinations.contains(destinationId))
        {
            updatePosition();
        }
        else
        {
            loadData(true);
        }
    }

    private void cancelTask()
    {
        if (task != null)
        {
            // A cancelled AsyncTask skips onPostExecute, so a stopped or superseded load never
            // writes destinationId or replaces the list.
            task.cancel(true);
            task = null;
        }
    }

    private void loadData(final boolean reload)
    {
        // A forced reload, or a missing or empty list, starts a load, but only while the service
        // is bound; otherwise the call is dropped and onServiceConnected asks again.
        if ((reload || destinations == null || destinations.size() <= 0) && daoBinder != null)
        {
            cancelTask();
            task = new AsyncTask<Void, Void, Data>()
            {
                // The task's own copy of the id, taken on the main thread and handed back after.
                private int destinationId = DestinationInfoActivity.this.destinationId;

                @Override
                protected Data doInBackground(Void... params)
                {
                    Data data = new Data();
                    Destination destination = daoBinder.findDestination(destinationId);
                    // This climbs at most two parents while the destination has a parent and is
                    // not loaded. The ancestor's id goes back to destinationId after the load, so
                    // the pager selects that ancestor.
                    if (destination.getParent() != null && !destination.isLoaded())
                    {
                        destinationId = destination.getParent().getId();
                        destination = daoBinder.findDestination(destinationId);
                        if (destination.getParent() != null && !destination.isLoaded())
                        {
                            destinationId = destination.getParent().getId();
                        }
                    }
                    // Example: for id 7 whose parent 3 is not loaded, and 3 whose parent 1 is also
                    // not loaded, the list is fetched for id 1.
                    data.destinations = daoBinder.findDestinationsForInfo(destinationId, showAll);
                    return data;
                }

                @Override
                protected void onPostExecute(Data result)
                {
                    // This runs on the main thread, before updateView reads the id to pick the
                    // page.
                    DestinationInfoActivity.this.destinationId = destinationId;
                    updateView(result);
                }
            }.execute();
        }
    }

    private void updateView(Data data)
    {
        destinations = data.destinations;
        // indexOf gives the page for the current id, or -1 when the list lacks it; the adapter
        // receives both the pager and that index.
        adapter.notifyDataSetChanged(pager, destinations.indexOf(destinationId));
    }

    private void updatePosition()
    {
        pager.setCurrentItem(destinations.indexOf(destinationId));
    }

    public class DestinationInfoFragmentAdapter extends SyrivanFragmentPagerAdapter
    {
        private DestinationInfoFragment current;

        public DestinationInfoFragmentAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return destinations == null ? 0 : destinations.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            DestinationInfoFragment fragment = new DestinationInfoFragment();
            Bundle bundle = new Bundle();
            // Each fragment carries its destination id as an argument, which getItemPosition reads
            // back after the list changes.
            bundle.putInt("DESTINATION_ID_ARG", destinations.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // After a reload, a fragment whose id is still listed moves to that id's new index,
            // and one whose id is gone gets POSITION_NONE; one without arguments gets -1, the
            // value of POSITION_UNCHANGED.
            DestinationInfoFragment fragment = (DestinationInfoFragment) object;
            Bundle bundle = fragment.getArguments();
            int item = -1;
            if (bundle != null)
            {
                item = destinations.indexOf(bundle.getInt("DESTINATION_ID_ARG"));
                if (item == -1)
                {
                    item = POSITION_NONE;
                }
            }
            return item;
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the destination id instead of the position, so the same destination keeps
            // one item id when the list is reordered.
            return destinations.get(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            // The fragment that becomes primary is remembered and told to send its statistics.
            current = (DestinationInfoFragment) object;
            if (current != null)
            {
                current.sendStat();
            }
        }
    }

    /**
     * Holder that carries the id list from the background step to onPostExecute.
     */
    private class Data
    {
        List<Integer> destinations;
    }
}
