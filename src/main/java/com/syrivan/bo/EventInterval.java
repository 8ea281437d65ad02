/*
 * Maps a row of m2_event_interval, tied to its Event by an indexed foreign key so that an event's
 * intervals can be queried and deleted by event.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Time span of an event. The loader deletes and recreates an event's intervals on every load.
 */
@DatabaseTable(tableName = "m2_event_interval")
public class EventInterval {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, index = true)
    private Event event;

    /**
     * Either date stays null when it is not set. ORMLite persists java.util.Date values without a
     * time zone of their own.
     */
    @DatabaseField
    private Date sinceDate;

    @DatabaseField
    private Date untilDate;

    /**
     * A primitive flag, so rows saved without it read back as false.
     */
    @DatabaseField
    private boolean indeterminate;

    public void setEvent(Event event) {
        this.event = event;
    }

    public Date getSinceDate() {
        return sinceDate;
    }

    public void setSinceDate(Date sinceDate) {
        this.sinceDate = sinceDate;
    }

    public Date getUntilDate() {
        return untilDate;
    }

    public void setUntilDate(Date untilDate) {
        this.untilDate = untilDate;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }
}
