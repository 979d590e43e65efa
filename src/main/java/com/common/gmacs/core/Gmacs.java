/*
 * Holds the SDK's shared constants: analytics event names, the id@source cache key builder, and
 * enums for talk type, role, collection type, profile entry and SDK errors. Most of the enums
 * carry an explicit int code that is separate from their ordinal.
 */
package com.common.gmacs.core;

/**
 * 微聊 SDK 的常量与枚举。
 */
public class Gmacs {

    public static final String EVENT_RECEIVE_COMMAND = "wchat_receive_command";
    public static final String EVENT_SO_LOAD = "wchat_so_load";
    public static final String EVENT_LONG_LINK_LOGIN = "wchat_long_link_login";

    /**
     * 用户在各处缓存中的唯一键，例如 "u1@2"。
     */
    public static String getUniqueKey(String id, int source) {
        // A null id comes out as the text null through string concatenation, for example "null@2".
        return id + "@" + source;
    }

    /**
     * 会话类型。单聊为 2，群聊为 4。
     */
    public enum TalkType {
        TALKTYPE_SYSTEM(1),
        TALKTYPE_NORMAL(2),
        TALKTYPE_OFFICIAL(3),
        TALKTYPE_GROUP(4),
        TALKTYPE_POSTINGS(5),
        TALKTYPE_USER_REQUEST(6);

        /**
         * This is the talk type's wire value, and it is not the ordinal: TALKTYPE_SYSTEM has
         * ordinal 0 but value 1. Persist or compare getValue, not ordinal().
         */
        private final int value;

        TalkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 店铺会话中自己的身份：SHOP_KH_ROLE 自己是店铺客服，SHOP_KF_ROLE 自己是向店铺咨询的一方，
     * OTHER_ROLE 非店铺会话。
     */
    public enum RoleType {
        OTHER_ROLE(0),
        SHOP_KF_ROLE(1),
        SHOP_KH_ROLE(2);

        /**
         * The codes 0..2 match the ordinals only because of declaration order, so read getRoleType
         * instead of relying on ordinal().
         */
        private final int roleType;

        RoleType(int roleType) {
            this.roleType = roleType;
        }

        public int getRoleType() {
            return roleType;
        }
    }

    /**
     * 收藏类型；界面以 ordinal 作为列表项类型。
     */
    public enum CollectionType {
        COLLECTION_TYPE_TEXT,
        COLLECTION_TYPE_IMAGE,
        COLLECTION_TYPE_AUDIO,
        COLLECTION_TYPE_VIDEO,
        COLLECTION_TYPE_FILE,
        COLLECTION_TYPE_LINK,
        COLLECTION_TYPE_CHAT;

        /**
         * 收藏分类的名称。
         */
        public String getTypeDesc() {
            // Every constant except TEXT has its own case. TEXT falls to default, as would any
            // constant added later without a case.
            switch (this) {
                case COLLECTION_TYPE_IMAGE:
                    return "图片";
                case COLLECTION_TYPE_AUDIO:
                    return "语音";
                case COLLECTION_TYPE_VIDEO:
                    return "视频";
                case COLLECTION_TYPE_FILE:
                    return "文件";
                case COLLECTION_TYPE_LINK:
                    return "链接";
                case COLLECTION_TYPE_CHAT:
                    return "聊天记录";
                default:
                    return "文字";
            }
        }

        /**
         * 越界时按文本处理。
         */
        public static CollectionType valueOf(int ordinal) {
            // Overloads the generated valueOf(String) with an int lookup. Ordinal 3 gives
            // COLLECTION_TYPE_VIDEO, while -1 or 7 (the length is 7) fall back to
            // COLLECTION_TYPE_TEXT instead of throwing.
            CollectionType[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : COLLECTION_TYPE_TEXT;
        }
    }

    /**
     * 进入资料页的入口。
     */
    public enum ProfileType {
        TYPE_ENTRY_FROM_CHAT(1),
        TYPE_ENTRY_FROM_CONTACTS(2);

        private final int value;

        ProfileType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * SDK 自身产生的错误。
     */
    public enum Error {
        ERROR_NOT_LOGGED_IN(40001, "未登录"),
        ERROR_NETWORK(40002, "网络错误"),
        ERROR_PARAMS(40003, "参数错误"),
        ERROR_UPLOAD(40004, "文件上传失败"),
        ERROR_JSON_PARSE(40005, "数据解析失败");

        /**
         * Codes run from 40001 to 40005 in declaration order, and each is paired with its display
         * message.
         */
        private final int errorCode;
        private final String errorMessage;

        Error(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
