package ru.rambler.common.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import ru.rambler.common.ad.adfox.AdFoxData;
import ru.rambler.common.ad.adfox.AdFoxDataLoader;
import ru.rambler.common.ad.adfox.AdManager;

/**
 * Base class for ad handling.
 * Separates loading logic from graphic viewing part.
 */
public class AdHandler {
    /**
     * The activity that receives the chooser result must forward this request code to
     * onBrowserChooserResult.
     */
    public static final int REQUEST_BROWSER_CHOOSER = 4587;

    private final Context context;
    private final boolean wifiOnly;
    private static String LOG_TAG = "ru.rambler.common.ad.AdHandler";

    /**
     * Guarded by this handler's monitor; views are registered only while Idle or Loading and are
     * cleared after each result.
     */
    private final ArrayList<AdView> listeners = new ArrayList<AdView>();
    private State state = State.Idle;

    private URI adFoxXmlUri;
    private AdData adData;
    private AdFoxDataLoader.XmlLoadingTask bannerDataLoadingTask;

    /**
     * These flags belong to the handler instance and are never reset, so each pixel is sent at
     * most once per AdHandler.
     */
    private boolean loadControlLoaded = false;
    private boolean closeControlLoaded = false;
    private Uri currentShowUri;
    private AdView currentShowView;
    private boolean isClickPerformed = false;

    /**
     * Public constructor
     *
     * @param context context
     * @param adFoxXmlUrl url of AdFox xml file
     * @param wifiOnly flag to use only WiFi
     */
    public AdHandler(Context context, String adFoxXmlUrl, boolean wifiOnly) {
        this.context = context;
        this.wifiOnly = wifiOnly;

        // Both loaders are initialised before the URL is parsed, so a malformed URL throws only
        // after they are initialised.
        AdManager.init(context);
        AdFoxDataLoader.init(context);
        setAdFoxXmlUrl(adFoxXmlUrl);
    }

    /**
     * Set AdFox xml url. It is not recommended to change during work with this AdHandler instance
     *
     * @param adFoxXmlUrl AdFox xml url
     */
    public void setAdFoxXmlUrl(String adFoxXmlUrl) {
        try {
            // A null or empty URL is stored as null; startLoading then throws
            // IllegalStateException. A malformed URL throws IllegalArgumentException here instead.
            this.adFoxXmlUri = (adFoxXmlUrl == null || adFoxXmlUrl.length() <= 0 ? null : new URI(adFoxXmlUrl));
        } catch (URISyntaxException t) {
            throw new IllegalArgumentException("Invalid AdFox url: " + adFoxXmlUrl);
        }
    }

    /**
     * Recycles the ad bitmap and drops the ad data.
     */
    public synchronized void recycleBitmaps() {
        if (adData != null && adData.image != null) {
            try {
                // A failed recycle is only logged; the data is dropped either way, and getData
                // returns null afterwards.
                adData.image.recycle();
            } catch (Throwable th){
                Log.e(LOG_TAG, "Error while bitmap recycling", th);
            }
        }
        adData = null;
    }

    /**
     * Current AdHandler state
     * @return State object
     */
    public State getState() {
        return this.state;
    }

    /**
     * Ad data to show. Can be null!
     * @return AdData object or null
     */
	public AdData getData() {
		return this.adData;
	}

	/**
	 * @return true if a banner click has opened the click uri
	 */
	public boolean isClickPerformed() {
		return this.isClickPerformed;
	}

	/**
	 * Does nothing by default.
	 * @param adView AdView, which triggered the call
	 */
	public void onNoData(AdView adView) {}

	/**
     * Process banner click event. Performs loading/showing of actions declared to be performed on banner click.
     * Calls onBannerClick method
     */
    public boolean performBannerClick(AdView adView) {
    	return onBannerClick(adView, getData());
    }

    /**
     * Banner click event handler. Does nothing if click is not declared to be performed (clickUri in adData is null)
     * Calls checkDefaultBrowserAndShowUri to check whether a choose-default-browser dialog needs to be shown
     * @param adView (may be null) AdView started a click action. Is used by default implementation to control timer
     * @param adData (not null) Ad data, based on which the action should be performed
     * @return false if fail to perform click action (unable to load content via browser for some reason)
     */
    public boolean onBannerClick(AdView adView, AdData adData) {
        if (adData.clickUri != null) {
            try {
                return checkDefaultBrowserAndShowUri(adView, Uri.parse(adData.clickUri.toString()));
            } catch (Throwable th) {
                Log.e(LOG_TAG, "Unable to open clickUri", th);
            }
        }
        return false;
    }

