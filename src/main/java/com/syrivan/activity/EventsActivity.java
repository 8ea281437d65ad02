/*
 * Hosts the EventListFragment declared in the layout, hands it the destination id from the
 * launching intent and registers itself for event taps. Each tap starts EventInfoActivity with the
 * event id and the destination id.
 */
package com.syrivan.activity;

import android.content.Intent;
import android.os.Bundle;

import ru.evsaria.syrivan.R;

public class EventsActivity extends BaseTabActivity implements
        EventListFragment.OnEventChangedListener {
    
    public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
    
    private EventListFragment eventListFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_activity);
        
        // -1 when the extra is absent, which leaves the fragment loading nothing.
        int destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
        
        eventListFragment = (EventListFragment) getSupportFragmentManager().findFragmentById(R.id.event_list_fragment);
        eventListFragment.setDestinationId(destinationId);
        eventListFragment.setOnEventChangedListener(this);
    }

    @Override
    public void onChanged(int destinationId, int eventId) {

        Intent startIntent = new Intent(this, EventInfoActivity.class);

        // The event id key is a string literal here, so any reader must use the same spelling.
        startIntent.putExtra("EVENT_ID_EXTRA", eventId);
        startIntent.putExtra(DESTINATION_ID_EXTRA, destinationId);

        startActivity(startIntent);
    }
    
}
