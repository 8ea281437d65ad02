/*
 * Shows the user's favorite points of interest as a list, loaded off the UI thread from a bound
 * DAO service and optionally filtered and highlighted by a search text. onStart binds the service,
 * and its connection callback starts the first load through loadData. The background task's result
 * replaces the shared pois field in updateView, which runs only from onPostExecute on the UI
 * thread, then refreshes the adapter and the empty view. onStop cancels any pending task and
 * unbinds, and a tapped row sends its destination id and poi id to the registered listener.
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

import com.syrivan.bo.Image;
import com.syrivan.bo.Poi;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

public class FavoriteListFragment extends ListFragment {

    public interface OnFavoriteChangedListener {
        public void onChanged(int destiantionId, int poiId);
    }

    /**
     * Starts as an empty list so getCount and doChanged work before the first load has finished.
     */
    private List<Poi> pois = Collections.emptyList();
    private LayoutInflater inflater;
    private OnFavoriteChangedListener onFavoriteChangedListener;
    private ProgressBar progressBar;
    private View emptyView;
    private ImageLoader imageLoader;
    private String searchText;

    /**
     * At most one load is kept: doLoadData cancels the previous task before starting a new one,
     * and onStop cancels too.
     */
    private AsyncTask<Void, Void, Data> task;

    private ServiceConnection daoConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            daoBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Loading starts here because loadData skips while daoBinder is null, so a search text
            // set before the connection is still used by this first load.
            daoBinder = (DaoService.DaoBinder) service;
            loadData();
        }
    };

    /**
     * Non-null only between a service connection and onStop or a disconnect; loadData checks it
     * before starting a task.
     */
    private DaoService.DaoBinder daoBinder;

    private class Data {
        List<Poi> pois;
    }

    private class FavoriteListAdapter extends BaseAdapter {

        private class ViewHolder {
            TextView titleTextView;
            TextView subTitleTextView;
            ImageView imageView;
        }

        @Override
        public int getCount() {
            return pois.size();
        }

        @Override
        public Object getItem(int position) {
            return pois.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Poi poi = (Poi) getItem(position);

            // A null convertView means a new row: it is inflated and its child views are cached in
            // a ViewHolder tag, which recycled rows then reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.event_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.sub_title);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // When Utils.hasText accepts searchText, the title goes through Utils.highlight;
            // otherwise the plain title is shown.
            viewHolder.titleTextView.setText(
                    Utils.hasText(searchText) ?
                            Utils.highlight(poi.getTitle(), searchText) :
                            poi.getTitle());
            viewHolder.subTitleTextView.setText(poi.getDestination().getTitle());

            Image image = poi.getImage();
            if (image != null) {
                // The path is the folder from Utils.getImagePath, then a slash, then the image's
                // MD5 file name, and it is stored as the view's tag before the same view is passed
                // to the loader.
                String path = Utils.getImagePath(getActivity(), image.getFolderName()) + "/" + image.getSrcMd5();
                viewHolder.imageView.setTag(path);
                imageLoader.load(path, viewHolder.imageView);
            } else {
                // Rows without an image set the default icon explicitly, so a recycled row does
                // not keep the previous poi's picture.
                viewHolder.imageView.setImageResource(R.drawable.icon_default);
            }

            return convertView;
        }

        /**
         * With one view type, any recycled row can be reused for any position.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorite_list_fragment, null);
        // The adapter is attached here, so it already exists when onStart sets the click listener
        // and a load later calls notifyDataSetChanged.
        setListAdapter(new FavoriteListAdapter());
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyView = view.findViewById(R.id.empty_list);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(getActivity());
        // One loader serves all rows of this fragment and is released in onDestroy.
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

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doChanged(position);
            }
        });

        // BIND_AUTO_CREATE creates the service if needed; loading waits for onServiceConnected.
        Intent intent = new Intent(getActivity(), DaoService.class);
        getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        cancelTask();
        // Unbinds whether or not onServiceConnected has set daoBinder.
        getActivity().unbindService(daoConnection);
        // Cleared by hand because unbindService does not call onServiceDisconnected.
        daoBinder = null;
        super.onStop();
    }

    private void cancelTask() {
        if (task != null) {
            // cancel(true) may interrupt the worker, and a cancelled AsyncTask skips
            // onPostExecute, so a stale result never replaces pois.
            task.cancel(true);
            task = null;
        }
    }

    private void doLoadData() {
        // Shown before the new task starts; only that task's onPostExecute hides it again.
        progressBar.setVisibility(View.VISIBLE);
        cancelTask();
        task = new AsyncTask<Void, Void, Data>() {
            @Override
            protected Data doInBackground(Void... params) {
                Data data = new Data();
                // Runs on a background thread and reads searchText as it is when the task runs.
                data.pois = daoBinder.findFavoritePois(searchText);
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
        this.pois = data.pois;
        // The empty view is shown for a null or zero-size result and hidden otherwise.
        emptyView.setVisibility(pois == null || pois.size() == 0 ? View.VISIBLE : View.GONE);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Entry point for reloads, such as after setSearchText; it does nothing until the service is
     * bound, and the connection callback then loads.
     */
    public void loadData() {
        if (daoBinder != null)
            doLoadData();
    }

    private void doChanged(int position) {
        // The size check ignores a click on a position beyond the current list.
        if (onFavoriteChangedListener != null && position < pois.size()) {
            Poi poi = pois.get(position);
            onFavoriteChangedListener.onChanged(poi.getDestination().getId(), poi.getId());
        }
    }

    public OnFavoriteChangedListener getOnFavoriteChangedListener() {
        return onFavoriteChangedListener;
    }

    public void setOnFavoriteChangedListener(OnFavoriteChangedListener onFavoriteChangedListener) {
        this.onFavoriteChangedListener = onFavoriteChangedListener;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Stores the text only; loadData must be called for the list to change.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

}
