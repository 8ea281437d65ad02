/*
 * ORMLite join row attaching an Image to a Poi, so a Poi can have several images. uniqueCombo on
 * the pair rejects a duplicate Poi–Image row; unlike PoiDestination, neither column is indexed.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "m2_poi_image")
public class PoiImage {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, uniqueCombo = true)
    private Poi poi;

    @DatabaseField(foreign = true, uniqueCombo = true)
    private Image image;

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

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
