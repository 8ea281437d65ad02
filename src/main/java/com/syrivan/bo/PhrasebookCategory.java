/*
 * Maps a row of m2_phrasebook_category. The id is generated on insert but can also be set by a
 * caller, and name, the match key, has no index.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Phrase category, matched by name and shared by all phrasebooks.
 */
@DatabaseTable(tableName = "m2_phrasebook_category")
public class PhrasebookCategory {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
