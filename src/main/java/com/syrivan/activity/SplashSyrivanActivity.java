/*
 * Shows a swipeable promo banner before handing off to SplashActivity, or skips straight there
 * when the banner is not needed. Each onResume builds a fresh BannerWizard and asks isNeedShow; if
 * false, routeToSplash starts SplashActivity and finishes this activity. The banner pager pages
 * through the drawables in items, and each page change sets the caption to the R.array.banner
 * string at the same index. Close marks the banner as shown and routes on; install marks it
 * installed and opens a market intent while this activity stays open.
 */
package com.syrivan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syrivan.misc.BannerWizard;
import com.syrivan.misc.Intents;
import com.syrivan.ui.banners.BannerAdapter;

import java.util.Arrays;
import java.util.List;

import ru.evsaria.syrivan.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashSyrivanActivity extends AppCompatActivity {

    /**
     * Order matters: onPageSelected uses one position to index both this list (through the
     * adapter) and R.array.banner, so caption i must describe drawable i, and the string array
     * needs at least these four entries.
     */
    private final List<Integer> items = Arrays.asList(
            R.drawable.banner_splash_first,
            R.drawable.banner_splash_second,
            R.drawable.banner_splash_thres,
            R.drawable.banner_splash_fours
    );

    private BannerWizard bannerWizard;

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_syrivan_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created on every resume, so isNeedShow is checked again each time the activity comes
        // back to the front, for example after returning from the market opened by the install
        // button.
        bannerWizard = new BannerWizard(this);
        if (bannerWizard.isNeedShow()) {
            showBanner();
        } else {
            routeToSplash();
        }
    }

    private void routeToSplash() {
        final Intent intent = new Intent(this, SplashActivity.class);
        // With CLEAR_TOP, if a SplashActivity is already in the task, the activities above it are
        // removed instead of a second copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes the banner from the back stack, so pressing back from the splash does
        // not show it again.
        finish();
    }

    private void showBanner() {
        final List<String> spoilers = Arrays.asList(getResources().getStringArray(R.array.banner));
        final TextView spoiler = (TextView) findViewById(R.id.textBanner);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.banner_view_pager);
        final TextView btnClose = (TextView) findViewById(R.id.banner_close);
        final TextView btnInstall = (TextView) findViewById(R.id.btn_banner_install);

        viewPager.setAdapter(new BannerAdapter(R.layout.banner_view, items));
        // The limit equals the item count (4), so all banner pages stay built and swiping back
        // does not recreate them.
        viewPager.setOffscreenPageLimit(items.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                spoiler.setText(spoilers.get(position));
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                bannerWizard.markShowed();
                routeToSplash();
            }
        });

        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                bannerWizard.markInstalled();
                // No finish() here: after the market closes, onResume runs again and BannerWizard
                // decides whether the banner still shows.
                startActivity(Intents.createMarketIntent("https://redirect.appmetrica.yandex.com/serve/TRACKING_ID"));
            }
        });
    }
}
