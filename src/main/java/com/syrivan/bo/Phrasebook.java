/*
 * ORMLite entity for a phrasebook, holding a name that is unique in the table and the name of its
 * image resource.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "m2_phrasebook")
public class Phrasebook {

    /**
     * An unsaved instance with default fields, told apart only by reference.
     */
    public static final Phrasebook PHRASEBOOK_IMAGES = new Phrasebook();

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The image is stored as a resource name string, not as a compiled resource id.
     */
    @DatabaseField
    private String imageResName;

    /**
     * The unique constraint makes the database reject a second row with the same name.
     */
    @DatabaseField(unique = true)
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageResName() {
        return imageResName;
    }

    public void setImageResName(String imageResName) {
        this.imageResName = imageResName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
