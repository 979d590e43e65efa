/*
 * A DefaultConfig subtype whose own Parcelable creator rebuilds a SimpleConfig, not a
 * DefaultConfig, from the field order the parent writes.
 */
package com.valmevio.weblib.webview.commonconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmevio.weblib.weblogic.UrlHandleLogic;

public class SimpleConfig extends DefaultConfig implements Parcelable {

    public SimpleConfig() {
    }

    public SimpleConfig(Parcel in) {
        super(in);

    }

    public SimpleConfig(DefaultConfig.Builder builder) {
        super(builder);
        // Set after copying, so it replaces any web logic the builder held; a SimpleConfig built
        // this way always uses UrlHandleLogic.
        webLogic = new UrlHandleLogic();
    }

    public static final Creator<SimpleConfig> CREATOR = new Creator<SimpleConfig>() {
        @Override
        public SimpleConfig createFromParcel(Parcel source) {
            return new SimpleConfig(source);
        }

        @Override
        public SimpleConfig[] newArray(int size) {
            return new SimpleConfig[size];
        }
    };

}
