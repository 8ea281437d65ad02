/*
 * ORMLite entity for an event attached to a Destination, carrying text, a site, a place, and thumb
 * and full images. It implements SearchResult, so search lists can show its title and a subtitle
 * built from the destination's title, and clicking it opens EventInfoActivity. setTitle also keeps
 * a lowercase copy of the title in its own column.
 */
package com.syrivan.bo;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrivan.activity.EventInfoActivity;
import com.syrivan.misc.Utils;

import ru.evsaria.syrivan.R;

@DatabaseTable(tableName = "m2_event")
public class Event implements SearchResult {

    /**
     * EDITOR_CHOICE and OTHERS are unsaved instances with every field at its default (id 0), so
     * they can only be told apart by reference.
     */
    public static final Event EDITOR_CHOICE = new Event();

    public static final Event OTHERS = new Event();

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private String stringId;

    @DatabaseField
    private boolean mts;

    @DatabaseField
    private boolean editorsChoice;

    @DatabaseField
    private String title;

    /**
     * Written only by setTitle; when Utils.hasText rejects a new title, this keeps its previous
     * value instead of being cleared.
     */
    @DatabaseField
    private String titleLower;

    @DatabaseField
    private String description;

    @DatabaseField
    private String site;

    @DatabaseField
    private String precisePlace;

    @DatabaseField(foreign = true)
    private Image thumb;

    @DatabaseField(foreign = true)
    private Image image;

    @DatabaseField(foreign = true)
    private Destination destination;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStringId() {
        return stringId;
    }

    public void setStringId(String stringId) {
        this.stringId = stringId;
    }

    public boolean isMts() {
        return mts;
    }

    public void setMts(boolean mts) {
        this.mts = mts;
    }

    public boolean isEditorsChoice() {
        return editorsChoice;
    }

    public void setEditorsChoice(boolean editorsChoice) {
        this.editorsChoice = editorsChoice;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;

        if(Utils.hasText(title)) {
            // toLowerCase() uses the device's default locale, so the stored value can differ
            // between locales for the same title.
            titleLower = title.toLowerCase();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Image getThumb() {
        return thumb;
    }

    public void setThumb(Image thumb) {
        this.thumb = thumb;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getPrecisePlace() {
        return precisePlace;
    }

    public void setPrecisePlace(String precisePlace) {
        this.precisePlace = precisePlace;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    @Override
    public String getSearchTitle(Context context) {
        return title;
    }

    @Override
    public String getSearchSubTitle(Context context) {
        // Returns an empty string when there is no destination or its title fails Utils.hasText;
        // otherwise the destination title fills the search_result_event format string.
        return destination != null && Utils.hasText(destination.getTitle()) ? context.getString(R.string.search_result_event, destination.getTitle()) : "";
    }

    @Override
    public void onClick(Context context) {
        Intent intent = new Intent(context, EventInfoActivity.class);
        // These extra keys must match the ones EventInfoActivity reads; the destination extra is
        // left out when destination is null, so the receiver has to handle its absence.
        intent.putExtra("EVENT_ID_EXTRA", id);
        if(destination != null) {
            intent.putExtra("DESTINATION_ID_EXTRA", destination.getId());
        }
        context.startActivity(intent);
    }
}
