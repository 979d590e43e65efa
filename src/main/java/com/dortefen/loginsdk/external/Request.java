/*
 * Holds one SDK call as an int operate code plus a Bundle of parameters, in a form that can be put
 * into an Intent as a Parcelable. Builder's setters write fixed string keys into the bundle of a
 * single Request instance and return the builder for chaining, and create hands back that same
 * instance. writeToParcel and the Parcel constructor are a matched pair: the operate int goes
 * first and the bundle second.
 */
package com.dortefen.loginsdk.external;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A request to the SDK: the operate code (what to do, see LoginReporter) and its params, which the
 * pages read under "com.dortefen:loginsdk:..." keys. Travels in intents under "request".
 */
public class Request implements Parcelable {
    /**
     * -1 means no operate was set; LoginReporter.handleRequest sends that to its default branch
     * and returns false.
     */
    private int operate = -1;
    /**
     * Kept non-null: the Parcel constructor swaps in an empty bundle when none was written.
     */
    private Bundle params = new Bundle();

    public int getOperate() {
        return operate;
    }

    /**
     * The live params bundle: pages write their flags into it.
     */
    @NonNull
    public Bundle getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "Request{operate=" + operate + ", params=" + params + "}";
    }

    public static class Builder {
        private final Request request = new Request();

        public Builder setOperate(int operate) {
            request.operate = operate;
            return this;
        }

        /**
         * Copies the given params into this request; null leaves them empty.
         */
        public Builder setExtra(Bundle extra) {
            if (extra != null) {
                request.params.putAll(extra);
            }
            return this;
        }

        public Builder setJumpLoginUrl(String url) {
            request.params.putString("com.dortefen:loginsdk:jump_login_url", url);
            return this;
        }

        public Builder setJumpLoginTitle(String title) {
            request.params.putString("com.dortefen:loginsdk:jump_login_title", title);
            return this;
        }

        public Builder setPhoneNumber(String phone) {
            request.params.putString("com.dortefen:loginsdk:phone_number", phone);
            return this;
        }

        public Builder setRegistEnable(boolean enable) {
            request.params.putBoolean("com.dortefen:loginsdk:is_login_register_enable", enable);
            return this;
        }

        public Builder setAccountLoginSwitchEnable(boolean enable) {
            request.params.putBoolean("com.dortefen:loginsdk:is_account_login_switch_enable", enable);
            return this;
        }

        public Builder setSocialEntranceEnable(boolean enable) {
            // Stored as int 1 or 0 rather than as a boolean like the other flags, so readers need
            // getInt for this key.
            request.params.putInt("com.dortefen:loginsdk:is_social_entrance_enable", enable ? 1 : 0);
            return this;
        }

        public Request create() {
            // Returns the builder's own instance, so setters called after create still change the
            // request already handed out.
            return request;
        }
    }

    protected Request(Parcel in) {
        operate = in.readInt();
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        params = bundle != null ? bundle : new Bundle();
    }

    private Request() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor: operate first, then params.
        dest.writeInt(operate);
        dest.writeBundle(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
