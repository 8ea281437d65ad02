/*
 * ORMLite entity recording the state of one VisaItem for one User. state is a string column, and
 * the two constants give "on" and "off" as checked and unchecked.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "m2_visa_item_state")
public class VisaItemState {

    public static final String STATE_CHECKED = "on";

    public static final String STATE_UNCHECKED = "off";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private VisaItem visaItem;

    @DatabaseField(foreign = true)
    private User user;

    /**
     * setState stores any string it gets; nothing here limits it to STATE_CHECKED or
     * STATE_UNCHECKED.
     */
    @DatabaseField
    private String state;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public VisaItem getVisaItem() {
        return visaItem;
    }

    public void setVisaItem(VisaItem visaItem) {
        this.visaItem = visaItem;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
