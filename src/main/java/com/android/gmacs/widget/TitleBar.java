/*
 * Builds every part in the constructor as public final views, placed by RelativeLayout rules and
 * shown or hidden only through visibility. The back area and the left text button share the left
 * edge, the title and the custom frame share the centre, and the right text and the image button
 * share the right edge. The setters fill text, images and click listeners and make the right-side
 * buttons visible; none of them hides the other view of a pair.
 */
package com.android.gmacs.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUtils;

/**
 * The title bar that BaseActivity puts above a screen's content: a back button on the left (or a
 * left text button), the title or a custom view in the middle, a text button or an image button on
 * the right. Only the back button and the title show at first.
 */
public class TitleBar extends RelativeLayout {

    public final FrameLayout backView;
    public final ImageView backButton;
    public final TextView leftButton;
    public final TextView titleText;
    public final FrameLayout centerCustomView;
    public final TextView rightTextView;
    public final ImageView menuButton;

    public TitleBar(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        int padding = GmacsUtils.dipToPixel(12);

        backView = new FrameLayout(context);
        // The ids let other code find the back area and the title. The click listener is set on
        // this frame, so the whole 44 dp strip responds, not just the icon.
        backView.setId(R.id.back_btn);
        backButton = new ImageView(context);
        backButton.setImageResource(R.drawable.gmacs_ic_title_back);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backView.addView(backButton, new FrameLayout.LayoutParams(GmacsUtils.dipToPixel(44), ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutParams backParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backParams.addRule(ALIGN_PARENT_LEFT);
        addView(backView, backParams);

        leftButton = textButton(context);
        leftButton.setPadding(padding, 0, padding, 0);
        LayoutParams leftParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        addView(leftButton, leftParams);

        titleText = new TextView(context);
        titleText.setId(R.id.title_text);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleText.setTextColor(Color.parseColor("#333333"));
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        // Long titles are capped at 220 dp and cut with an end ellipsis, so a centred title stays
        // off the side buttons.
        titleText.setMaxWidth(GmacsUtils.dipToPixel(220));
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleText, titleParams);

        centerCustomView = new FrameLayout(context);
        centerCustomView.setVisibility(View.GONE);
        LayoutParams centerParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        centerParams.addRule(CENTER_IN_PARENT);
        // Starts gone. Callers add their view to it and make it visible themselves.
        addView(centerCustomView, centerParams);

        rightTextView = textButton(context);
        rightTextView.setPadding(padding, 0, padding, 0);
        LayoutParams rightParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        // Unlike the left button, the right text is only as tall as its content, vertically
        // centred, and inset by a 12 dp margin on top of its padding.
        rightParams.addRule(CENTER_VERTICAL);
        rightParams.rightMargin = padding;
        addView(rightTextView, rightParams);

        menuButton = new ImageView(context);
        menuButton.setScaleType(ImageView.ScaleType.CENTER);
        menuButton.setVisibility(View.GONE);
        LayoutParams menuParams = new LayoutParams(GmacsUtils.dipToPixel(44), ViewGroup.LayoutParams.MATCH_PARENT);
        menuParams.addRule(ALIGN_PARENT_RIGHT);
        // The image button is 44 dp wide and full height at the right edge. Being added later, it
        // is drawn above the right text when both show.
        addView(menuButton, menuParams);
    }

    private static TextView textButton(Context context) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        view.setTextColor(Color.parseColor("#333333"));
        view.setGravity(Gravity.CENTER);
        // Text buttons start gone. setRightText shows the right one; the left one can only be
        // shown through its public field.
        view.setVisibility(View.GONE);
        return view;
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setBackListener(OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    /**
     * Shows the right text button with the given text.
     */
    public void setRightText(CharSequence text) {
        rightTextView.setText(text);
        rightTextView.setVisibility(View.VISIBLE);
    }

    public void setRightTextListener(OnClickListener listener) {
        rightTextView.setOnClickListener(listener);
    }

    /**
     * Shows the right image button with the given image.
     */
    public void setRightImageView(int resId) {
        menuButton.setImageResource(resId);
        menuButton.setVisibility(View.VISIBLE);
    }

    public void setRightImageViewListener(OnClickListener listener) {
        menuButton.setOnClickListener(listener);
    }
}
