/*
 * Contract for search rows: display title, subtitle, and click action.
 */
package com.syrivan.bo;

import android.content.Context;

public interface SearchResult {

    String getSearchTitle(Context context);

    String getSearchSubTitle(Context context);

    void onClick(Context context);
}
