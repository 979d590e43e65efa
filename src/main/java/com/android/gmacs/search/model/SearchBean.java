/*
 * Base for searchable result rows: each subclass fills the shared package fields (avatar, title,
 * detail) and may supply a prefix, and getHighLightCache turns detail, or title when detail is
 * empty, into highlighted text and caches it. Subclasses also act as group member collectors and
 * subscribers: they report which members to fetch and, when a member changes, clear their derived
 * values and notify the DataChangedObserver set through setObserver.
 */
package com.android.gmacs.search.model;

import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.android.gmacs.utils.HighLightTextUtil;
import com.dortefen.wchat.logic.user.IGroupMemberCollector;
import com.dortefen.wchat.logic.user.IGroupMemberSubscriber;

public abstract class SearchBean implements ISearchModel, IGroupMemberSubscriber, IGroupMemberCollector {
    CharSequence highLightCache;
    String avatarUrl;
    String[] avatarUrls;
    String title;
    String detail;

    abstract public boolean isGroup();
    DataChangedObserver observer;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String[] getAvatarUrls() {
        return avatarUrls;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The first call fixes the result: later calls return the cached text even if keyword, paint,
     * width or maxLine differ, until a subclass sets highLightCache back to null.
     */
    public CharSequence getHighLightCache(String keyword, Paint paint, int width, int maxLine) {
        if (highLightCache == null) {
            if (!TextUtils.isEmpty(detail)) {
                highLightCache = buildHighLightText(new String[]{keyword}, detail, paint, width, maxLine);
            } else {
                highLightCache = buildHighLightText(new String[]{keyword}, title, paint, width, maxLine);
            }
        }
        return highLightCache;
    }

    /**
     * The default adds no prefix; subclasses override this to put text before the highlighted
     * body.
     */
    String getPrefix() {
        return null;
    }

    public String getTitle() {
        return title;
    }

    private SpannableStringBuilder buildHighLightText(String[] filters, CharSequence text, Paint paint, int width, int lineNum) {
        String prefix = getPrefix();
        float prefixWidth = 0;
        if (!TextUtils.isEmpty(prefix)) {
            prefixWidth = paint.measureText(prefix);
        }
        // The prefix width is taken off the available width before highlighting, so prefix and
        // text still fit together; e.g. width 300 and a prefix measuring 60 leave 240 for the
        // text.
        SpannableStringBuilder str = HighLightTextUtil.highlightText(filters, text, paint, width - prefixWidth, lineNum);
        if (!TextUtils.isEmpty(prefix)) {
            str.insert(0, prefix);
        }
        return str;
    }

    public void setObserver(DataChangedObserver observer) {
        this.observer = observer;
    }

    public interface DataChangedObserver {
        <T extends SearchBean> void onSearchBeanChanged(T bean);
    }
}
