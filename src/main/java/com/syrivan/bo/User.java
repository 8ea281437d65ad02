package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * User that a VisaItemState belongs to. Nothing creates rows yet.
 */
@DatabaseTable(tableName = "m2_user")
public class User {

    @DatabaseField(generatedId = true)
    private int id;
}
