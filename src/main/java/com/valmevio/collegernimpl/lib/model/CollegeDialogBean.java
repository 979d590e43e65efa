/*
 * Holds the settings of one dialog: a type from the constants below, its texts, a color, whether
 * it can be cancelled, and a cmd string. Getters for title, confirm text and cancel text replace
 * null or empty values, while the other getters return fields as set.
 */
package com.valmevio.collegernimpl.lib.model;

import android.text.TextUtils;

public class CollegeDialogBean {
    public int type;
    public String content = "";
    public String title = "提示";
    public String confirmText = "确认";
    public String cancelText = "取消";
    public String color;
    public boolean cancel = true;

    public String cmd;

    /**
     * 无图标
     */
    public static final int NORMAL_TYPE = 0;
    /**
     * 错误icon
     */
    public static final int ERROR_TYPE = 1;
    /**
     * 成功icon
     */
    public static final int SUCCESS_TYPE = 2;
    /**
     * 警告icon
     */
    public static final int WARNING_TYPE = 3;
    /**
     * 自定义icon
     */
    public static final int CUSTOM_IMAGE_TYPE = 4;
    /**
     * 显示进度
     */
    public static final int PROGRESS_TYPE = 5;
    /**
     * 仅提示
     */
    public static final int TIP_TYPE = 6;
    /**
     * 确认弹窗
     */
    public static final int CONFIRM_TYPE = 7;

    /**
     * The only constructor assigns every field, so the field initializer defaults are always
     * replaced by the arguments, even null ones; the getters below restore defaults for three of
     * them.
     */
    public CollegeDialogBean(int type, String content, String title, String confirmText, String cancelText, String color, boolean cancel, String cmd) {
        this.type = type;
        this.content = content;
        this.title = title;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.color = color;
        this.cancel = cancel;
        this.cmd = cmd;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        // A null or empty title comes back as an empty string, never null.
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        return title;
    }

    public String getConfirmText() {
        if (TextUtils.isEmpty(confirmText)) {
            return "确认";
        }
        return confirmText;
    }

    public String getCancelText() {
        if (TextUtils.isEmpty(cancelText)) {
            return "取消";
        }
        return cancelText;
    }

    public String getColor() {
        return color;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getCmd() {
        return cmd;
    }
}
