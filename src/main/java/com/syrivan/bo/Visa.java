/*
 * ORMLite entity describing one visa option for a Destination: its type, whether it is needed for
 * Russian citizens, how it is obtained, its price and currency, and a note. type and forRussian
 * are plain string columns, and the constants below list the values the code names for them.
 */
package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "m2_visa")
public class Visa {

    /**
     * Named values for type; setType does not check its argument against them.
     */
    public static final String TYPE_TOURIST = "tourist";

    public static final String TYPE_TRANSIT = "transit";

    /**
     * Named values for forRussian: yes, no, or on arrival. They are compared as strings, so case
     * and spelling must match exactly.
     */
    public static final String FOR_RUSSIAN_YES = "yes";

    public static final String FOR_RUSSIAN_NO = "no";

    public static final String FOR_RUSSIAN_ON_ARRIVAL = "on_arrival";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String type;

    @DatabaseField
    private String forRussian;

    @DatabaseField
    private String making;

    /**
     * Price is kept as text with its currency in a separate column, so any arithmetic needs a
     * parse by the caller.
     */
    @DatabaseField
    private String price;

    @DatabaseField
    private String priceCurr;

    @DatabaseField
    private String note;

    @DatabaseField(foreign = true)
    private Destination destination;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getForRussian() {
        return forRussian;
    }

    public void setForRussian(String forRussian) {
        this.forRussian = forRussian;
    }

    public String getMaking() {
        return making;
    }

    public void setMaking(String making) {
        this.making = making;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceCurr() {
        return priceCurr;
    }

    public void setPriceCurr(String priceCurr) {
        this.priceCurr = priceCurr;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }
}
