package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Place where an event happens, matched by event and stringId. destination is null when no
 * destination with that stringId was known when the row was made; title is shown either way.
 */
@DatabaseTable(tableName = "m2_event_destination")
public class EventDestination {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, index = true)
    private Event event;

    @DatabaseField(foreign = true)
    private Destination destination;

    @DatabaseField
    private String stringId;

    @DatabaseField
    private String title;

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public void setStringId(String stringId) {
        this.stringId = stringId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
