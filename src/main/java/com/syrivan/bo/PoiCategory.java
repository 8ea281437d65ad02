/*
 * Maps one link between a Poi and a Category. Nothing here enforces that a pair is unique, and
 * each foreign field stores only the linked row's id.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Join row between Poi and Category.
 */
@DatabaseTable(tableName = "m2_poi_category")
public class PoiCategory {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Poi poi;

    @DatabaseField(foreign = true)
    private Category category;

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}
