/*
 * Maps a row of m2_route, owned by a Destination and illustrated by two separate Image rows, the
 * full image and the thumbnail. It keeps a short description and a full one side by side. Points
 * and track coordinates refer back to a route by its id.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Route of a destination. Its points and coordinates are RoutePoint and RouteCoord rows.
 */
@DatabaseTable(tableName = "m2_route")
public class Route {

    /**
     * Generated on insert. setId also lets a caller build a Route holding only an id, which
     * ORMLite accepts as a foreign reference.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed, so routes can be matched by this text key without a table scan.
     */
    @DatabaseField(index = true)
    private String stringId;

    @DatabaseField
    private String title;

    @DatabaseField
    private String type;

    @DatabaseField
    private String description;

    @DatabaseField
    private String descriptionFull;

    /**
     * A primitive flag, so it reads back as false unless it was set before saving.
     */
    @DatabaseField
    private boolean hasPath;

    @DatabaseField(foreign = true)
    private Image image;

    @DatabaseField(foreign = true)
    private Image thumb;

    /**
     * Indexed so that all routes of one destination can be selected by this column. A route read
     * back holds only the destination's id until it is refreshed.
     */
    @DatabaseField(foreign = true, index = true)
    private Destination destination;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionFull(String descriptionFull) {
        this.descriptionFull = descriptionFull;
    }

    public void setHasPath(boolean hasPath) {
        this.hasPath = hasPath;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getThumb() {
        return thumb;
    }

    public void setThumb(Image thumb) {
        this.thumb = thumb;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }
}
