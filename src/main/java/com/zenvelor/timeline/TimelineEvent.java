/*
 * Holds a timeline operation stamped with a time, plus static helpers that treat a LinkedList as a
 * queue ordered by timestamp. insertSorted places an event, and pollDue removes the head once its
 * time has come. Both helpers lock one shared static object, so their calls are serialized across
 * all lists. Code that touches a list directly does not take that lock.
 */
package com.zenvelor.timeline;

import java.util.LinkedList;

public class TimelineEvent {
    public String id;
    public int operation;
    public long timestamp;
    private static final Object LOCK = new Object();

    @Override
    public String toString() {
        return super.toString() + ", id = " + id + ", operation = " +
                operation + ", timestamp = " + timestamp;
    }

    public static TimelineEvent pollDue(long timestamp, LinkedList<TimelineEvent> events) {
        synchronized (LOCK) {
            if (events != null && events.size() > 0) {
                TimelineEvent tevent = events.getFirst();
                if (tevent != null) {
                    // Only the head is checked, which relies on insertSorted having kept the list
                    // ordered. A head whose timestamp equals the given time counts as due.
                    if (timestamp >= tevent.timestamp) {
                        return events.removeFirst();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 按时间添加操作
     *
     * @param event   timeline操作
     * @param tevents timeline列表
     */
    public static void insertSorted(TimelineEvent event, LinkedList<TimelineEvent> tevents) {
        synchronized (LOCK) {
            if (tevents == null) {
                return;
            }
            if (tevents.size() == 0) {
                tevents.add(event);
            } else {
                int size = tevents.size();
                // An event with an equal timestamp goes after existing events, except operation 3,
                // which goes before the first equal-time operation 1 or 2. Example: with [10(op1),
                // 20], inserting 10(op3) lands at index 0, while 10(op2) lands at index 1.
                for (int i = 0; i < size; ++i) {
                    TimelineEvent exist = tevents.get(i);
                    if (event.timestamp < exist.timestamp) {
                        tevents.add(i, event);
                        return;
                    } else if (event.timestamp == exist.timestamp) {
                        // 同一时间戳时，操作3排在操作1和操作2之前
                        if ((event.operation == 3 && exist.operation == 1) ||
                                (event.operation == 3 && exist.operation == 2)) {
                            tevents.add(i, event);
                            return;
                        }
                    }
                }
                // Reached when no earlier slot qualified, so the event goes at the end.
                tevents.add(event);
            }
        }
    }


}
