/*
 * React Native view manager whose every created view is a plain ImageView showing the fixed
 * server-error drawable, with no properties applied here.
 */
package com.valmevio.collegernimpl.kit.view;

import android.widget.ImageView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.valmevio.collegernimpl.R;
import com.dortefen.rn.base.WubaViewManager;

public class WBErrorView extends WubaViewManager<ImageView> {

    @Override
    protected ImageView createViewInstance(ThemedReactContext context) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.loadingweb_servererror);
        return imageView;
    }
}
