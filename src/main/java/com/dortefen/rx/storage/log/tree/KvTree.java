/*
 * A logging tree that takes a message of exactly five fields separated by '#' and prints each as a
 * boxed row, with its label padded to a common width, followed by a tail row naming the calling
 * code location. Each row is built in a pooled StringBuilder and passed separately to
 * BaseTree.log, so one message becomes six log calls. Messages with any other field count are
 * dropped without output.
 */
package com.dortefen.rx.storage.log.tree;

import com.dortefen.rx.storage.log.base.BaseTree;
import com.dortefen.rx.storage.log.formatter.JsonXmlFormatter;
import com.dortefen.rx.storage.log.pool.StringBuilderPool;

public class KvTree extends BaseTree {

    /**
     * Labels in the order the '#'-separated parts of a message must appear; their count sets how
     * many parts log accepts.
     */
    private static String[] KEYS = new String[]{
            "METHOD",
            "KET",
            "VALUE",
            "FILE",
            "RESULT",
    };

    /**
     * Set once by the static block to the longest label length, which is 6 here.
     */
    private static int MAX_LENGTH_IN_KEYS;

    private StringBuilderPool mSbPool = new StringBuilderPool();

    static {
        for (String key : KEYS) {
            MAX_LENGTH_IN_KEYS = key.length() > MAX_LENGTH_IN_KEYS ? key.length() : MAX_LENGTH_IN_KEYS;
        }
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // String.split drops trailing empty strings, so "a#b#c#d#" yields four parts and is
        // rejected, while "a#b#c#d#e" yields five and is printed.
        String[] lines = message.split("#");
        if (lines.length != KEYS.length) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            super.log(priority, tag, buildSingleLine(KEYS[i], lines[i]), t);
        }
        // The tail is logged even when no matching frame was found, in which case it is an empty
        // string.
        super.log(priority, tag, getTail(), t);
    }

    /**
     * Pads the label with spaces up to MAX_LENGTH_IN_KEYS, so "KET" gets three spaces and "METHOD"
     * none, then appends the formatted value and a fixed divider row.
     */
    private String buildSingleLine(String key, String msg) {
        StringBuilder sb = mSbPool.borrow();
        sb.append("║");
        sb.append(key);
        int blankCount = MAX_LENGTH_IN_KEYS - key.length();
        for (int i = 0; i < blankCount; i++) {
            sb.append(" ");
        }
        sb.append("║");
        sb.append(JsonXmlFormatter.format(msg));
        sb.append(LINE_SEPARATOR);
        sb.append("\u2551\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        sb.append(LINE_SEPARATOR);
        // The string must be taken before giveBack, because StringBuilderPool clears the builder
        // when it is returned.
        String result = sb.toString();
        mSbPool.giveBack(sb);
        return result;
    }

    private String getTail() {
        StringBuilder sb = mSbPool.borrow();
        // Only when the stack has more than ten frames, it searches from index 9 for the first
        // frame whose class is under com.dortefen but not under com.dortefen.rx.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        StackTraceElement stackTraceElement = null;
        if (stackTraceElements.length > 10) {
            int startIndex = 9;
            for (int i = startIndex; i < stackTraceElements.length; i++) {
                if (stackTraceElements[i].getClassName().startsWith("com.dortefen") && !stackTraceElements[i].getClassName().startsWith("com.dortefen.rx")) {
                    stackTraceElement = stackTraceElements[i];
                    break;
                }
            }
        }
        if (stackTraceElement != null) {
            sb.append("║");
            markDetailCodeLine(stackTraceElement, sb);
        }
        String result = sb.toString();
        mSbPool.giveBack(sb);
        return result;
    }

    /**
     * Appends the frame as "at Class.method(File:line)", then a line separator and a closing
     * divider row.
     */
    private void markDetailCodeLine(StackTraceElement stackTraceElement, StringBuilder sb) {
        sb.append("at ")
                .append(stackTraceElement.getClassName())
                .append(".")
                .append(stackTraceElement.getMethodName())
                .append(String.format("(%s:%s)", stackTraceElement.getFileName(), stackTraceElement.getLineNumber()))
                .append(LINE_SEPARATOR)
                .append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

}
