/*
 * Hosts the route list for the destination passed in DESTINATION_ID_EXTRA and opens
 * RouteInfoActivity when the list reports a chosen route. The fragment is declared in the layout,
 * so it can be looked up right after setContentView.
 */
package com.syrivan.activity;

import android.content.Intent;
import android.os.Bundle;

import ru.evsaria.syrivan.R;

public class RoutesActivity extends BaseTabActivity implements RouteListFragment.OnRouteChangedListener {

    private RouteListFragment routeListFragment;

    public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.route_activity);

        Intent intent = getIntent();

        // A missing extra gives -1, which is passed on to the fragment unchanged.
        int destinationId = intent.getIntExtra(DESTINATION_ID_EXTRA, -1);

        routeListFragment = (RouteListFragment) getSupportFragmentManager().findFragmentById(R.id.route_list_fragment);
        routeListFragment.setDestinationId(destinationId);
        routeListFragment.setOnRouteChangedListener(this);
    }

    @Override
    public void onChanged(int destinationId, int routeId) {
        Intent intent = new Intent(this, RouteInfoActivity.class);
        // Both ids go to the route screen; the second key is the same string as
        // DESTINATION_ID_EXTRA.
        intent.putExtra("ROUTE_ID_EXTRA", routeId);
        intent.putExtra("DESTINATION_ID_EXTRA", destinationId);

        startActivity(intent);
    }

}
