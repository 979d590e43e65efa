/*
 * Builds a coloured-highlight copy of a text for a given set of keywords, shortening its start
 * with an ellipsis when the first keyword's first match would not fit a width. highlightText finds
 * every match of the first keyword with StringUtil.getAllIndex and measures text with the given
 * Paint to pick a visible window. It then calls applyHighlightSpans on that window. Each later
 * keyword is searched in the already shortened text, and its spans are added to the same builder.
 */
package com.android.gmacs.utils;

import android.graphics.Paint;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.common.gmacs.utils.StringUtil;

public class HighLightTextUtil {

    /**
     * Merges back-to-back matches into one span, e.g. keyword "ab" at [0, 2, 6] gives spans [0,4)
     * and [6,8); a builder passed in is modified in place, so repeated calls stack spans on one
     * object.
     */
    private static SpannableStringBuilder applyHighlightSpans(int[] index, CharSequence src, String keywords, int color) {
        SpannableStringBuilder builder;
        if (src instanceof SpannableStringBuilder) {
            builder = (SpannableStringBuilder) src;
        } else {
            builder = new SpannableStringBuilder(src);
        }
        if (index != null) {
            int start = 0;
            for (int i = 0; i < index.length; i++) {
                int previousOffset = i - 1 >= 0 ? index[i - 1] : -1;
                if (previousOffset == -1) {
                    if (index[i] >= 0) {
                        start = index[i];
                    } else {
                        start = 0;
                    }
                } else if (previousOffset + keywords.length() != index[i]) {
                    // A gap after the previous match starts a new run; negative offsets, left by
                    // matches cut off by shortening, start at 0.
                    start = index[i] >= 0 ? index[i] : 0;
                }
                if (i + 1 < index.length && index[i + 1] == index[i] + keywords.length()) {
                    continue;
                }
                builder.setSpan(new ForegroundColorSpan(color), start, index[i] + keywords.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    public static SpannableStringBuilder highlightText(String keywords[], CharSequence src, Paint paint, float maxWidth, int color) {
        if (keywords == null || keywords.length == 0 || src == null || paint == null || maxWidth <= 0) {
            if (src == null) {
                return new SpannableStringBuilder();
            } else {
                return new SpannableStringBuilder(src);
            }
        }
        String srcString = src.toString();
        String keyword = keywords[0];
        // A null result means no match, so the text is returned unstyled.
        int[] currStart = StringUtil.getAllIndex(srcString, keyword);
        if (currStart == null) {
            return new SpannableStringBuilder(src);
        }
        float pointWidth = paint.measureText("中");
        // Half the width counted in widths of one CJK character, used as the most characters kept
        // from the first match's start.
        int max = (int) (maxWidth / 2 / pointWidth);

        int end = currStart[0] + keyword.length();
        if (currStart[0] + keyword.length() <= src.length() - 3) {
            end += 3;
        }

        int start = 0;
        // Loop first caps end at match start plus max, then drops leading characters until the
        // window fits with one character width spare for the ellipsis.
        while (paint.measureText(srcString, start, end) > maxWidth - pointWidth) {
            if (end - currStart[0] > max) {
                end = currStart[0] + max;
            } else {
                start++;
            }
        }
        // The extra step lets the ellipsis take the place of one more dropped character, so start
        // == 1 means nothing was dropped; with 4 dropped, start is 5 and offset 10 becomes 6.
        start++;

        // leading characters were dropped, so prefix an ellipsis
        if (start != 1) {
            src = "…" + srcString.substring(start);
            for (int i = 0; i < currStart.length; i++) {
                currStart[i] = currStart[i] - start + 1;
            }
        }
        SpannableStringBuilder application = applyHighlightSpans(currStart, src, keyword, color);
        for (int j = 1; j < keywords.length; j++) {
            keyword = keywords[j];
            currStart = StringUtil.getAllIndex(application.toString(), keyword);
            applyHighlightSpans(currStart, application, keyword, color);
        }
        return application;
    }
}
