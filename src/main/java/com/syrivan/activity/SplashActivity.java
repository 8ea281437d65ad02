/*
 * Splash screen that starts the data loader and the other background services and shows the
 * loader's progress. Where Utils.isMarshmallow() is true, it first asks for storage and fine
 * location permissions. Progress and completion arrive as local broadcasts. On completion the
 * splash overlay is hidden and either the fullscreen ad starts loading or MainActivity opens at
 * once. FullscreenAdHandler opens MainActivity right away when the ad has no data and after a
 * delay when the banner hides. The loading flag and the receiver registration follow the
 * activity's visibility, so a load still running reports again after the activity returns.
 */
package com.syrivan.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.syrivan.misc.Utils;
import com.syrivan.service.CheckUpdatesService;
import com.syrivan.service.InitialLoaderService;
import com.syrivan.service.PhrasebookLoaderService;
import com.syrivan.service.StatService;

import java.util.List;

import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.AdHandler;
import ru.rambler.common.ad.AdView;
import ru.evsaria.syrivan.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Both are requested together; loading starts whatever the user answers.
     */
    public static String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};


    /**
     * Runs when the loader broadcasts completion; loading becomes false so onRestart no longer
     * restarts the loader.
     */
    private BroadcastReceiver broadcastReceiverLoader = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loading = false;
            hideOverlayViews();

            AdView adView = (AdView) findViewById(R.id.splash_ad);
            if (adView != null) {
                adView.startLoad();
            } else {
                // Without an ad view in the layout, MainActivity opens at once.
                adHandler.runMainActivity(false);
            }
        }

    };

    private BroadcastReceiver broadcastReceiverProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress uses the 0 to 100 scale set by setMax; missing extras give 0 and null text.
            int progress = intent.getIntExtra("LOADER_PROGRESS_EXTRA", 0);
            String progressText = intent.getStringExtra("LOADER_PROGRESS_TEXT_EXTRA");

            doProgress(progress, progressText);
        }

    };

    private DisplayMetrics metrics;

    private TextView progressTextView;
    private ProgressBar progressBar;

    private Handler handler;

    private LocalBroadcastManager localBroadcastManager;

    private TextView textViewVersion;

    private FullscreenAdHandler adHandler;

    // True from startLoading until the loader's completion arrives.
    private boolean loading;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_view);

        metrics = new DisplayMetrics();
        // The metrics are read once; their width in pixels goes into the ad request.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        handler = new Handler();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        progressTextView = (TextView) findViewById(R.id.progress_text_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The bar stays hidden until the first progress broadcast arrives.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);

        textViewVersion = (TextView) findViewById(R.id.version);
        updateVersion();

        adHandler = new FullscreenAdHandler(this, metrics.widthPixels);

        AdView adView = (AdView) findViewById(R.id.splash_ad);
        if (adView != null) {
            adView.setAdHandler(adHandler);
            adView.setContentScale(AdView.ContentScale.CenterInside);
            adView.setFullscreen(true);
            adView.setBackgroundColor(getResources().getColor(R.color.banner_background));
            adView.setDefaultImage(R.drawable.syrivan_logo);
        }


        // Permissions are requested before loading only when Utils.isMarshmallow() is true;
        // otherwise loading starts at once.
        if (Utils.isMarshmallow()) {
            checkPermissions();
        } else {
            startLoading();
        }
    }

    protected void checkPermissions() {
        Dexter.withActivity(this)
                .withPermissions(PERMISSIONS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Loading starts whether the permissions were granted or denied, because
                        // the report is not checked.
                        startLoading();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // onPermissionsChecked follows and starts the loading.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    protected void startLoading() {
        // Set before the services start, so a stop during the 300 ms delay still counts as
        // loading.
        loading = true;
        registerServices();
        startServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad handler's bitmaps are recycled when the activity is destroyed.
        adHandler.recycleBitmaps();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back while loading: the receivers listen again, and the loader, started anew, reports
        // its completion even if it came while they were off.
        if (loading) {
            registerServices();
            // Only the loader service is started again; the other three services are not
            // restarted.
            startService(new Intent(this, InitialLoaderService.class));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Receivers are off from onStop until onRestart registers them again.
        unregisterServices();
    }

    private void registerServices() {
        // Listen for the loader's completion and progress broadcasts
        localBroadcastManager.registerReceiver(broadcastReceiverLoader,
                new IntentFilter("LOADER_COMPLETE_ACTION"));

        localBroadcastManager.registerReceiver(broadcastReceiverProgress,
                new IntentFilter("LOADER_PROGRESS_ACTION"));
    }

    private void unregisterServices() {
        // Undoes both registrations from registerServices.
        localBroadcastManager.unregisterReceiver(broadcastReceiverLoader);

        localBroadcastManager.unregisterReceiver(broadcastReceiverProgress);
    }


    private void updateVersion() {
        textViewVersion.setText(Utils.formatVersion(this));
    }


    class FullscreenAdHandler extends AdHandler {

        private final static String URL = "http://ads.adfox.ru/171817/getCode?p1=bnqfc&p2=eyat&pfc=a&pfb=a&plp=a&pli=a&pop=a&puid1=&puid2=&puid3=&puid4=&puid5=&puid6=&puid7=&puid8=&puid9=&puid10=&puid11=&puid12=&puid13=";

        public FullscreenAdHandler(Activity activity, int width) {
            // The request address ends with the screen width in pixels.
            super(activity, URL + width, true);
        }

        /**
         * With no ad to show, MainActivity starts without a delay.
         */
        public synchronized void onNoData(AdView adView) {
            super.onNoData(adView);
            runMainActivity(false);
        }

        /**
         * Delayed starts are posted through the activity's handler; both branches open
         * MainActivity.
         */
        protected void runMainActivity(boolean delayed) {
            if (delayed) {
                runMainActivityDelayed(SplashActivity.this.handler, SplashActivity.this, MainActivity.class);
            } else {
                runMainActivity(SplashActivity.this, MainActivity.class);
            }
        }

        /**
         * When a shown banner hides, MainActivity starts after a delay.
         */
        public synchronized void onBannerHide(AdView adView, AdData adData) {
            super.onBannerHide(adView, adData);

            runMainActivity(true);
        }


        @Override
        public boolean useCustomBrowserChooser() {
            // Browser chooser results come back through onActivityResult, which passes them to
            // this handler.
            return true;
        }

        @Override
        protected Activity getActivity() {
            return SplashActivity.this;
        }

    };

    private void doStartServices() {
        // Four services start in this order: the initial loader, the update check, the phrasebook
        // loader and the statistics service.
        Intent intent = new Intent(SplashActivity.this, InitialLoaderService.class);
        startService(intent);

        intent = new Intent(SplashActivity.this, CheckUpdatesService.class);
        startService(intent);

        intent = new Intent(SplashActivity.this, PhrasebookLoaderService.class);
        startService(intent);

        intent = new Intent(this, StatService.class);
        startService(intent);
    }

    private void startServices() {
        // The services start 300 ms later, posted on the main handler.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                doStartServices();
            }
        }, 300);
    }

    private void doProgress(int progress, String progressText) {
        // The first progress broadcast makes the bar visible.
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        progressBar.setProgress(progress);
        // Empty or missing text clears the label instead of keeping the previous message.
        if (Utils.hasText(progressText)) {
            progressTextView.setText(progressText);
        } else {
            progressTextView.setText("");
        }
    }

    private void hideOverlayViews() {
        // The splash content is hidden once loading is done; a layout without it is left as it is.
        View view = findViewById(R.id.splash_content_layout);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // adHandler is null only before onCreate has created it.
        if (adHandler != null) {
            adHandler.onBrowserChooserResult(requestCode, resultCode, data);
        }
    }

}
