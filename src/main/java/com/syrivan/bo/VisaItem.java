package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Document needed for a Visa, matched by its position in the pack's list (stringId "0", "1", …).
 */
@DatabaseTable(tableName = "m2_visa_item")
public class VisaItem {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String stringId;

    @DatabaseField(foreign = true)
    private Visa visa;

    @DatabaseField
    private String text;

    /**
     * Not stored: nothing saves a check state, so it is false for every row read.
     */
    private boolean checked;

    public void setStringId(String stringId) {
        this.stringId = stringId;
    }

    public void setVisa(Visa visa) {
        this.visa = visa;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return checked;
    }
}