    /**
     * Show uri (url) as click reaction. Uses AdHandler.getActivity() method and choose-default-browser intent:
     *  - not shows the dialog if getActivity() is null, or no view (adView) was specified,
     *  - not shows the dialog if view (adView) was not declared to be launched in fullscreen (adView.isFullscreen() returns false)
     *  - not shows the dialog if useCustomBrowserChooser() returns false
     *  - not shows the dialog if only one (or zero) applications can handle the uri
     *  - not shows the dialog if one of the applications is set as default
     *
     *  Stops timer if a dialog is to be shown (only if adView parameter is set).
     *
     * @param uri URI of resource to show
     * @return true in case of success
     */
    protected boolean checkDefaultBrowserAndShowUri(AdView adView, Uri uri) {
        boolean res = false;
        
        // check default application and ask for choosing, if necessary
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        Activity activity = getActivity();
        List<ResolveInfo> chooserIntents = null;
        // All four conditions must hold. With the defaults here (getActivity null,
        // useCustomBrowserChooser false), the URI is always opened directly.
        if (activity != null && adView != null && adView.isFullscreen() && useCustomBrowserChooser()){
            PackageManager packageManager = context.getPackageManager();
            chooserIntents = packageManager.queryIntentActivities(intent, 0);
        }

        // On the chooser path this returns false, and the URI is opened later in
        // onBrowserChooserResult.
        if (chooserIntents != null && isChooserRequired(chooserIntents)) {
            if (adView != null) {
                // The timer is paused while the chooser covers the banner, and
                // onBrowserChooserResult resumes it.
                adView.stopTimer();
            }

            //store to be able to proceed on chooser activity result
            currentShowUri = uri;
            currentShowView = adView;

            Intent chooserIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
            activity.startActivityForResult(chooserIntent, REQUEST_BROWSER_CHOOSER);

        } else {
            // offer URL
            context.startActivity(intent);
            // This is set only if startActivity did not throw; a throw reaches onBannerClick,
            // which logs it and returns false.
            isClickPerformed = true;
            res = true;
        }

        return res;
    }

    /**
     * Ability to get current activity to use in checkDefaultBrowserAndShowUri()
     *
     * @return Activity or null (to skip choose-default-browser dialog)
     */
    protected Activity getActivity() {
        return null;
    }

    /**
     * Whether to use checkDefaultBrowserAndShowUri() to control default browser choice
     * (false to control in base banner url onClick behaviour).
     *
     * @return true if you'd like to get checkDefaultBrowserAndShowUri() called
     */
    public boolean useCustomBrowserChooser() {
        return false;
    }
    /**
     * Handles the result of the browser chooser activity.
     *
     * @param requestCode request code
     * @param resultCode result code
     * @param data data
     * @return true if the event was handled
     */
    public boolean onBrowserChooserResult(int requestCode, int resultCode, Intent data) {
        boolean res = false;

        if (requestCode == REQUEST_BROWSER_CHOOSER) {
            try {
                boolean hasView = currentShowView != null;

                // The timer is resumed even when the chooser was cancelled and data is null.
                if (hasView && !currentShowView.resumeTimer()) {
                    Log.w(LOG_TAG, "Unable to resume AdView timer");
                }

                if (currentShowUri != null && data != null) {
                    try {
                        // The result intent names the app that was picked; the stored URI is put
                        // back on it before launching.
                        data.setData(currentShowUri);
                        context.startActivity(data);
                        isClickPerformed = true;

                        if (hasView) {
                            currentShowView.onBannerClicked();
                        }
                    } catch (Throwable th) {
                        //to catch e.g. ActivityNotFoundException
                        Log.e(LOG_TAG, "Unable to open clickUri", th);
                    }
                }
            } finally {
                // Cleared in finally so a stale URI or view is never reused by a later result.
                currentShowUri = null;
                currentShowView = null;
            }

            // Returns true for this request code even when nothing was opened, so the caller
            // treats the code as consumed.
            res = true;
        }

        return res;
    }

