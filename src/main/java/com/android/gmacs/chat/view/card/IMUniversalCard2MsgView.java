/*
 * Shows a card with an image, title, content, price and a row of labels, using a centred, right or
 * left layout chosen from the unbound and sentBySelf flags. initView inflates the layout and
 * caches each child view. setDataForView sets the title and passes the message to bindCard, which
 * uses the card's Card2ShowType to decide whether to show the image, the content area, which view
 * holds the price, and the labels. Label TextViews are created on demand and pooled on this view,
 * so a recycled view reuses them across messages.
 */
package com.android.gmacs.chat.view.card;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.chat.view.widget.LabelView;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard2Msg;

import java.util.ArrayList;

import org.json.JSONArray;

public class IMUniversalCard2MsgView extends IMMessageView {
    private NetworkImageView imageView;
    private TextView titleView, contentView;
    private TextView priceView;
    /**
     * Used only for NONE_LABEL_IMG_CONTENT, when contentLayout is hidden; every other type puts
     * the price in priceView.
     */
    private TextView priceCopyView;
    private LabelView labelView;
    /**
     * Pool of label TextViews attached to labelView. It only grows, and entries beyond the current
     * label count stay hidden.
     */
    private ArrayList<TextView> labelViews = new ArrayList<>();
    private ConstraintLayout contentLayout;

    private void bindCard(IMUniversalCard2Msg card2Msg) {

        // Content text is hidden only for NONE_LABEL_CONTENT; every other type shows it.
        if (card2Msg.mCard2ShowType != IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_CONTENT) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(card2Msg.mCardContent);
        } else {
            contentView.setVisibility(View.GONE);
        }

        // The three types whose names include IMG hide the picture, and all others load it.
        if (card2Msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_IMG
                || card2Msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG
                || card2Msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG_CONTENT) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // The default image shows both while loading and on error. The URL is built by
            // ImageUtil.makeUpUrl with IMG_RESIZE for both dimensions.
            imageView.setDefaultImageResId(R.drawable.wchat_universal_card_img_default).
                    setErrorImageResId(R.drawable.wchat_universal_card_img_default).
                    setImageUrl(ImageUtil.makeUpUrl(card2Msg.mCardPictureUrl, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
        }

        // For NONE_LABEL_IMG_CONTENT the whole content area is hidden and the price moves to
        // priceCopyView. Every other type shows contentLayout and puts the price in priceView.
        if (card2Msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG_CONTENT) {
            //shift price showing
            contentLayout.setVisibility(View.GONE);
            priceCopyView.setText(card2Msg.mCardPrice);
            priceCopyView.setVisibility(View.VISIBLE);
        } else {
            priceCopyView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            priceView.setText(card2Msg.mCardPrice);
            contentView.setText(card2Msg.mCardContent);
        }

        // All four NONE_LABEL types hide the label row. For the other types, labels show only when
        // the array is non-null and non-empty.
        if (card2Msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL ||
                card2Msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG ||
                card2Msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_CONTENT ||
                card2Msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG_CONTENT) {
            labelView.setVisibility(View.GONE);
        } else {
            //labels
            JSONArray cardLabels = card2Msg.mCardLabels;
            if (cardLabels != null && cardLabels.length() > 0) {
                // Every pooled label is hidden first, so labels left over from a previous message
                // with more entries do not stay visible.
                for (TextView t : labelViews) {
                    t.setVisibility(View.GONE);
                }
                labelView.setVisibility(View.VISIBLE);
                // Only the missing labels are created. For example, with 2 pooled and 5 needed, i
                // runs from 2 to 4 and adds three; with 5 pooled and 2 needed, nothing is added.
                for (int i = labelViews.size(); i < card2Msg.mCardLabels.length(); i++) {
                    LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Each label sits in its own horizontal LinearLayout before being added to
                    // labelView.
                    LinearLayout parentLayout = new LinearLayout(view.getContext());
                    parentLayout.setOrientation(LinearLayout.HORIZONTAL);
                    TextView label = new TextView(view.getContext());

                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The margin and padding are raw pixel values, while setTextSize(10f) is in
                    // sp.
                    labelParams.rightMargin = 6;
                    //style
                    label.setBackgroundResource(R.drawable.gmacs_bg_card_label_text);
                    label.setTextColor(Color.parseColor("#7D8AA4"));
                    label.setTextSize(10f);
                    label.setPadding(10, 5, 10, 5);

                    parentLayout.addView(label, labelParams);
                    labelView.addView(parentLayout, parentParams);
                    labelViews.add(label);
                }
                // After the growth loop the pool holds at least as many labels as entries, so
                // get(i) stays in range. optString gives each entry as text.
                for (int i = 0; i < card2Msg.mCardLabels.length(); i++) {
                    //show valid item
                    labelViews.get(i).setVisibility(View.VISIBLE);
                    labelViews.get(i).setText(card2Msg.mCardLabels.optString(i));
                }
            } else {
                labelView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        return getLongClickActions(imMessage);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        if (unbound) {
            view = inflater.inflate(R.layout.gmacs_universal_card2_center, parent, false);
        } else if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_universal_card2_right, parent, false);
        } else {
            view = inflater.inflate(R.layout.gmacs_universal_card2_left, parent, false);
        }
        // viewType is passed as the card's width, and the height wraps the content.
        view.setLayoutParams(new LinearLayout.LayoutParams(viewType, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView = (NetworkImageView) view.findViewById(R.id.iv_card_img);
        titleView = (TextView) view.findViewById(R.id.tv_card_title);
        contentView = (TextView) view.findViewById(R.id.tv_card_content);
        priceView = (TextView) view.findViewById(R.id.tv_card_price);
        priceCopyView = (TextView) view.findViewById(R.id.tv_card_price_copy);
        labelView = (LabelView) view.findViewById(R.id.label_view);
        contentLayout = (ConstraintLayout) view.findViewById(R.id.cl_card_content_layout);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (imMessage instanceof IMUniversalCard2Msg) {
                    IMUniversalCard2Msg card2Msg = (IMUniversalCard2Msg) imMessage;
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_url", card2Msg.mCardActionUrl);
                    bundle.putString("extra_title", card2Msg.mCardTitle);

                }
            }
        });
        return view;
    }

    @Override
    public void setDataForView(IMMessage msg) {
        super.setDataForView(msg);
        // This expects an IMUniversalCard2Msg. bindCard relies on every child view cached by
        // initView, so initView must have run first.
        IMUniversalCard2Msg card2Msg = (IMUniversalCard2Msg) imMessage;
        titleView.setText(card2Msg.mCardTitle);
        bindCard(card2Msg);
    }
}
