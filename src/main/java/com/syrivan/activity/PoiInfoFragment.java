/*
 * Displays one POI's details and image, with a favorite toggle in the options menu, using the
 * settings that PoiInfoActivity's adapter places in the fragment arguments. Each onStart binds
 * DaoService and each onStop unbinds it. When the binder arrives, loadData either renders the
 * cached Data at once or fetches the POI, its first image and its favorite flag on a background
 * task, then fills the views. The host activity calls hideFavorite, showFavorite and sendStat as
 * pages are dragged and become primary.
 */
package com.syrivan.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrivan.bo.Image;
import com.syrivan.bo.Poi;
import com.syrivan.misc.CrashlyticsTracker;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.List;

import ru.evsaria.syrivan.R;

public class PoiInfoFragment extends Fragment {

    public static final String LOCATION_ARG     = "LOCATION_ARG";
    public static final String POI_ID_ARG       = "POI_ID_ARG";
    public static final String DESTINATION_ID_ARG = "DESTINATION_ID_ARG";
    public static final String EDITORS_CHOICE_ARG = "EDITORS_CHOICE_ARG";

    private View               textViewMegafonChooseView;
    private TextView           textViewMegafonChoose;
    private TextView           descriptionTextView;
    private TextView           titleTextView;

    private ImageView          flagImageView;
    private ImageView          imageView;
    private ImageLoader        imageLoader;

    private TextView           distanceTextView;
    private TextView           addressTextView;
    private TextView           workingHoursTextView;
    private TextView           priceTextView;
    private TextView           gpsValuesTextView;
    private TextView           webSiteTextView;

    private View               distanceView;
    private View               toMapView;
    private View               toMapOfflineView;
    private View               addressView;
    private View               workingHoursView;
    private View               priceView;
    private View               gpsValuesView;
    private View               webSiteView;

    private ScrollView         scrollViewDetails;
    private MenuItem           favotiteMenuItem;

    private Location           location;
    private int                poiId;
    private int                destinationId;
    private boolean            editorsChoice;
    private DaoService.DaoBinder daoBinder;
    /**
     * Null until the first load completes. Once it is set, later binds render it again without
     * querying the DAO.
     */
    private Data               data;
    /**
     * The running detail load, or null; cancelled in onStop.
     */
    private AsyncTask<Void, Void, Data> task;
    /**
     * The running favorite toggle, or null; a non-null value makes further taps do nothing until
     * it finishes.
     */
    private AsyncTask<Void, Void, Boolean> taskFav;

    /**
     * Set once the POI view has been reported, so sendStat sends at most one report per fragment
     * instance.
     */
    private boolean            statSended;

