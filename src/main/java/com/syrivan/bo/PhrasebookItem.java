package com.syrivan.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Phrase of a phrasebook: the Russian text, its translation and a transcription. The column
 * "foreign" is an SQL keyword; ORMLite quotes column names, raw SQL would have to as well.
 */
@DatabaseTable(tableName = "m2_phrasebook_item")
public class PhrasebookItem {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String russian;

    @DatabaseField
    private String foreign;

    @DatabaseField
    private String transcription;

    @DatabaseField(foreign = true)
    private Phrasebook phrasebook;

    @DatabaseField(foreign = true)
    private PhrasebookCategory category;

    public int getId() {
        return id;
    }

    public String getRussian() {
        return russian;
    }

    public void setRussian(String russian) {
        this.russian = russian;
    }

    public String getForeign() {
        return foreign;
    }

    public void setForeign(String foreign) {
        this.foreign = foreign;
    }

    public String getTranscription() {
        return transcription;
    }

    public void setTranscription(String transcription) {
        this.transcription = transcription;
    }

    public Phrasebook getPhrasebook() {
        return phrasebook;
    }

    public void setPhrasebook(Phrasebook phrasebook) {
        this.phrasebook = phrasebook;
    }

    public void setCategory(PhrasebookCategory category) {
        this.category = category;
    }
}
