/*
 * Keeps one process-wide ad user ID, persisted in a private SharedPreferences file, and a flag for
 * whether the device looks like an emulator. init must run first: it sets up the cache manager and
 * the emulator flag, opens the preferences and then loads the stored ID. Until then getUserId
 * returns null, and setUserId changes only the in-memory value, because saving is skipped while
 * mPrefs is null.
 */
package ru.rambler.common.ad.adfox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class AdManager {

    /**
     * Enable log
     */
    private static final boolean LOCAL_LOGV = false;

    /**
     * Logger tag
     */
    private static final String TAG = "AdManager";

    /**
     * Whether init has already run
     */
    private static boolean mIsInitialized = false;

    private static boolean mIsEmulator = false;

    private static SharedPreferences mPrefs = null;

    private static final String ADFOX_PREFS = "AdFoxPrefs";
    private static final String PREFS_USER_ID = "UserID";

    private static String mUserId = null;

    /**
     * The flag is set before the steps, so a later call does nothing, even with another context.
     * initPrefs must precede loadUserId, or nothing is loaded.
     */
    public static void init(Context context) {
        if (!mIsInitialized) {
            mIsInitialized = true;
            AdFoxCacheManager.init(context);
            checkForEmulator();
            initPrefs(context);
            loadUserId();
        }
    }

    private static void initPrefs(Context context) {
        mPrefs = context.getSharedPreferences(ADFOX_PREFS, Context.MODE_PRIVATE);
    }

    private static void clearPrefs() {
        if (mPrefs != null) {
            // Erases the whole preferences file, not only the ID key, and commit writes
            // synchronously.
            mPrefs.edit().clear().commit();
        }
    }

    private static void loadUserId() {
        if (mPrefs != null) {
            mUserId = mPrefs.getString(PREFS_USER_ID, null);
            Log.v(TAG, "LOADED: UID=" + mUserId);
        }
    }

    private static void saveUserId() {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(PREFS_USER_ID, mUserId);
            if (editor.commit()) {
                Log.v(TAG, "SAVED: UID=" + mUserId);
            } else {
                Log.v(TAG, "SAVING FAILED");
            }
        }
    }

    // Emulator product names contain "sdk"
    private static void checkForEmulator() {
        mIsEmulator = Build.PRODUCT.contains("sdk");
    }

    static boolean isEmulator() {
        return mIsEmulator;
    }

    static String getUserId() {
        return mUserId;
    }

    /**
     * A null erases the stored data only if an ID was held. A non-null ID is written only when it
     * differs from the current one, so passing the same ID again causes no disk write.
     */
    static void setUserId(String userId) {
        if (userId == null) {
            if (mUserId != null) {
                mUserId = null;
                clearPrefs();
            }
        } else {
            if (!userId.equals(mUserId)) {
                mUserId = userId;
                saveUserId();
            }
        }
    }
}
