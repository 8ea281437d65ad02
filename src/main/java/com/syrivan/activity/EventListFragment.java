/*
 * Lists the events of one destination, chosen by setDestinationId. The fragment binds to
 * DaoService in onCreate. loadData starts a load only once the binder is connected and
 * destinationId is not -1, so a load is triggered by the connection, by an id change or by
 * onStart. The AsyncTask fetches the destination and its events, and updateView stores them, loads
 * the destination's flag and refreshes the adapter. The event list contains the marker objects
 * Event.EDITOR_CHOICE and Event.OTHERS, which are drawn as section headers. Tapping a regular row
 * reports the destination and event ids to OnEventChangedListener.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrivan.bo.Destination;
import com.syrivan.bo.Event;
import com.syrivan.bo.Image;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

public class EventListFragment extends ListFragment {

    /**
     * Starts empty rather than null, so the adapter reports zero rows before the first load.
     */
    private List<Event> events = Collections.emptyList();

    /**
     * -1 means unset; loadData does nothing until a real id is given.
     */
    private int destinationId = -1;

    private OnEventChangedListener onEventChangedListener;

    private LayoutInflater inflater;

    private AsyncTask<Void, Void, Data> task;

    private ImageLoader imageLoader;

    private ProgressBar progressBar;
    private String editorsChoiceText;
    private String othersText;
    private ImageView imageViewFlag;
    private Destination destination;
    private DaoService.DaoBinder daoBinder;
    private ServiceConnection daoConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            daoBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            daoBinder = (DaoService.DaoBinder) binder;
            // The connection may arrive before or after setDestinationId; loadData proceeds only
            // once both are ready.
            EventListFragment.this.loadData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.event_list_fragment, null);
        // The adapter reads the events field directly, so updateView only has to replace the field
        // and notify.
        setListAdapter(new EventListAdapter());

        imageViewFlag = (ImageView) view.findViewById(R.id.flag_image_h);
        TextView textViewName = (TextView) view.findViewById(R.id.name);

        textViewName
                .setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf"));

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editorsChoiceText = getString(R.string.editors_choice);
        othersText = getString(R.string.others);

        inflater = LayoutInflater.from(getActivity());
        imageLoader = new ImageLoader(getActivity(), true);

        Intent intent = new Intent(getActivity(), DaoService.class);
        // Bound for the fragment's whole life, from onCreate to onDestroy, rather than per start.
        getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The loader created in onCreate is released here, at the matching end of life.
        imageLoader.release();

        // The bind of onCreate is released whether or not the service is connected.
        getActivity().unbindService(daoConnection);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                doChanged(position);
            }
        });
        // A load that onStop cancelled before its result arrived starts again.
        if (destination == null) {
            loadData();
        }
    }

    @Override
    public void onStop() {
        // A cancelled load never reaches onPostExecute, so events keeps its previous value until
        // onStart loads again.
        cancelTask();
        super.onStop();
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private void doLoadData() {
        // Hidden only in onPostExecute, so after a cancelled load it stays visible until a later
        // load completes.
        progressBar.setVisibility(View.VISIBLE);

        cancelTask();
        task = new AsyncTask<Void, Void, Data>() {

            @Override
            protected Data doInBackground(Void... params) {
                Data data = new Data();
                // Runs on a background thread: the destination and its events, both keyed by
                // destinationId.
                data.destination = daoBinder.findDestination(destinationId);
                data.events = daoBinder.findEventsForDestination(destinationId);
                return data;
            }

            @Override
            protected void onPostExecute(Data result) {
                progressBar.setVisibility(View.GONE);
                updateView(result);
            }

        }.execute();
    }

    private void updateView(Data data) {
        events = data.events;
        destination = data.destination;
        // Expects the loaded destination and its root to be non-null. The flag comes from the
        // root's folder plus "/flag_horizontal".
        imageLoader.load(Utils.getImagePath(getActivity(),
                destination.getRoot().getFolderName()) + "/flag_horizontal", imageViewFlag);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    public void loadData() {
        if (daoBinder != null && destinationId != -1) {
            doLoadData();
        }
    }

    private void doChanged(int position) {
        // Positions past the end of the list are ignored, the view type those on section headers.
        if (onEventChangedListener != null && position < events.size() && getListAdapter().getItemViewType(position) == 0) {
            // The click position indexes events directly, because the adapter has one row per list
            // entry, headers included.
            Event event = events.get(position);
            onEventChangedListener.onChanged(destinationId, event.getId());
        }
    }

    public int getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(int destinationId) {
        // Reloads only on an actual change, so repeated calls with the same id start no new query.
        boolean changed = (this.destinationId != destinationId);
        this.destinationId = destinationId;
        if (changed) {
            loadData();
        }
    }

    public OnEventChangedListener getOnEventChangedListener() {
        return onEventChangedListener;
    }

    public void setOnEventChangedListener(OnEventChangedListener onEventChangedListener) {
        this.onEventChangedListener = onEventChangedListener;
    }

    public Destination getDestination() {
        return destination;
    }

    public interface OnEventChangedListener {
        void onChanged(int destinationId, int eventId);
    }

    /**
     * Rows map one-to-one onto events, header markers included, and use two view types.
     */
    private class EventListAdapter extends BaseAdapter {
        private class ViewHolder {
            TextView titleTextView;
            TextView subTitleTextView;
            ImageView imageView;
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Event item = (Event) getItem(position);
            switch (getItemViewType(position)) {
                case 0:
                    // getViewTypeCount returns 2, so a recycled convertView passed here was built
                    // by this same case with a ViewHolder tag.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.event_item, null);

                        ViewHolder viewHolder = new ViewHolder();
                        viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
                        viewHolder.subTitleTextView = (TextView) convertView
                                .findViewById(R.id.sub_title);
                        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);

                        convertView.setTag(viewHolder);
                    }

                    ViewHolder viewHolder = (ViewHolder) convertView.getTag();

                    viewHolder.titleTextView.setText(item.getTitle());
                    viewHolder.subTitleTextView.setText(item.getDestination().getTitle());

                    Image image = item.getImage();
                    if (image != null) {
                        String path = Utils.getImagePath(getActivity(), image.getFolderName()) + "/"
                                + image.getSrcMd5();
                        viewHolder.imageView.setTag(path);
                        imageLoader.load(path, viewHolder.imageView);
                    } else {
                        // The default icon replaces any image left over from a recycled row.
                        viewHolder.imageView.setImageResource(R.drawable.icon_default);
                    }

                    break;
                case 1:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_category_title, null);
                    }
                    TextView textView = (TextView) convertView;
                    // Header rows pick their label by marker identity: editor's choice text for
                    // EDITOR_CHOICE, the others text otherwise.
                    textView.setText(item == Event.EDITOR_CHOICE ? editorsChoiceText : othersText);
                    break;
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            Event item = (Event) getItem(position);
            // Type 1 for the two marker objects, compared by identity, and 0 for every other
            // event.
            return (item == Event.EDITOR_CHOICE || item == Event.OTHERS) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    };

    private class Data {
        Destination destination;
        List<Event> events;
    }

}
