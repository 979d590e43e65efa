/*
 * Groups a message list into consecutive time periods labelled as this week, this month, or a year
 * and month. split walks the list once: the first message opens a segment through createSegment,
 * and each later message extends the current segment while its update time is at or after the
 * segment's start. The first message that falls earlier opens a new segment. The list is therefore
 * expected newest first, so that each segment is one contiguous index range. A single Calendar is
 * reused to read today's fields and then to compute every segment start.
 */
package com.android.gmacs.album.model;

import androidx.annotation.NonNull;

import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 分割聊天记录
 */
public class SplitMessage {

    /**
     * startIndex and endIndex form an inclusive index range into the list passed to split.
     */
    public int startIndex;
    public int endIndex;
    /**
     * Midnight at the start of the period (Monday of this week or the first of the month); a
     * message stays in the segment while its update time is not earlier than this.
     */
    public long startTime;
    public String label;

    @NonNull
    private static SplitMessage createSegment(Message message, Calendar calendar, int curYear, int curMonth, int curDay, int curWeekOfMonth, int curDayOfWeek) {
        SplitMessage segment = new SplitMessage();
        calendar.setTimeInMillis(message.mMsgUpdateTime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        if (year == curYear && month == curMonth) {
            int weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // Worked example: today is Wednesday the 10th, so DAY_OF_WEEK is 4, and 10 - 4 + 2
            // gives Monday the 8th. A result below 1 rolls back into the previous month because
            // Calendar is lenient by default. Sundays in the same week-of-month go to this month
            // instead.
            if (weekOfMonth == curWeekOfMonth && dayOfWeek != Calendar.SUNDAY) {
                segment.label = "本周";
                // Monday of the current week
                calendar.set(curYear, curMonth, curDay - curDayOfWeek + 2, 0, 0, 0);
                segment.startTime = calendar.getTimeInMillis();
            } else {
                segment.label = "本月";
                calendar.set(curYear, curMonth, 1, 0, 0, 0);
                segment.startTime = calendar.getTimeInMillis();
            }
        } else {
            // Month is zero-based, so month index 4 is shown as 5月.
            segment.label = year + "年" + (month + 1) + "月";
            calendar.set(year, month, 1, 0, 0, 0);
            segment.startTime = calendar.getTimeInMillis();
        }
        return segment;
    }

    public static List<SplitMessage> split(List<Message> messages) {
        // Null or empty input yields the shared immutable empty list.
        if (messages == null || messages.isEmpty()) {
            return Collections.emptyList();
        }
        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);
        int curMonth = calendar.get(Calendar.MONTH);
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);
        int curWeekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH);
        int curDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        List<SplitMessage> res = new ArrayList<>();
        SplitMessage segment = createSegment(messages.get(0), calendar, curYear, curMonth, curDay, curWeekOfMonth, curDayOfWeek);
        // The first segment starts as a one-message range at index 0; the loop widens it by one
        // for each message that belongs to it.
        segment.startIndex = segment.endIndex = 0;
        res.add(segment);
        for (int i = 1; i < messages.size(); i++) {
            Message message = messages.get(i);
            if (message.mMsgUpdateTime >= segment.startTime) {
                segment.endIndex++;
            } else {
                segment = createSegment(message, calendar, curYear, curMonth, curDay, curWeekOfMonth, curDayOfWeek);
                segment.startIndex = segment.endIndex = i;
                res.add(segment);
            }
        }
        return res;
    }
}