    private boolean isChooserRequired(List<ResolveInfo> queryIntentActivities) {
        int itemCount = queryIntentActivities.size();

        // With zero or one matching app there is no choice to offer.
        if (itemCount == 0 || itemCount == 1) {
            return false;
        }

        for (ResolveInfo resolveInfo : queryIntentActivities) {
            // If any app is marked as default, the system opens it without asking, so no chooser
            // is needed.
            if (resolveInfo.isDefault) {
                return false;
            }
        }

        return true;
    }

    /**
     * Process banner show event. Calls onBannerShow method
     */
    public void performBannerShow(AdView adView) {
        onBannerShow(adView, getData());
    }

    /**
     * Banner show event handler. Load loadControlUri url if is not loaded yet
     * @param adView AdView, which triggered the call
     * @param adData ad data
     */
    public void onBannerShow(AdView adView, AdData adData) {
        // The flag is set only when a URI exists, so a show without data does not use up the
        // single pixel load.
        if (!loadControlLoaded) {
        	URI uri = adData == null ? null : adData.loadControlUri; 
            if (uri != null) {
                AdFoxDataLoader.loadControlPixel(uri, wifiOnly);
                loadControlLoaded = true;
            }
        }
    }

    /**
     * Process banner hide event. Calls onBannerHide method
     */
    public void performBannerHide(AdView adView) {
        onBannerHide(adView, getData());
    }

    /**
     * Banner hide event handler. Load closeControlUri url if it is not loaded yet
     * @param adView AdView, which triggered the call
     * @param adData ad data
     */
    public void onBannerHide(AdView adView, AdData adData) {
        // The close pixel is sent once, under the same rule as the load pixel in onBannerShow.
        if (!closeControlLoaded) {
        	URI uri = adData == null ? null : adData.closeControlUri; 
            if (uri != null) {
                AdFoxDataLoader.loadCloseControl(uri, wifiOnly);
                closeControlLoaded = true;
            }
        }
    }

    /**
     * Runs main activity after a 100 ms delay, then finishes current activity
     * @param currentActivity current activity
     * @param mainActivity class of main activity to be run
     */
    public void runMainActivityDelayed(Activity currentActivity, Class<? extends Activity> mainActivity) {
        runMainActivityDelayed(new Handler(), currentActivity, mainActivity);
    }

