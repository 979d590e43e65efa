/*
 * Mutable holder that pairs a result string with a Context. The constructor sets both and setters
 * can replace either. Nothing is checked, so either may be null.
 */
package com.valmevio.scanapi.cube.interfaces.entity;

import android.content.Context;

public class QRCodeMessage {

    private String result;
    private Context context;

    public QRCodeMessage(String mResult, Context mContext) {
        this.result = mResult;
        this.context = mContext;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String mResult) {
        this.result = mResult;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context mContext) {
        this.context = mContext;
    }
}
