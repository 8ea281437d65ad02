/*
 * Shows the details of one event, whose id is read from the fragment arguments. onStart binds to
 * DaoService, and the connection callback calls updateView. updateView starts an AsyncTask that
 * fetches the event, its destinations and its intervals off the UI thread. updateTexts(Data) then
 * fills the title, flag, where, when and site rows, the image and the HTML description, and swaps
 * the progress bar for the details. The result is kept in the data field, so later updateView
 * calls redraw without a new query. onStop cancels any pending load, recycles the shown bitmap and
 * unbinds; getDestination and sendStat expose the loaded event to callers.
 */
package com.syrivan.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrivan.bo.Destination;
import com.syrivan.bo.Event;
import com.syrivan.bo.EventDestination;
import com.syrivan.bo.EventInterval;
import com.syrivan.bo.Image;
import com.syrivan.misc.CrashlyticsTracker;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ru.evsaria.syrivan.R;

public class EventInfoFragment extends Fragment {

    /**
     * Argument key whose int value is the id of the event to show; read in onActivityCreated.
     */
    public static final String EVENT_ID_ARG = "EVENT_ID_ARG";

    private TextView textViewName;
    private TextView textViewDescription;
    private ImageView imageViewFlag;
    private ImageView imageView;

    private TextView siteTextView;
    private View siteView;

    private TextView whereTextView;
    private View whereView;

    private TextView whenTextView;
    private View whenView;

    private ImageLoader imageLoader;
    /**
     * Non-null only while DaoService is connected; the background query in updateTexts() reads it.
     */
    private DaoService.DaoBinder daoBinder;

    /**
     * The latest load, if any. cancelTask cancels and clears it, so a superseded load never
     * delivers its result.
     */
    private AsyncTask<Void, Void, Data> task;