    /**
     * Runs main activity after a 100 ms delay, then finishes current activity
     * @param handler handler to run delayed task with
     * @param currentActivity current activity
     * @param mainActivity class of main activity to be run
     */
    public void runMainActivityDelayed(Handler handler, final Activity currentActivity, final Class<? extends Activity> mainActivity) {
        // The one-argument overload calls new Handler(), which needs a Looper on the calling
        // thread; the task runs after 100 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runMainActivity(currentActivity, mainActivity);
            }
        }, 100);
    }

    /**
     * Starts main activity with FLAG_ACTIVITY_CLEAR_TOP, then finishes current activity
     * @param currentActivity current activity
     * @param mainActivity class of main activity to be run
     */
    public void runMainActivity(Activity currentActivity, Class<? extends Activity> mainActivity) {
        try {
            Intent intent = new Intent(currentActivity, mainActivity);
            // If the main activity is already in the task, the activities above it are removed
            // rather than a second copy being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Throwable th) {
            Log.e(LOG_TAG, "Unable to run main activity", th);
        }
        // The current activity finishes even when starting the main activity failed.
        currentActivity.finish();
    }

    /**
     * Start ad data loading. Subscribe viewer to receive loaded ad data
     * @param view AdView, which triggered loading request
     * @return true if loading is in progress
     */
    protected synchronized boolean startLoading(AdView view) {
        boolean res = true;
        switch (state) {
            case Idle: {
                // The view is registered before the URL check, so it is already in listeners if
                // the exception is thrown.
                registerView(view);
                if (adFoxXmlUri == null) {
                    throw new IllegalStateException("Banner URL is not specified.");
                }
                // Old data is dropped so getData returns null while a new load runs.
                adData = null;
                if (bannerDataLoadingTask != null) {
                    bannerDataLoadingTask.cancel(true);
                }
                // The state is set before the task starts, so concurrent callers take the Loading
                // branch and only subscribe.
                state = State.Loading;
                bannerDataLoadingTask = AdFoxDataLoader.loadAdFoxData(adFoxXmlUri, adFoxDataCallback, getDataTimeout(), wifiOnly);
                break;
            }
            case Loading:
                registerView(view);
                break;
            // This class never sets the state back to Idle, so after the first result no new load
            // starts and late views get no callback; they must read getState and getData.
            case NoData:
            case Loaded:
                res = false;
                break;
            default:
                throw new IllegalStateException("Invalid state: " + state);
        }
        return res;
    }

    /**
     * Obtain ad data loading timeout in ms
     * @return loading timeout in ms
     */
    protected int getDataTimeout() {
        // 10000 ms, that is 10 seconds. Subclasses may override it.
        return 10000;
    }

    /**
     * Unregister an AdView which not needs notifications
     * @param adView AdView to unregister
     */
    protected synchronized void unregisterView(AdView adView) {
        listeners.remove(adView);
    }

    /**
     * Duplicates are ignored so that each view receives at most one callback per result.
     */
    private synchronized void registerView(AdView adView) {
        if (!listeners.contains(adView)) {
            listeners.add(adView);
        }
    }

    private void loadImage(final AdData data) {
        final ImageLoaderTask imageLoaderTask = new ImageLoaderTask() {
            @Override
            protected void onPostExecute(AdData adData) {
                synchronized (AdHandler.this) {
                    // A null result from the image task is reported as NoData.
                    onDataCallback(adData == null ? State.NoData : State.Loaded, adData);
                }
            }
        };
        imageLoaderTask.execute(data);
    }

    private final AdFoxDataLoader.AdFoxDataCallback adFoxDataCallback = new AdFoxDataLoader.AdFoxDataCallback() {
        @Override
        public void onDataReceived(AdFoxData adFoxData) {
            synchronized (AdHandler.this) {
                AdData adData = new AdData();
                adData.imageUri = adFoxData.getStaticBannerUri();
                adData.expandedImageUri = adFoxData.getExpStaticBannerUri();
                adData.clickUri = adFoxData.getClickUri();
                adData.loadControlUri = adFoxData.getLoadControlUri();
                adData.expandControlUri = adFoxData.getExpandControlUri();
                adData.closeControlUri = adFoxData.getCloseControlUri();
                adData.timeOut = adFoxData.getTimeOut();
                adData.textColor = adFoxData.getTextColor();
                adData.backgroundColor = adFoxData.getBkgColor();
                adData.timerText = adFoxData.getTimerText();

                // The banner image and the load pixel are required; without either, no image is
                // fetched and the result is NoData.
                if (adData.imageUri == null || adData.loadControlUri == null) {
                    Log.e(LOG_TAG, "Not enough AdFox data. AdData: " + adFoxData);
                    onDataCallback(State.NoData, null);
                } else {
                    // The state stays Loading until the image task reports back.
                    loadImage(adData);
                }
            }
        }

        @Override
        public void onDataFailed(Throwable th) {
            synchronized (AdHandler.this) {
                Log.e(LOG_TAG, "Error while loading adfox data", th);
                onDataCallback(State.NoData, null);
            }
        }

        @Override
        public void onNoBanner() {
            synchronized (AdHandler.this) {
                Log.i(LOG_TAG, "\"NoBanner\" at " + adFoxXmlUri);
                onDataCallback(State.NoData, null);
            }
        }
    };

    private synchronized void onDataCallback(State state, AdData adData) {
        bannerDataLoadingTask = null;
        // The state and data are set before listeners run, so getState and getData inside load or
        // noData return the new values.
        this.state = state;
        this.adData = adData;
        try {
            switch (state) {
                case Loaded:
                    for (AdView listener : listeners) {
                        try {
                            listener.load(adData);
                        } catch (Throwable ex) {
                            Log.e(LOG_TAG, "Unable to load AdView: " + listener, ex);
                        }
                    }
                    break;

                case NoData:
                    for (AdView listener : listeners) {
                        try {
                            listener.noData();
                        } catch (Throwable ex) {
                            Log.e(LOG_TAG, "Error while noData call on AdView: " + listener, ex);
                        }
                    }
                    break;
            }
        } finally {
            // Done in finally so every listener is released even if notification throws; each
            // registration gets at most one result.
            listeners.clear();
        }
    }

    public enum State {Idle, Loading, NoData, Loaded};
}
