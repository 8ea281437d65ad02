/*
 * ORMLite join row linking a Poi to a Destination, so one Poi can belong to several destinations.
 * uniqueCombo on both foreign columns stops the same pair from being stored twice, and each column
 * is indexed for lookups from either side.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "m2_poi_destination")
public class PoiDestination {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, index = true, uniqueCombo = true)
    private Poi poi;

    @DatabaseField(foreign = true, index = true, uniqueCombo = true)
    private Destination destination;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Poi getPoi() {
        return poi;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }
}
