/*
 * Colors one protocol's name inside a spannable text, optionally underlines it, and opens the
 * protocol's link in CommonWebActivity when the name is tapped.
 */
package com.dortefen.loginsdk.views;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.dortefen.loginsdk.common.CommonWebActivity;
import com.dortefen.loginsdk.model.ProtocolBean;

/**
 * A protocol name in the protocol line; a tap opens the protocol's page.
 */
public class ProtocolSpan extends ClickableSpan {
    private final ProtocolBean protocol;
    private final int color;
    private final boolean underline;

    public ProtocolSpan(ProtocolBean protocol, String color, boolean underline) {
        this.protocol = protocol;
        // parseColor throws IllegalArgumentException for text it cannot read, such as ""; the
        // color is parsed once here rather than on every draw.
        this.color = Color.parseColor(color);
        this.underline = underline;
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (protocol != null) {
            CommonWebActivity.start(widget.getContext(), protocol.protocolLink);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }
}
