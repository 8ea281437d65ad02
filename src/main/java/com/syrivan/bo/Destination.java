/*
 * Maps one row of the m2_destination table through ORMLite, linked upward by the parent foreign
 * key so that destinations form a tree that getRoot climbs. setTitle keeps the lower-case copy of
 * the title in step with the title itself. Pack state and map state are held in two parallel sets
 * of flags and dates. As a SearchResult, a destination shows its own title, uses its parent's
 * title as the subtitle, and on click opens DestinationInfoActivity with its id.
 */
package com.syrivan.bo;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrivan.activity.DestinationInfoActivity;
import com.syrivan.misc.Utils;

import java.util.Date;

/**
 * Country, region or city node, seeded from map.bson and filled in when its pack is downloaded.
 * Also listed as a search result.
 */
@DatabaseTable(tableName = "m2_destination")
public class Destination implements SearchResult {

    /**
     * Shared, never-saved "show all" row with id 0. equals is not overridden, so it matches only
     * itself.
     */
    public static final Destination SHOW_ALL = new Destination();

    /**
     * Assigned by the database when the row is first created and 0 before that, which is also the
     * id onClick sends for an unsaved object such as SHOW_ALL.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed, so queries that match on this text key can use an index instead of scanning the
     * table.
     */
    @DatabaseField(index = true)
    private String stringId;

    @DatabaseField
    private String title;

    /**
     * Only setTitle writes this field, as in Event.
     */
    @DatabaseField
    private String titleLower;

    @DatabaseField
    private String titleNative;

    @DatabaseField
    private String titleGen;

    @DatabaseField
    private String titlePrep;

    @DatabaseField
    private String titleAcc;

    @DatabaseField
    private String headline;

    @DatabaseField
    private String description;

    @DatabaseField
    private String type;

    /**
     * Pack URL. The root's URL also names the folder of the whole country (folderName).
     */
    @DatabaseField
    private String url;

    @DatabaseField
    private String mapUrl;

    @DatabaseField
    private String folderName;

    /**
     * Latitude and longitude are primitives, so a destination saved without coordinates reads back
     * as 0.0, 0.0 rather than null.
     */
    @DatabaseField
    private double lat;

    @DatabaseField
    private double lng;

    @DatabaseField
    private boolean active;

    /**
     * loaded, needToUpdate and lastModifiedDate describe the pack fetched from url. The three map
     * fields below keep the same facts for mapUrl, so the two downloads are tracked and refreshed
     * apart.
     */
    @DatabaseField
    private boolean loaded;

    @DatabaseField
    private boolean needToUpdate;

    @DatabaseField
    private Date lastModifiedDate;

    @DatabaseField
    private boolean mapLoaded;

    @DatabaseField
    private boolean mapNeedToUpdate;

    @DatabaseField
    private Date mapLastModifiedDate;

    /**
     * ORMLite stores only the parent's id in this column. A destination read back gets a parent
     * object with just that id filled in, and its own parent is null until it is refreshed, which
     * is why getRoot and getSearchSubTitle depend on what has been loaded.
     */
    @DatabaseField(foreign = true)
    private Destination parent;

    /**
     * The image and the thumbnail are separate Image rows, each held by id in the same way as
     * parent.
     */
    @DatabaseField(foreign = true)
    private Image image;

    @DatabaseField(foreign = true)
    private Image thumb;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;

        // When the new title has no text, titleLower keeps its previous value instead of being
        // cleared. For example, setTitle("Paris") stores "paris", and a later setTitle("") leaves
        // "paris" in place. The lowering uses the default locale.
        if(Utils.hasText(title)) {
            titleLower = title.toLowerCase();
        }
    }

    public void setTitleNative(String titleNative) {
        this.titleNative = titleNative;
    }

    public void setTitleGen(String titleGen) {
        this.titleGen = titleGen;
    }

    public void setTitlePrep(String titlePrep) {
        this.titlePrep = titlePrep;
    }

    public void setTitleAcc(String titleAcc) {
        this.titleAcc = titleAcc;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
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

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isNeedToUpdate() {
        return needToUpdate;
    }

    public void setNeedToUpdate(boolean needToUpdate) {
        this.needToUpdate = needToUpdate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public boolean isMapLoaded() {
        return mapLoaded;
    }

    public void setMapLoaded(boolean mapLoaded) {
        this.mapLoaded = mapLoaded;
    }

    public boolean isMapNeedToUpdate() {
        return mapNeedToUpdate;
    }

    public void setMapNeedToUpdate(boolean mapNeedToUpdate) {
        this.mapNeedToUpdate = mapNeedToUpdate;
    }

    public void setMapLastModifiedDate(Date mapLastModifiedDate) {
        this.mapLastModifiedDate = mapLastModifiedDate;
    }

    public Destination getParent() {
        return parent;
    }

    public void setParent(Destination parent) {
        this.parent = parent;
    }

    /**
     * Top ancestor, or this destination when it has no parent. It only walks the parents held in
     * memory, so callers refresh the chain first.
     */
    public Destination getRoot() {
        Destination root = this;
        // Worked example: a city whose parent is a region, whose parent is the country, yields the
        // country after two steps. A parent that was read back but not refreshed has a null parent
        // of its own, so the walk stops early at that parent.
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getThumb() {
        return thumb;
    }

    public void setThumb(Image thumb) {
        this.thumb = thumb;
    }

    @Override
    public String getSearchTitle(Context context) {
        // The context is not used; the stored title is returned as is, including null.
        return title;
    }

    @Override
    public String getSearchSubTitle(Context context) {
        // Search rows carry a parent that holds only its title. Returns "" for a root.
        return parent != null && Utils.hasText(parent.getTitle()) ? parent.getTitle() : "";
    }

    @Override
    public void onClick(Context context) {
        Intent intent = new Intent(context, DestinationInfoActivity.class);
        // Only the id travels in the intent, not the object, so the receiving screen has to read
        // the row again by this id.
        intent.putExtra("DESTINATION_ID_EXTRA", id);
        context.startActivity(intent);
    }
}
