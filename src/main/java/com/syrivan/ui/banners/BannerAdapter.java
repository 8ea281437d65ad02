/*
 * Supplies pager pages that each show one drawable resource from items in an ImageView inflated
 * from the given layout. Views are kept in cacheViews at their page position: instantiateItem
 * fills a slot and destroyItem removes the view from the container and clears its slot.
 */
package com.syrivan.ui.banners;

import android.support.annotation.LayoutRes;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter {

  private final int layout;
  private final List<Integer> items;
  private List<View> cacheViews;

  public BannerAdapter(@LayoutRes int layout, List<Integer> items) {
    this.layout = layout;
    this.items = items;
    cacheViews = new ArrayList<>();
  }

  @Override
  public Object instantiateItem(ViewGroup container, final int position) {
    Object result;
    // A cached view is returned only while its slot is non-null, so a page brought back after
    // destroyItem is inflated again.
    if (cacheViews.size() > position && cacheViews.get(position) != null) {
      result = cacheViews.get(position);
    } else {
      ImageView view =
          checkAndCast(LayoutInflater.from(container.getContext()).inflate(layout, null));
      view.setImageResource(items.get(position));
      container.addView(view);
      // Reuse the slot of a destroyed page; a later page made first gets empty slots before it
      if (cacheViews.size() > position) {
        cacheViews.set(position, view);
      } else {
        // Example: with size 1 and position 3, nulls go into slots 1 and 2, then the view into
        // slot 3.
        while (cacheViews.size() < position) {
          cacheViews.add(null);
        }
        cacheViews.add(view);
      }
      result = view;
    }
    return result;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object view) {
    container.removeView((View) view);
    // Assumes a slot exists for position, as instantiateItem creates one; otherwise set throws
    // IndexOutOfBoundsException.
    cacheViews.set(position, null);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Pages match by identity because instantiateItem returns the view itself as the page key.
    return view == object;
  }

  private static ImageView checkAndCast(View view) {
    if (!(view instanceof ImageView)) {
      throw new IllegalArgumentException("Root view must be cast to ImageView");
    }
    return (ImageView) view;
  }
}
