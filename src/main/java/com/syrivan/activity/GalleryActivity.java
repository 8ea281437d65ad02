package com.syrivan.activity;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;

import com.syrivan.bo.Image;
import com.syrivan.misc.ImageLoader;
import com.syrivan.ui.BigGallery;
import com.syrivan.ui.GalleryPagerAdapter;

import java.util.List;

import ru.evsaria.syrivan.R;

public class GalleryActivity extends AppCompatActivity {

    public static final String IMAGES_EXTRA = "IMAGES_EXTRA";

    private BigGallery pager;
    private GalleryPagerAdapter pagerAdapter;
    private List<Image> data;
    private TextView title;
    private TextView copyright;
    private TextView counter;
    private ImageLoader imageLoader;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageLoader.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and the content view; RGB_565 uses 16 bits per pixel.
        getWindow().setFormat(PixelFormat.RGB_565);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gallery_activity);

        pager = (BigGallery) findViewById(R.id.pager);
        title = (TextView) findViewById(R.id.title);
        copyright = (TextView) findViewById(R.id.copyright);
        counter = (TextView) findViewById(R.id.counter);

        // The loader created here is shared with the pager adapter and released in onDestroy.
        imageLoader = new ImageLoader(this, false);
        data = getIntent().getParcelableArrayListExtra(IMAGES_EXTRA);
        pagerAdapter = new GalleryPagerAdapter(this, true);
        pagerAdapter.setImageLoader(imageLoader);
        pager.setAdapter(pagerAdapter);
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.default_margin));
        pager.setOnLockListener(new BigGallery.OnLockListener() {
            @Override
            public boolean lockNeeded() {
                // Returns false when the adapter has no current view, so paging stays unlocked
                // until one exists.
                return pagerAdapter.getCurrentView() != null && !pagerAdapter.getCurrentView().isPanLimit();
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTexts(position);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter receives the images each time the activity becomes visible, not only once in
        // onCreate.
        updateView();
        updateTexts(pager.getCurrentItem());
    }

    private void updateTexts(int position) {
        // The bound check skips positions past the list; for position 0 of five images the counter
        // reads 1 followed by 5.
        if (position < data.size()) {
            Image image = data.get(position);
            title.setText(image.getTitle());
            copyright.setText(image.getCopyright());
            counter.setText((position + 1) + " из " + data.size());
        }
    }

    private void updateView() {
        pagerAdapter.setImages(data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the pager to lay out again for the new configuration.
        pager.requestLayout();
    }
}
