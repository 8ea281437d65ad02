package com.syrivan.vote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Common implementation of user vote functionality.
 * <p/>
 * Functionality is building on top of preference manager.<br/>
 * Application shows dialog to user within specified period and times.<br/>
 * Dialog will not be shown any more once user votes.
 */
public abstract class VoteTool {

    public static final String TAG = VoteTool.class.getName();

    private final String mVoteTitle;
    private final String mVoteText;
    private final String mVoteStore;
    private final String mVoteWeb;
    private final String mBtnYes;
    private final String mBtnMaybe;
    private final String mBtnNo;
    private VotePreferencesHelper mVotePrefs;
    private boolean isUserVoted;
    private Dialog dialog;

    /**
     * Common constructor of vote tool.
     *
     * @param context      application context helper.
     * @param storeUrl     URL or URI of application on application market.
     * @param webUrl       URL of application.
     * @param titleMessage title of dialog window.
     * @param voteMessage  notification of dialog window.
     */
    public VoteTool(Context context, String storeUrl, String webUrl, String titleMessage,
                    String voteMessage, String yesBtn, String maybeBtn, String noBtn) {
        mVoteTitle = titleMessage;
        mVoteText = voteMessage;
        mVoteStore = storeUrl;
        mVoteWeb = webUrl;
        mBtnYes = yesBtn;
        mBtnMaybe = maybeBtn;
        mBtnNo = noBtn;
        mVotePrefs = new VotePreferencesHelper(context);
        isUserVoted = mVotePrefs.isVoted();
    }

    /**
     * Show dialog functionality.
     */
    public void check(Context context) {
        incrementAndCheck(context, 1);
    }

    /**
     * Check is need to show dialog.
     * Depending of vote functionality and situation on application launch count
     * will increase or dialog will be shown.
     *
     * @param incrementCount count of points to add.
     */
    public void incrementAndCheck(Context context, int incrementCount) {
        if (!isVoteEnabled()) {
            return;
        }
        int totalCount = getPrefs().getCheckCount() + incrementCount;
        if (isNeedShowDialog(context, totalCount)) {
            showDialog(context);
        } else {
            getPrefs().setCheckCount(totalCount);
        }
    }

    /**
     * Clear vote settings.
     */
    public void clear() {
    }

    /**
     * Change vote status as if user voted in store manually.
     */
    public void markAsVoted() {
        isUserVoted = true;
        mVotePrefs.setVoted(true);
        dismissDialog();
    }

    /**
     * Check is vote functionality allowed.
     * Vote shouldn't show dialog window and interact with title if user already voted.
     *
     * @return <code>true</code> or <code>false</code>.
     */
    public boolean isVoteEnabled() {
        return !isUserVoted && mVoteText.length() != 0;
    }

    /**
     * Getter for preferences helper.
     *
     * @return application preferences helper.
     */
    protected VotePreferencesHelper getPrefs() {
        return mVotePrefs;
    }

    /**
     * Show dialog for user vote.
     * Sequence of actions will determine what will happen.
     *
     * @param context application context helper.
     */
    protected void showDialog(final Context context) {
        DialogInterface.OnClickListener clickChoiceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        onNeutralAnswerClicked();
                        mVotePrefs.setVoted(isUserVoted);
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        if (mVoteStore.length() > 0) {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVoteStore)));
                            } catch (Exception e) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVoteWeb)));
                            }
                        } else if (mVoteWeb.length() > 0) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVoteWeb)));
                        }
                        break;
                    default:
                        mVotePrefs.setVoted(isUserVoted);
                        return;
                }
                isUserVoted = true;
                mVotePrefs.setVoted(isUserVoted);
            }
        };
        createDialog(context, clickChoiceListener);
    }

    private void createDialog(Context context, DialogInterface.OnClickListener clickListener) {
        dismissDialog();
        dialog = new AlertDialog.Builder(context)
                .setTitle(mVoteTitle)
                .setMessage(mVoteText)
                .setPositiveButton(mBtnYes, clickListener)
                .setNeutralButton(mBtnNo, clickListener)
                .setNegativeButton(mBtnMaybe, clickListener)
                .create();
        dialog.show();
    }

    private void dismissDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            // ignore dialog;
        }
    }

    /**
     * Additional behaviour of vote tool when user click on 'later' button.
     */
    protected abstract void onNeutralAnswerClicked();

    /**
     * Check dialog to show is needed.
     *
     * @param currentCount current check count.
     * @return <code>true</code> or <code>false</code>.
     */
    protected abstract boolean isNeedShowDialog(Context context, int currentCount);

    /**
     * Preference helper for vote functionality.
     * This is a set of preference tools that may be used to work with preference manager.
     */
    public static class VotePreferencesHelper {
        private static final String PREF_CHECK_TIME = "vote.checkTime";
        private static final String PREF_SHOW_TIME = "vote.showTime";
        private static final String PREF_CHECK_COUNT = "vote.checkCount";
        private static final String PREF_CHECK_NEEDED = "vote.needCheck";

        private final SharedPreferences mPreferences;

        /**
         * Constructor of preference helper.
         * Helper uses application context to retrieve preference manager.
         *
         * @param context application context.
         */
        VotePreferencesHelper(Context context) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        /**
         * Get time of next vote check.
         *
         * @return time in milliseconds.
         */
        public long getCheckTime() {
            return getPrefs().getLong(PREF_CHECK_TIME, 0);
        }

        /**
         * Set time of checks for user vote functionality.
         * If current time will equals this value or more - check is needed.
         *
         * @param timeInMillis time of functionality check.
         */
        public void setCheckTime(long timeInMillis) {
            getPrefs().edit().putLong(PREF_CHECK_TIME, timeInMillis).commit();
        }

        /**
         * Get time of next vote show.
         *
         * @return time in milliseconds.
         */
        public long getNextShowTime() {
            return getPrefs().getLong(PREF_SHOW_TIME, 0);
        }

        /**
         * Set time of next show for user vote functionality.
         * If current time will equals this value or more - dialog may be shown.
         *
         * @param timeInMillis time of dialog show on user vote functionality.
         */
        public void setNextShowTime(long timeInMillis) {
            getPrefs().edit().putLong(PREF_SHOW_TIME, timeInMillis).commit();
        }

        /**
         * Get check count of user vote functionality.
         *
         * @return check count.
         */
        public int getCheckCount() {
            return getPrefs().getInt(PREF_CHECK_COUNT, 0);
        }

        /**
         * Set check count for user vote functionality.
         *
         * @param checkCount user check count.
         */
        public void setCheckCount(int checkCount) {
            getPrefs().edit().putInt(PREF_CHECK_COUNT, checkCount).commit();
        }

        /**
         * Check is user already voted.
         *
         * @return <code>true</code> or <code>false</code>.
         */
        public boolean isVoted() {
            return !getPrefs().getBoolean(PREF_CHECK_NEEDED, true);
        }

        /**
         * Set vote status according user clicks.
         *
         * @param isVoted user value of vote.
         */
        public void setVoted(boolean isVoted) {
            getPrefs().edit().putBoolean(PREF_CHECK_NEEDED, !isVoted).commit();
        }

        private SharedPreferences getPrefs() {
            return mPreferences;
        }
    }
}