    private ServiceConnection daoConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            daoBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            daoBinder = (DaoService.DaoBinder) binder;
            // Connection happens after onStart, which runs after onActivityCreated, so eventId is
            // already set when this triggers the first load.
            updateView();
        }

    };

    /**
     * Is -1 only when there is no arguments bundle; with a bundle lacking the key, getInt yields
     * 0. updateView loads nothing for -1.
     */
    private int eventId;
    /**
     * Once set, updateView reuses this instead of querying again, for example after the service
     * reconnects on the next onStart.
     */
    private Data data;

    private ProgressBar progressBar;
    private ScrollView scrollViewDetails;

    /**
     * Makes sendStat report the event at most once per fragment instance.
     */
    private boolean statSended;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        eventId = args != null ? args.getInt(EVENT_ID_ARG) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.event_info_fragment, null);

        textViewDescription = (TextView) view.findViewById(R.id.description);
        textViewName = (TextView) view.findViewById(R.id.name);
        // The typeface is created from the asset file each time the view is created.
        textViewName
                .setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf"));

        imageViewFlag = (ImageView) view.findViewById(R.id.flag_image_h);
        imageView = (ImageView) view.findViewById(R.id.image);
        scrollViewDetails = (ScrollView) view.findViewById(R.id.details);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        whereView = view.findViewById(R.id.where);
        whenView = view.findViewById(R.id.when);
        siteView = view.findViewById(R.id.site);

        whereTextView = (TextView) view.findViewById(R.id.where_text);
        whenTextView = (TextView) view.findViewById(R.id.when_text);
        siteTextView = (TextView) view.findViewById(R.id.site_text);

        imageLoader = new ImageLoader(getActivity(), false);

        // Starts with the progress bar visible and the details invisible, until updateTexts(Data)
        // calls showContent.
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
        Intent intent = new Intent(getActivity(), DaoService.class);
        // Binding is asynchronous: daoConnection.onServiceConnected later stores the binder and
        // calls updateView.
        getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
        CrashlyticsTracker.onStartSession();
    }

    @Override
    public void onStop() {
        cancelTask();
        // The bitmap is recycled and the drawable cleared. After the next onStart the connection's
        // updateView redraws from cached data, and updateGallery loads the image again.
        if (imageView.getDrawable() != null) {
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
            imageView.setImageDrawable(null);
        }
        // The bind of onStart is released whether or not the service is connected.
        getActivity().unbindService(daoConnection);
        super.onStop();
        CrashlyticsTracker.onStopSession();
    }

    private void cancelTask() {
        if (task != null) {
            // cancel(true) interrupts the worker thread if it is running and makes AsyncTask skip
            // onPostExecute.
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Observer for data changed
     */
    public void updateView() {
        // Cached data only needs the views refreshed, with no query.
        if (data != null) {
            updateTexts(data);
        } else {
            hideContent();

            // If the binder is missing or the id is -1, nothing loads and the progress bar stays
            // visible.
            if (daoBinder != null && eventId != -1) {
                updateTexts();
            }
        }
    }

    @SuppressLint("NewApi")
    private void updateTexts() {
        cancelTask();
        task = new AsyncTask<Void, Void, Data>() {

            @Override
            protected Data doInBackground(Void... params) {
                Data data = new Data();
                data.event = daoBinder.findEvent(eventId);
                data.destinations = daoBinder.findEventDestinations(eventId);
                data.intervals = daoBinder.findEventIntervals(eventId);
                return data;
            }

            @Override
            protected void onPostExecute(Data result) {
                // Runs on the UI thread, and only if the task was not cancelled.
                updateTexts(result);
            }

        };
        // From Honeycomb on, plain execute() queues tasks on a serial executor. The thread pool
        // lets this load run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private void updateTitle(String title, boolean animated) {
        textViewName.setText(title);
        if (animated) {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_in);
            textViewName.startAnimation(fadeInAnimation);
        }
    }

    /**
     * Update view with object
     * 
     * @param data
     */
    private void updateTexts(Data data) {
        // Cached before drawing, so updateView can redraw later without a new query.
        this.data = data;
        updateTitle(data.event.getTitle(), false);
        
        // The flag path is the image folder of the event destination's root plus
        // "/flag_horizontal". It expects the event, its destination and that root to be non-null.
        imageLoader.load(Utils.getImagePath(getActivity(), data.event.getDestination().getRoot()
                .getFolderName())
                + "/flag_horizontal", imageViewFlag);

        // Each of the where, when and site rows is shown only when its text is non-empty.
        // Otherwise it is set to GONE so it takes no space.
        String where = formatWhere(data.event, data.destinations);
        if (Utils.hasText(where)) {
            whereView.setVisibility(View.VISIBLE);
            whereTextView.setText(where);
        } else {
            whereView.setVisibility(View.GONE);
        }

        String when = formatWhen(data.intervals);
        if (Utils.hasText(when)) {
            whenView.setVisibility(View.VISIBLE);
            whenTextView.setText(when);
        } else {
            whenView.setVisibility(View.GONE);
        }

        final String site = data.event.getSite();
        if (Utils.hasText(site)) {
            siteView.setVisibility(View.VISIBLE);
            siteTextView.setText(site);
            // A tap opens the URL, after a confirmation if one is enabled. A long press copies it.
            // Returning false leaves the long click unconsumed.
            siteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrlWithConfirm(site);
                }
            });
            siteView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Utils.copy(getActivity(), site);
                    return false;
                }
            });
        } else {
            siteView.setVisibility(View.GONE);
        }

        updateGallery(data.event);

        if (Utils.hasText(data.event.getDescription())) {
            textViewDescription.setVisibility(View.VISIBLE);
            // The description is rendered as HTML by Utils.processHtml, not set as plain text.
            Utils.processHtml(textViewDescription, data.event.getDescription());
        } else {
            textViewDescription.setVisibility(View.GONE);
        }

        showContent();
    }

    private void openUrlWithConfirm(final String site) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference defaults to true, so the dialog is shown unless the setting is turned
        // off.
        boolean confirm = preferences.getBoolean("pref_confirm_on_internet", true);
        if (!confirm) {
            openUrl(site);
        } else {
            // The cancel button has no listener and the dialog is cancelable, so cancelling or
            // dismissing it does nothing.
            new AlertDialog.Builder(getActivity()).setMessage(getActivity().getString(R.string.internet_connection_required_confirm))
                    .setCancelable(true).setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openUrl(site);
                        }
                    }).setNegativeButton(R.string.btn_cancel, null).create().show();
        }
    }

    private void openUrl(String site) {
        // If no installed app handles the URI, the tap opens nothing.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
        try {
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            // nothing can open it
        }
    }

    private void showContent() {
        progressBar.setVisibility(View.GONE);
        scrollViewDetails.setVisibility(View.VISIBLE);
    }

    private void hideContent() {
        progressBar.setVisibility(View.VISIBLE);
        scrollViewDetails.setVisibility(View.INVISIBLE);
    }

    private void updateGallery(Event event) {

        // Uses the full image when there is one, otherwise the thumbnail, otherwise none.
        Image image = null;
        if (event != null) {
            if (event.getImage() != null) {
                image = event.getImage();
            } else if (event.getThumb() != null) {
                image = event.getThumb();
            }
        }

        if (image != null) {
            imageLoader.load(Utils.getImagePath(getActivity(), image.getFolderName()) + "/"
                    + image.getSrcMd5(), imageView);
            ((View) imageView.getParent()).setVisibility(View.VISIBLE);
        } else {
            // With no image, the parent container is hidden so no empty frame remains.
            imageView.setImageDrawable(null);
            ((View) imageView.getParent()).setVisibility(View.GONE);
        }

    }

    /**
     * Resolves a string resource by its name at runtime. When no such resource exists the
     * identifier is 0, and an empty string is returned.
     */
    private String getStringResourceByName(String aString) {
        int resId = getResources().getIdentifier(aString, "string", getActivity().getPackageName());
        if (resId == 0) {
            return "";
        }
        return getString(resId);
    }

    /**
     * Format interval for display
     * 
     * @param intervals
     */
    private String formatWhen(List<EventInterval> intervals) {

        // Example of a determinate interval: since day 3 and until day 5, both in month index 4 of
        // the current year, gives "3-5 " plus the month_d_5 text. Across months, since day 30 of
        // index 4 and until day 2 of index 5, it gives "30 " + month_d_5 + "-2 " + month_d_6.
        StringBuilder dates = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        EventInterval interval = getNearestInterval(intervals);
        if (interval.isIndeterminate()) {
            Date sinceDate = interval.getSinceDate();

            calendar.setTime(sinceDate);
            // Calendar.MONTH is 0-based, hence the +1 in every month resource name.
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            calendar.setTime(new Date());
            int currentYear = calendar.get(Calendar.YEAR);

            // Indeterminate intervals show only the since month, using the month_N names rather
            // than month_d_N.
            String addedDate = getStringResourceByName("month_" + (month + 1));
            dates.append(addedDate);

            if (year > currentYear) {
                dates.append(" " + year + getString(R.string.year));
            }
        } else {

            Date sinceDate = interval.getSinceDate();
            Date untilDate = interval.getUntilDate();

            calendar.setTime(sinceDate);
            int monthSince = calendar.get(Calendar.MONTH);
            int daySince = calendar.get(Calendar.DATE);
            int year = calendar.get(Calendar.YEAR);

            calendar.setTime(untilDate);
            int monthUntil = calendar.get(Calendar.MONTH);
            int dayUntil = calendar.get(Calendar.DATE);

            calendar.setTime(new Date());
            int currentYear = calendar.get(Calendar.YEAR);

            // Only month indexes are compared here, not years.
            if (monthSince == monthUntil) {
                String monthStr = getStringResourceByName("month_d_" + (monthSince + 1));
                if (daySince == dayUntil) {
                    String addedDate = daySince + " " + monthStr;
                    dates.append(addedDate);
                } else {
                    String addedDate = daySince + "-" + dayUntil + " " + monthStr;
                    dates.append(addedDate);
                }
            } else {
                String monthSinceStr = getStringResourceByName("month_d_" + (monthSince + 1));
                String monthUntilStr = getStringResourceByName("month_d_" + (monthUntil + 1));

                String addedDate = daySince + " " + monthSinceStr + "-" + dayUntil + " "
                        + monthUntilStr;
                dates.append(addedDate);
            }

            // The since year is appended only when it is later than the current year. The until
            // year is never shown.
            if (year > currentYear) {
                dates.append(" " + year + getString(R.string.year));
            }
        }

        // Lowercases the whole result, month names and the year suffix included, in the default
        // locale.
        return dates.toString().toLowerCase();
    }

    /**
     * Returns the first interval, in list order, whose until date is after now. If there is none,
     * it returns the last interval. It needs a non-empty list, since get(size - 1) on an empty one
     * throws.
     */
    private EventInterval getNearestInterval(List<EventInterval> intervals) {
        for (Iterator<EventInterval> iterator = intervals.iterator(); iterator.hasNext();) {
            EventInterval interval = iterator.next();
            if (interval.getUntilDate().after(new Date())) {
                return interval;
            }
        }
        return intervals.get(intervals.size() - 1);
    }

    /**
     * Format destinations and precise place for display
     * 
     * @param event
     * @param eventDestinations
     */
    private String formatWhere(Event event, List<EventDestination> eventDestinations) {

        // Destination titles are joined with ", ", then the precise place is appended, with a
        // separator only if something precedes it. Example: destinations A and B with place P give
        // "A, B, P"; no destinations with P give "P".
        StringBuilder where = new StringBuilder();
        boolean isFirst = true;

        for (EventDestination destination : eventDestinations) {
            if (!isFirst) {
                where.append(", ");
            } else {
                isFirst = false;
            }
            where.append(destination.getTitle());
        }

        if (Utils.hasText(event.getPrecisePlace())) {
            where.append(where.length() > 0 ? ", " : "").append(event.getPrecisePlace());
        }

        return where.toString();
    }

    /**
     * Carries the three query results from the background thread to onPostExecute.
     */
    private class Data {
        Event event;
        List<EventDestination> destinations;
        List<EventInterval> intervals;
    }

    public Destination getDestination() {
        // Null until a load has completed.
        return (data != null && data.event != null) ? data.event.getDestination() : null;
    }

	public void sendStat() {
		if (!statSended && data != null && data.event != null) {
			CrashlyticsTracker.sendEvent(data.event);
			statSended = true;
		}
	}

}
