package com.dortefen.rn.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.dortefen.rn.R;

import java.io.Serializable;

/**
 * Wraps one RNCommonFragment and gets its lifecycle calls; subclasses give the real fragment and
 * may override the calls they need.
 */
public abstract class RNCommonFragmentDelegate implements Serializable {

    private static final long serialVersionUID = 1L;

    @NonNull
    public abstract RNCommonFragment getRealFragment();

    /**
     * The image shown on the error view.
     */
    public int getNetErrorDrawableId() {
        return R.drawable.rn_loadingweb_servererror;
    }

    public void onAttach() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }
}
