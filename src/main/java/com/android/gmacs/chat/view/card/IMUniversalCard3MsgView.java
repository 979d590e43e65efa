/*
 * Renders a chat card with a title, text, a picture scaled to the card width, and an arrow that
 * shows only when the card has an action URL. initView picks one of three layouts, records the
 * width, finds the child views and installs a click handler that passes the card URL and title to
 * GmacsUiUtil.startBrowserActivity. setDataForView then fills those views from each message, so
 * initView must run first.
 */
package com.android.gmacs.chat.view.card;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.widget.CornerTransform;
import com.bumptech.glide.Glide;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard3Msg;

import java.util.ArrayList;

public class IMUniversalCard3MsgView extends IMMessageView {

    private TextView titleView, contentView;
    private ImageView pictureView;
    /**
     * Width passed to initView. setDataForView subtracts the root's horizontal padding from it to
     * size the picture, so it stays zero until initView has run.
     */
    private int cardWidth;
    private ImageView arrowView;

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        return getLongClickActions(imMessage);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent, int maxWidth) {
        cardWidth = maxWidth;

        // Unbound messages get the centered layout; otherwise the side follows whether the current
        // user sent the message.
        if (unbound) {
            view = inflater.inflate(R.layout.gmacs_universal_card3_center, parent, false);
        } else if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_universal_card3_right, parent, false);
        } else {
            view = inflater.inflate(R.layout.gmacs_universal_card3_left, parent, false);
        }

        // Fixing the root width to maxWidth makes the card fill the allowed width whatever its
        // content.
        view.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = (TextView) view.findViewById(R.id.tv_title);
        pictureView = (ImageView) view.findViewById(R.id.iv_pic);
        contentView = (TextView) view.findViewById(R.id.tv_content);
        arrowView = (ImageView) view.findViewById(R.id.iv_card_arrows);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler reads the inherited imMessage at click time, so it follows whichever
                // message was bound last; other message types are ignored.
                if (imMessage instanceof IMUniversalCard3Msg) {
                    IMUniversalCard3Msg msg = (IMUniversalCard3Msg) imMessage;
                    Bundle extra = new Bundle();
                    extra.putString("extra_url", msg.cardActionUrl);
                    extra.putString("extra_title", msg.cardTitle);
                    GmacsUiUtil.startBrowserActivity(view.getContext(), extra);
                }
            }
        });
        return view;
    }

    @Override
    public void setDataForView(IMMessage message) {
        super.setDataForView(message);

        IMUniversalCard3Msg msg = (IMUniversalCard3Msg) message;

        titleView.setText(msg.cardTitle);
        contentView.setText(msg.cardContent);

        //设置图片的大小
        int totalWidth = cardWidth - view.getPaddingLeft() - view.getPaddingRight();
        int totalHeight;
        // The height keeps the picture's aspect ratio at the available width. A 600 px card with
        // 20 px padding per side gives 560, and a 400x300 picture then gives 560*300/400 = 420. A
        // zero or negative picture width falls back to wrap_content instead of dividing by zero.
        if (msg.cardPictureWidth > 0) {
            totalHeight = (int) (totalWidth * 1.0f * msg.cardPictureHeight / msg.cardPictureWidth);
        } else {
            totalHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // The cast requires the picture's parent in all three layouts to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pictureView.getLayoutParams();
        params.width = totalWidth;
        params.height = totalHeight;
        pictureView.setLayoutParams(params);

        CornerTransform transform = new CornerTransform(view.getContext(), view.getContext()
                .getResources().getDimensionPixelOffset(R.dimen.message_list_card_message_corner));
        transform.setExceptCorner(false, false, true, true);
        // Glide is bound to the application context. The grey color shows while the image loads
        // and also when the load fails.
        Glide.with(view.getContext().getApplicationContext())
                .load(msg.cardPictureUrl)
                .placeholder(R.color.light_grey)
                .error(R.color.light_grey)
                .transform(transform)
                .into(pictureView);

        // INVISIBLE rather than GONE keeps the arrow's space, so the text does not shift between
        // cards with and without a link.
        if (TextUtils.isEmpty(msg.cardActionUrl)) {
            arrowView.setVisibility(View.INVISIBLE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
        }
    }
}
