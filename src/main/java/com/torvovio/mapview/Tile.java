/*
 * Holds a tile bitmap and packs tile x, y and zoom into one long key: x in bits 0–19, y in bits
 * 20–39, zoom from bit 40. Decoding returns the same x and y only when each lies in 0 to 1048575.
 */
package com.torvovio.mapview;

import android.graphics.Bitmap;

public class Tile {
    public static long getKey(int tileX, int tileY, int zoomLevel) {
        return tileX | (long) tileY << 20 | (long) zoomLevel << 40;
    }

    public static int getTileXFromKey(long key) {
        return (int)(key & 0xFFFFFL);
    }

    public static int getTileYFromKey(long key) {
        return (int)((key >> 20) & 0xFFFFFL);
    }

    public static int getZoomLevelFromKey(long key) {
        return (int)((key >> 40) & ~0L);
    }

    Bitmap bitmap;

    public Tile(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
