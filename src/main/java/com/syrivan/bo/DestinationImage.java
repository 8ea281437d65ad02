/*
 * Each row puts one Image into one Destination's gallery. The destination column is indexed so
 * that a destination's images can be queried by it, and the Image read back holds only its id
 * until it is refreshed.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Gallery join row between Destination and Image.
 */
@DatabaseTable(tableName = "m2_destination_image")
public class DestinationImage {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, index = true)
    private Destination destination;

    @DatabaseField(foreign = true)
    private Image image;

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
