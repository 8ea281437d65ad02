/*
 * Serves both as an ORMLite row of m2_image and as a Parcelable value. writeToParcel and CREATOR
 * copy the same six fields in the same order, so an Image rebuilt from an intent keeps its
 * database id along with its file location and captions.
 */
package com.syrivan.bo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Image row, shared by src. The file lies at Utils.getImagePath(context, folderName) + "/" +
 * srcMd5. Parcelable so that a list of images can be handed to the gallery in an intent.
 */
@DatabaseTable(tableName = "m2_image")
public class Image implements Parcelable {

    /**
     * Android looks up this static field by its exact name when unparcelling. Each read must
     * mirror a write in writeToParcel, and adding a field means changing both places in the same
     * position.
     */
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            Image image = new Image();
            // Carrying the id means the copy still refers to the same database row and can be used
            // as a foreign reference.
            image.id = in.readInt();
            image.src = in.readString();
            image.srcMd5 = in.readString();
            image.folderName = in.readString();
            image.title = in.readString();
            image.copyright = in.readString();
            return image;
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed because images are matched by src, so that a single row can be shared by everything
     * that uses the same source.
     */
    @DatabaseField(index = true)
    private String src;

    @DatabaseField
    private String srcMd5;

    @DatabaseField
    private String folderName;

    @DatabaseField
    private String title;

    @DatabaseField
    private String copyright;

    public int getId() {
        return id;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrcMd5() {
        return srcMd5;
    }

    public void setSrcMd5(String srcMd5) {
        this.srcMd5 = srcMd5;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel.
        dest.writeInt(id);
        // Parcel.writeString accepts null, and readString returns null for it, so unset captions
        // survive the trip.
        dest.writeString(src);
        dest.writeString(srcMd5);
        dest.writeString(folderName);
        dest.writeString(title);
        dest.writeString(copyright);
    }
}
