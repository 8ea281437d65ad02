package com.syrivan.vote;

import android.content.Context;
import android.text.format.DateUtils;

import com.syrivan.misc.Utils;

import ru.evsaria.syrivan.R;

/**
 * Default implementation of user vote functionality.
 * <p/>
 * Functionality is building on top of preference manager.<br/>
 * Check is performed not more often than once per hour, dialog is shown starting from the second check and only while Wi-Fi is online.<br/>
 * If user postpones the dialog - dialog is not showing within one day.<br/>
 * If user clicks vote or cancel button in dialog window - functionality of check will be disabled, dialog will not be shown any more.
 */
public class DefaultVoteTool extends VoteTool {
    private static final int MAX_COUNT = 2;

    /**
     * Constructor of default vote tool with dialog texts and urls taken from resources.
     *
     * @param context application context helper.
     */
    public DefaultVoteTool(Context context) {
        super(context, context.getString(R.string.url_vote_on_store),
                context.getString(R.string.url_vote_on_web),
                context.getString(R.string.vote_title),
                context.getString(R.string.vote_text),
                context.getString(R.string.caption_dialog_vote_btn_vote),
                context.getString(R.string.caption_dialog_vote_btn_later),
                context.getString(R.string.caption_dialog_vote_btn_cancel));
    }

    @Override
    public boolean isVoteEnabled() {
        return super.isVoteEnabled();
    }

    @Override
    public void check(Context context) {
        if (isVoteEnabled()) {
            long currentTime = System.currentTimeMillis();
            long lastCheckTime = getPrefs().getCheckTime();
            if (currentTime >= lastCheckTime) {
                super.check(context);
                getPrefs().setCheckTime(DateUtils.HOUR_IN_MILLIS + currentTime);
            }
        }
    }

    @Override
    public void clear() {
        if (isVoteEnabled()) {
            getPrefs().setCheckTime(0);
        }
    }

    @Override
    protected boolean isNeedShowDialog(Context context, int currentCount) {
        long nextShowTime = getPrefs().getNextShowTime();
        return currentCount >= MAX_COUNT && System.currentTimeMillis() >= nextShowTime &&
                Utils.isWiFiOnline(context);
    }

    @Override
    protected void onNeutralAnswerClicked() {
        long currentTime = System.currentTimeMillis();
        long nextShowTime = currentTime + 24 * DateUtils.HOUR_IN_MILLIS;
        getPrefs().setCheckCount(0);
        getPrefs().setCheckTime(DateUtils.HOUR_IN_MILLIS + currentTime);
        getPrefs().setNextShowTime(nextShowTime);
    }
}
