package com.dortefen.wmda.data;

/**
 * 事件数据
 */
public final class EventProto {

    private EventProto() {
    }

    /**
     * 事件的位置信息：area 为选择的城市，gpsArea 为定位城市
     */
    public static final class Location {
        public String area = "";
        public String gpsArea = "";
        public String lat = "";
        public String lng = "";
    }
}
