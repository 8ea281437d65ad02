/*
 * Maps a waypoint row of m2_route_point, linked by indexed foreign key to its Route and optionally
 * to a Poi. It holds its own coordinates, title and description, and formatDistance turns the
 * stored distance into display text.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrivan.misc.Utils;

/**
 * Waypoint of a Route, optionally at a Poi. Rows are listed in position order.
 */
@DatabaseTable(tableName = "m2_route_point")
public class RoutePoint {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField
    private String type;

    /**
     * In kilometres, as Utils.formatDistance expects.
     */
    @DatabaseField
    private double distance;

    @DatabaseField
    private double duration;

    /**
     * Sort key within a route; nothing here keeps positions unique or gap-free.
     */
    @DatabaseField
    private int position;

    @DatabaseField
    private double lat;

    @DatabaseField
    private double lng;

    /**
     * Null when the waypoint is not at a Poi. Otherwise only the Poi's id is loaded until the Poi
     * is refreshed.
     */
    @DatabaseField(foreign = true)
    private Poi poi;

    /**
     * Indexed so that a route's waypoints can be selected by route before they are sorted by
     * position.
     */
    @DatabaseField(foreign = true, index = true)
    private Route route;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * Distance as shown under the point's title, or "" when there is none, which hides the line.
     */
    public String formatDistance() {
        // Any value that is not above 0, including the default 0, gives "". For example, 2.5 km is
        // passed on to Utils.formatDistance, while 0 or -1 yield the empty string.
        return distance > 0 ? Utils.formatDistance(distance) : "";
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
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

    public Poi getPoi() {
        return poi;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

    public void setRoute(Route route) {
        this.route = route;
    }
}
