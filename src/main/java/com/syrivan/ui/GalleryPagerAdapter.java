/*
 * Pages a list of images with a black-background view per position, a zoomable ImageZoomView or a
 * centred ImageView, and passes each file path to the ImageLoader. setImageLoader must be called
 * before pages are created, because instantiateItem uses the loader directly. setPrimaryItem
 * remembers the zoomable page in front, which callers reach through getCurrentView.
 */
package com.syrivan.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrivan.bo.Image;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.ui.zoom.ImageZoomView;

import java.util.ArrayList;
import java.util.List;

import ru.evsaria.syrivan.R;

public class GalleryPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Image> images;
    private ImageLoader imageLoader;
    private boolean zoomable;
    private ImageZoomView currentView;

    public GalleryPagerAdapter(Context context, boolean zoomable) {
        this.context = context;
        this.zoomable = zoomable;
    }

    /**
     * The images are copied into the adapter's own list, so later changes to the caller's list do
     * not alter the pages; null just empties it.
     */
    public void setImages(List<Image> images) {
        if (this.images != null) {
            this.images.clear();
        }
        if (images != null) {
            if (this.images == null) {
                this.images = new ArrayList<Image>();
            }
            this.images.addAll(images);
        }
        this.notifyDataSetChanged();
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view can be removed directly because instantiateItem returns the view itself as the
        // page key.
        container.removeView((View) object);
    }

    private Image getImage(int position) {
        Image result = null;
        if (images != null && position >= 0 && position < images.size()) {
            result = images.get(position);
        }
        return result;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        // An out-of-range position or missing list gives null, so no view is added and null is
        // returned as the key.
        Image image = getImage(position);
        if (image != null) {
            if (zoomable) {
                ImageZoomView zoomView = new ImageZoomView(context, null);
                view = zoomView;
                zoomView.setLayoutParams(new ViewPager.LayoutParams());
                zoomView.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.black));
                container.addView(view);
                // The path is the folder's image path, then "/", then the image's srcMd5, e.g.
                // ".../cats/ab12…".
                imageLoader.load(Utils.getImagePath(context, image.getFolderName()) + "/" + image.getSrcMd5(), zoomView);
            } else {
                ImageView imageView = new ImageView(context);
                view = imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setLayoutParams(new ViewPager.LayoutParams());
                imageView.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.black));
                container.addView(view);
                imageLoader.load(Utils.getImagePath(context, image.getFolderName()) + "/" + image.getSrcMd5(), imageView);
            }
        }
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only zoomable pages are tracked; in non-zoomable mode currentView stays null.
        if (object instanceof ImageZoomView) {
            currentView = (ImageZoomView) object;
        }
    }

    public ImageZoomView getCurrentView() {
        return currentView;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and recreate every page on notifyDataSetChanged,
        // so a new image list replaces all visible pages.
        return POSITION_NONE;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
}