    /**
     * Connected anew on every onStart. Each connection triggers loadData, which is how the view is
     * filled after both the first start and any later restart.
     */
    private ServiceConnection  daoConnection = new ServiceConnection() {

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        imageLoader = new ImageLoader(getActivity(), false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments every setting falls back to -1, false or null. A poiId of -1 keeps
        // loadData from querying.
        poiId = bundle != null ? bundle.getInt(POI_ID_ARG) : -1;
        destinationId = bundle != null ? bundle.getInt(DESTINATION_ID_ARG) : -1;
        editorsChoice = bundle != null ? bundle.getBoolean(EDITORS_CHOICE_ARG) : false;
        location = bundle != null ? bundle.getParcelable(LOCATION_ARG) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.poi_info_fragment, null);

        textViewMegafonChoose = (TextView)view.findViewById(R.id.megafon_choose);
        textViewMegafonChooseView = view.findViewById(R.id.megafon_choose_view);

        descriptionTextView = (TextView)view.findViewById(R.id.description);
        titleTextView = (TextView)view.findViewById(R.id.title);
        // The title font is read from the app's assets each time the view is created.
        titleTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf"));
        flagImageView = (ImageView)view.findViewById(R.id.flag_image_h);

        imageView = (ImageView)view.findViewById(R.id.image);

        scrollViewDetails = (ScrollView)view.findViewById(R.id.details);

        distanceView = view.findViewById(R.id.distance);
        toMapView = view.findViewById(R.id.to_map);
        toMapOfflineView = view.findViewById(R.id.to_map_offline);
        addressView = view.findViewById(R.id.address);
        workingHoursView = view.findViewById(R.id.working_hours);
        priceView = view.findViewById(R.id.price);
        webSiteView = view.findViewById(R.id.web_site);
        gpsValuesView = view.findViewById(R.id.gps_values);

        distanceTextView = (TextView)view.findViewById(R.id.distance_text);
        addressTextView = (TextView)view.findViewById(R.id.address_text);
        workingHoursTextView = (TextView)view.findViewById(R.id.working_hours_text);
        priceTextView = (TextView)view.findViewById(R.id.price_text);
        addressTextView = (TextView)view.findViewById(R.id.address_text);
        webSiteTextView = (TextView)view.findViewById(R.id.web_site_text);
        gpsValuesTextView = (TextView)view.findViewById(R.id.gps_values_text);

        // The details stay invisible until updateView has filled them.
        hideContent();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        CrashlyticsTracker.onStartSession();

        Intent daoService = new Intent(getActivity(), DaoService.class);
        // Binding goes through the activity's context, and onStop unbinds through the same
        // context.
        getActivity().bindService(daoService, daoConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // A cancelled task skips onPostExecute, so a load that finishes after stop neither stores
        // data nor touches the views.
        cancelTask();

        // The shown bitmap is recycled and cleared when the page stops. The next loadData after
        // rebinding reloads it through updateView and updateGallery.
        if (imageView.getDrawable() != null) {
            ((BitmapDrawable)imageView.getDrawable()).getBitmap().recycle();
            imageView.setImageDrawable(null);
        }

        // Unbinds whether or not the connection delivered a binder.
        getActivity().unbindService(daoConnection);
        super.onStop();

        CrashlyticsTracker.onStopSession();
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Cached data is rendered at once. Otherwise the details are hidden, and a query starts only
     * when a binder is present and a POI id is known.
     */
    public void loadData() {
        if (data != null) {
            updateView();
        } else {
            hideContent();

            if (daoBinder != null && poiId != -1) {
                doLoadData();
            }
        }
    }

    /**
     * The lint suppression covers the version-guarded executeOnExecutor call below.
     */
    @SuppressLint("NewApi")
    private void doLoadData() {
        cancelTask();
        task = new AsyncTask<Void, Void, Data>() {

            @Override
            protected Data doInBackground(Void... params) {
                Data data = new Data();
                data.poi = daoBinder.findPoi(poiId);
                List<Image> images = daoBinder.findImagesForPoi(poiId, 1);
                // Takes the first image returned, or null when the DAO returns null or an empty
                // list.
                data.image = images == null || images.size() == 0 ? null : images.get(0);
                // When the POI is not found, the favorite flag stays false and no favorite lookup
                // is made.
                data.favorite = data.poi != null ? daoBinder.isPoiFavorite(data.poi.getStringId()) : false;
                return data;
            }

            @Override
            protected void onPostExecute(Data result) {
                // Stored so that later calls to loadData and showFavorite can work from the
                // result.
                data = result;
                updateView();
            }

        };
        // From Honeycomb on, plain execute() runs tasks one after another. The thread pool lets
        // each page's load run alongside the other pages and the activity's list load instead of
        // queueing behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * The favorite icon, texts and image are filled first, and the details are revealed last.
     */
    private void updateView() {
        updateFavorite();
        updateTexts();
        updateGallery();

        showContent();
    }

    private void updateTexts() {
        // When the POI was not found, the text views are left untouched, though updateView still
        // reveals the details.
        if (data != null && data.poi != null) {
            textViewMegafonChoose.setVisibility(data.poi.isMegafon() ? View.VISIBLE : View.GONE);
            textViewMegafonChooseView.setVisibility(data.poi.isMegafon() ? View.VISIBLE : View.GONE);
            titleTextView.setText(data.poi.getFullTitle());
            // The flag image is read from the image folder of the POI's root destination, under
            // the name flag_horizontal.
            imageLoader.load(Utils.getImagePath(getActivity(), data.poi.getDestination().getRoot().getFolderName()) + "/flag_horizontal", flagImageView);

            // A distance appears only in GPS mode, measured from the location passed in the
            // arguments.
            if (location != null) {
                double distance = Utils.calcDistance(location.getLatitude(), location.getLongitude(), data.poi);
                distanceTextView.setText(Utils.formatDistance(distance));
                distanceView.setVisibility(View.VISIBLE);
            } else {
                distanceView.setVisibility(View.GONE);
            }

            // Latitude and longitude both exactly 0 count as no coordinates, which hides the
            // coordinates row and both map buttons.
            if (data.poi.getLat() == 0 && data.poi.getLng() == 0) {
                toMapOfflineView.setVisibility(View.GONE);
                gpsValuesView.setVisibility(View.GONE);
                toMapView.setVisibility(View.GONE);
            } else {
                gpsValuesView.setVisibility(View.VISIBLE);
                final String gps = Utils.formatLocations(data.poi.getLat(), data.poi.getLng());
                gpsValuesTextView.setText(gps);
                // A long press copies the formatted coordinates. Returning false leaves the event
                // unconsumed.
                gpsValuesView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Utils.copy(getActivity(), gps);
                        return false;
                    }
                });

                // The online map button stays hidden when the POI has coordinates too, so only the
                // offline map can be opened from here.
                toMapView.setVisibility(View.GONE);

                // The offline map button appears only when the destination's map is loaded.
                if (data.poi.getDestination().isMapLoaded()) {
                    toMapOfflineView.setVisibility(View.VISIBLE);
                    toMapOfflineView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openOfflineMap(data.poi);
                        }
                    });
                } else {
                    toMapOfflineView.setVisibility(View.GONE);
                }
            }

            // The address row is filled and made copyable by long press only when the address has
            // text; otherwise the row is hidden.
            final String address = data.poi.getAddress();
            if (Utils.hasText(address)) {
                addressView.setVisibility(View.VISIBLE);
                addressTextView.setText(address);
                addressView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Utils.copy(getActivity(), address);
                        return false;
                    }
                });
            } else {
                addressView.setVisibility(View.GONE);
            }

            // The description, price and working hours each show their row only when they have
            // text, and they are rendered through Utils.processHtml instead of setText.
            if (Utils.hasText(data.poi.getDescription())) {
                descriptionTextView.setVisibility(View.VISIBLE);
                Utils.processHtml(descriptionTextView, data.poi.getDescription());
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }

            if (Utils.hasText(data.poi.getPrice())) {
                priceView.setVisibility(View.VISIBLE);
                Utils.processHtml(priceTextView, data.poi.getPrice());
            } else {
                priceView.setVisibility(View.GONE);
            }

            if (Utils.hasText(data.poi.getWorkingHours())) {
                workingHoursView.setVisibility(View.VISIBLE);
                Utils.processHtml(workingHoursTextView, data.poi.getWorkingHours());
            } else {
                workingHoursView.setVisibility(View.GONE);
            }

            if (Utils.hasText(data.poi.getWebsiteUrl())) {
                webSiteView.setVisibility(View.VISIBLE);
                webSiteTextView.setText(data.poi.getWebsiteUrl());
                webSiteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The browser opens only after the user accepts the confirmation dialog
                        // shown by Utils.confirmForIntenet.
                        Utils.confirmForIntenet(getActivity(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(data.poi.getWebsiteUrl()));
                                startActivity(intent);
                            }
                        });
                    }
                });
            } else {
                webSiteView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the same internet confirmation as the website link before calling openMap.
     */
    private void openMapWithConfirm(final Poi poi) {
        Utils.confirmForIntenet(getActivity(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openMap(poi);
            }
        });
    }

    /**
     * Records the online map opening, then passes this page's POI id and settings to MapsActivity
     * under the same extra keys that PoiInfoActivity reads.
     */
    private void openMap(Poi poi) {
        CrashlyticsTracker.trackPOIMapOnline(poi);

        Intent intent = new Intent(getActivity(), MapsActivity.class);
        intent.putExtra("POI_ID_EXTRA", poi.getId());
        intent.putExtra("LOCATION_EXTRA", location);
        intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
        intent.putExtra("EDITORS_CHOICE_EXTRA", editorsChoice);
        getActivity().startActivity(intent);
    }

    /**
     * Records the offline map opening and starts OfflineMapActivity with the same extras as
     * openMap, plus the destination's map URL.
     */
    private void openOfflineMap(Poi poi) {
        CrashlyticsTracker.trackPOIMapOffline(poi);

        Intent intent = new Intent(getActivity(), OfflineMapActivity.class);
        intent.putExtra("POI_ID_EXTRA", poi.getId());
        intent.putExtra("LOCATION_EXTRA", location);
        intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
        intent.putExtra("EDITORS_CHOICE_EXTRA", editorsChoice);

        intent.putExtra("MAP_URL_EXTRA", poi.getDestination().getMapUrl());
        getActivity().startActivity(intent);
    }

    private void showContent() {
        scrollViewDetails.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the details' layout space while they are hidden.
     */
    private void hideContent() {
        scrollViewDetails.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing until onCreateOptionsMenu has created the item. Before data is loaded, the star
     * shows as off but the item is still made visible.
     */
    private void updateFavorite() {
        if (favotiteMenuItem != null) {
            favotiteMenuItem.setIcon(data != null && data.favorite ? R.drawable.ic_menu_star_on
                : R.drawable.ic_menu_star_off);
            favotiteMenuItem.setVisible(true);
        }
    }

    /**
     * Called by the host activity while the pager is being dragged.
     */
    public void hideFavorite() {
        if (favotiteMenuItem != null) {
            favotiteMenuItem.setVisible(false);
        }
    }

    /**
     * Shows the item again only once a POI has been loaded, so a page still loading keeps it
     * hidden.
     */
    public void showFavorite() {
        if (favotiteMenuItem != null && data != null && data.poi != null) {
            favotiteMenuItem.setVisible(true);
        }
    }

    /**
     * Ignored while a toggle is in flight or before a POI is loaded. The DAO flips the stored flag
     * and returns the new state.
     */
    private void toggleFavorite() {
        if (taskFav == null && data != null && data.poi != null) {
            taskFav = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return daoBinder.togglePoiFavorite(data.poi.getStringId());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Clearing the task first lets the next tap start a new toggle. The data check
                    // covers data having been cleared meanwhile.
                    taskFav = null;
                    if (data != null) {
                        data.favorite = result;
                    }
                    updateFavorite();
                }

            }.execute();
        }
    }

    /**
     * The image file is the image's folder path plus its source checksum as the file name, and the
     * image's parent container is shown with it.
     */
    private void updateGallery() {
        if (data != null && data.image != null) {
            imageLoader.load(Utils.getImagePath(getActivity(), data.image.getFolderName()) + "/" + data.image.getSrcMd5(),
                imageView);
            ((View)imageView.getParent()).setVisibility(View.VISIBLE);
        } else {
            // Clears any previous image and hides its parent container when the POI has no image.
            imageView.setImageDrawable(null);
            ((View)imageView.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Called by the pager adapter whenever this page is primary. If the POI has not loaded yet,
     * nothing is sent and the flag stays false, so a later call can still send.
     */
    public void sendStat() {
        if (!statSended && data != null && data.poi != null) {
            CrashlyticsTracker.sendPOI(data.poi);
            statSended = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The item is added hidden, and the updateFavorite call below sets its icon and shows it.
        favotiteMenuItem = menu.add(0, 1, 0, R.string.favorites);
        MenuItemCompat.setShowAsAction(favotiteMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        favotiteMenuItem.setVisible(false);
        // Returning true marks the click as handled after the toggle starts.
        favotiteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toggleFavorite();
                return true;
            }
        });
        updateFavorite();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onDestroyOptionsMenu() {
    }

    /**
     * Bundles the loaded POI, its first image and its favorite flag so that they reach the UI
     * thread together.
     */
    private class Data {
        Poi    poi;
        Image  image;
        boolean favorite;
    }

}
