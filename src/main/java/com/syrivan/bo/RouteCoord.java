/*
 * Maps one lat/lng pair of a route's track in m2_route_coord, linked to its Route by an indexed
 * foreign key so that the whole track can be selected per route.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One point of a route's track. Rows are drawn in id order.
 */
@DatabaseTable(tableName = "m2_route_coord")
public class RouteCoord {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, index = true)
    private Route route;

    @DatabaseField
    private double lat;

    @DatabaseField
    private double lng;

    /**
     * Setting the id by hand gives the caller control over the id order in which the coordinates
     * are drawn.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
