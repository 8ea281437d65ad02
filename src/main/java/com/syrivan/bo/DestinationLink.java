/*
 * ORMLite entity that links one Destination as parent to another as child, with an active flag per
 * link. Both foreign columns are indexed, so lookups by either side can use an index, and the id
 * is generated by the database on insert.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "m2_destination_link")
public class DestinationLink {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * As an ORMLite foreign field only the Destination id is stored; a loaded parent or child
     * holds just that id until it is refreshed.
     */
    @DatabaseField(foreign = true, index = true)
    private Destination parent;

    @DatabaseField(foreign = true, index = true)
    private Destination child;

    @DatabaseField
    private boolean active;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Destination getParent() {
        return parent;
    }

    public void setParent(Destination parent) {
        this.parent = parent;
    }

    public Destination getChild() {
        return child;
    }

    public void setChild(Destination child) {
        this.child = child;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
