/*
 * Hosts the favorites list fragment from its layout and registers as its listener, so a tapped
 * favorite opens PoiInfoActivity with the poi id and destination id as extras.
 */
package com.syrivan.activity;

import android.content.Intent;
import android.os.Bundle;

import ru.evsaria.syrivan.R;

public class FavoritesActivity extends BaseTabActivity implements FavoriteListFragment.OnFavoriteChangedListener {

    private FavoriteListFragment favoriteListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_activity);
        favoriteListFragment = (FavoriteListFragment) getSupportFragmentManager().findFragmentById(R.id.favorite_list_fragment);
        // Without this call the fragment's doChanged finds no listener and taps do nothing.
        favoriteListFragment.setOnFavoriteChangedListener(this);
    }

    @Override
    public void onChanged(int destinationId, int poiId) {
        Intent intent;
        intent = new Intent(this, PoiInfoActivity.class);
        // The keys are plain string literals, so any code that reads these extras has to use the
        // same strings.
        intent.putExtra("POI_ID_EXTRA", poiId);
        intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
        startActivity(intent);
    }


}
