package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * POI category, created on the fly from the strings in a POI's "categories".
 */
@DatabaseTable(tableName = "m2_category")
public class Category {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private String stringId;

    public int getId() {
        return id;
    }

    public void setStringId(String stringId) {
        this.stringId = stringId;
    }
}
