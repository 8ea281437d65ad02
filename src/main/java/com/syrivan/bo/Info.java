/*
 * Maps a row of m2_info, owned by a Destination through an indexed foreign key. destination has a
 * setter but no getter, so an item's owner is found by querying that column rather than through
 * the object.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Info item of a destination. type is "article", "months" (value is a space-separated list of
 * month numbers) or anything else; the stringId "visa" opens the visa list.
 */
@DatabaseTable(tableName = "m2_info")
public class Info {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private String stringId;

    @DatabaseField
    private String title;

    /**
     * For type "months" the value is split on spaces, so "6 7 8" names months 6, 7 and 8.
     */
    @DatabaseField
    private String value;

    @DatabaseField
    private String type;

    /**
     * Stored as its own column next to value; nothing in this class derives one field from the
     * other.
     */
    @DatabaseField
    private String shortValue;

    @DatabaseField(foreign = true, index = true)
    private Destination destination;

    public String getStringId() {
        return stringId;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShortValue() {
        return shortValue;
    }

    public void setShortValue(String shortValue) {
        this.shortValue = shortValue;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }
}
