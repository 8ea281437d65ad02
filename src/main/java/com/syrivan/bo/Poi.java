/*
 * ORMLite entity for a point of interest with a title, an optional native title, coordinates,
 * zoom, address, hours, website, price and a Destination. Setting either title rebuilds titleLower
 * from both of them. distance and oldCategoriesDoNotUse have no @DatabaseField, so they are held
 * in memory only and never read from or written to the table. As a SearchResult it gives its
 * title, a destination-based subtitle, and opens PoiInfoActivity when clicked.
 */
package com.syrivan.bo;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrivan.activity.PoiInfoActivity;
import com.syrivan.misc.Utils;

import ru.evsaria.syrivan.R;

@DatabaseTable(tableName = "m2_poi")
public class Poi implements SearchResult {

    /**
     * EDITOR_CHOICE and OTHERS are unsaved instances with default fields (id 0), told apart only
     * by reference.
     */
    public static final Poi EDITOR_CHOICE = new Poi();

    public static final Poi OTHERS = new Poi();

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private boolean editorsChoice;

    @DatabaseField
    private String title;

    @DatabaseField
    private String titleNative;

    /**
     * Holds both titles lowercased and joined with no separator; it is rebuilt by setTitle and
     * setTitleNative.
     */
    @DatabaseField
    private String titleLower;

    @DatabaseField
    private String description;

    @DatabaseField
    private String address;

    @DatabaseField
    private double zoom;

    @DatabaseField
    private double lat;

    @DatabaseField
    private double lng;

    @DatabaseField(foreign = true)
    private Image image;

    @DatabaseField(index = true)
    private String stringId;

    @DatabaseField(foreign = true)
    private Destination destination;

    @DatabaseField
    private boolean megafon;

    /**
     * Not annotated, so ORMLite never stores or loads it; it only lives as long as this object.
     */
    private String oldCategoriesDoNotUse;

    /**
     * Defaults to -1 until setDistance is called; it is not stored, so every Poi loaded from the
     * database starts at -1.
     */
    private double distance = -1;

    @DatabaseField
    private String workingHours;

    @DatabaseField
    private String websiteUrl;

    @DatabaseField
    private String price;

    public Poi() {
    }

    /**
     * Builds a Poi that carries only an id, with every other field at its default.
     */
    public Poi(int id) {
        this.id = id;
    }

    /**
     * A title that fails Utils.hasText adds nothing. Example: title "Red Square" and titleNative
     * "Krasnaya" give "red squarekrasnaya"; with no native title the result is "red square".
     * Lowercasing uses the default locale.
     */
    private void updateLowerTitle() {
        titleLower = (Utils.hasText(title) ? title.toLowerCase() : "") +
                (Utils.hasText(titleNative) ? titleNative.toLowerCase() : "");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getFullTitle() {
        // The native title goes on a new line in parentheses, so "Red Square" and "Krasnaya" give
        // "Red Square\n(Krasnaya)". A null title is concatenated as the text "null".
        return title + (Utils.hasText(titleNative) ? "\n(" + titleNative + ")" : "");
    }

    public void setTitle(String title) {
        this.title = title;

        updateLowerTitle();
    }

    public boolean isEditorsChoice() {
        return editorsChoice;
    }

    public void setEditorsChoice(boolean editorsChoice) {
        this.editorsChoice = editorsChoice;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getStringId() {
        return stringId;
    }

    public void setStringId(String stringId) {
        this.stringId = stringId;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public boolean isMegafon() {
        return megafon;
    }

    public void setMegafon(boolean megafon) {
        this.megafon = megafon;
    }

    public String getOldCategoriesDoNotUse() {
        return oldCategoriesDoNotUse;
    }

    public void setOldCategoriesDoNotUse(String oldCategoriesDoNotUse) {
        this.oldCategoriesDoNotUse = oldCategoriesDoNotUse;
    }

    @Override
    public String getSearchTitle(Context context) {
        return title;
    }

    @Override
    public String getSearchSubTitle(Context context) {
        // Empty when there is no destination or its title fails Utils.hasText; otherwise it is
        // formatted with the search_result_poi string.
        return destination != null && Utils.hasText(destination.getTitle()) ? context.getString(R.string.search_result_poi, destination.getTitle()) : "";
    }

    @Override
    public void onClick(Context context) {
        Intent intent = new Intent(context, PoiInfoActivity.class);
        // Keys must match what PoiInfoActivity reads; DESTINATION_ID_EXTRA is only added when a
        // destination is set.
        intent.putExtra("POI_ID_EXTRA", id);
        if(destination != null) {
            intent.putExtra("DESTINATION_ID_EXTRA", destination.getId());
        }
        context.startActivity(intent);
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getWorkingHours() {
        return workingHours;
    }

    public void setWorkingHours(final String workingHours) {
        this.workingHours = workingHours;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(final String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(final String price) {
        this.price = price;
    }

    public String getTitleNative() {
        return titleNative;
    }

    public void setTitleNative(final String titleNative) {
        this.titleNative = titleNative;
        updateLowerTitle();
    }
}
