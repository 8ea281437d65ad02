package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Favorite mark, keyed by the stringId of the marked row and its type ("poi"). state flips
 * between "on" and "off"; the row is never deleted.
 */
@DatabaseTable(tableName = "m2_fav")
public class Favorite {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private String stringId;

    @DatabaseField
    private String type;

    @DatabaseField
    private String state;

    @DatabaseField
    private Date timestamp;

    public void setStringId(String stringId) {
        this.stringId = stringId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
