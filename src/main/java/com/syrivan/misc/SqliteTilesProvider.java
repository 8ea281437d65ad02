package com.syrivan.misc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvovio.mapview.MapView;

/**
 * Reads map tiles from an offline map file: an SQLite database with one table
 * tiles(zoom, x, y, image), 256x256 PNG images, x and y in slippy-map numbering (y from the north).
 */
public class SqliteTilesProvider implements MapView.TilesProvider {

    private final String path;

    private SQLiteDatabase db;

    public SqliteTilesProvider(String path) {
        this.path = path;
    }

    /**
     * Throws when the file is missing, is not an SQLite database or has no tiles table.
     */
    public void init() {
        db = SQLiteDatabase.openDatabase(path, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Opening alone may not read the file; one query reads its header and schema.
        Cursor cursor = db.rawQuery("SELECT zoom FROM tiles LIMIT 1", null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * After this the provider has no tiles. The activities release it before a new one replaces it.
     */
    public void release() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Returns null when the file has no such tile or the provider is released.
     */
    @Override
    public Bitmap getTile(int x, int y, int zoom) {
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query("tiles", new String[] {"image"}, "zoom = ? AND x = ? AND y = ?",
                new String[] {String.valueOf(zoom), String.valueOf(x), String.valueOf(y)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            byte[] image = cursor.getBlob(0);
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        } finally {
            cursor.close();
        }
    }
}
