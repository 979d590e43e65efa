/*
 * Renders a chat card with a title, a full-width picture and a variable list of sub-item rows,
 * each holding a thumbnail, a title and a separator. initView inflates the layout for the
 * message's side and computes the content width. setDataForView sizes and loads the picture, grows
 * the row pool through ensureItems, then fills, shows or hides the rows. Rows are inflated once
 * and reused across messages. Each clickable view carries its data in a tag keyed by R.id.iv_pic,
 * and onClick reads that tag to pick which URL to open.
 */
package com.android.gmacs.chat.view.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.widget.CornerTransform;
import com.android.gmacs.widget.NetworkImageView;
import com.bumptech.glide.Glide;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard4Msg;

import java.util.ArrayList;

public class IMUniversalCard4MsgView extends IMMessageView {

    private ImageView pictureView;
    private TextView titleView;
    private LinearLayout itemContainer;
    /**
     * Parallel arrays indexed by row. All have length itemCapacity, and entry i belongs to the
     * i-th child of itemContainer.
     */
    private NetworkImageView[] itemImageViews;
    private TextView[] itemTitleViews;
    private View[] itemSeparators;
    /**
     * contentWidth is maxWidth minus the root's horizontal padding. itemCapacity counts the rows
     * built so far and never decreases.
     */
    private int contentWidth, itemCapacity;
    /**
     * 48 dp converted to pixels, requested as both width and height in every row thumbnail URL.
     */
    private final int itemImageSize = GmacsUtils.dipToPixel(48);

    /**
     * Appends a new row to itemContainer and gives it the inherited long-press and touch
     * listeners, so rows behave like the rest of the bubble. Rows are only ever appended, which
     * keeps each child index equal to its row index.
     */
    private View createItemView(LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.gmacs_universal_card4_contentarray_item, itemContainer, false);
        itemContainer.addView(itemView);
        itemView.setOnClickListener(this); //设置点击监听
        itemView.setOnLongClickListener(longClickListener);
        itemView.setOnTouchListener(touchListener);
        return itemView;
    }

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        return getLongClickActions(imMessage);
    }


    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent, int maxWidth) {
        if (unbound) {
            view = inflater.inflate(R.layout.gmacs_universal_card4_center, parent, false);
        } else if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_universal_card4_right, parent, false);
        } else {
            view = inflater.inflate(R.layout.gmacs_universal_card4_left, parent, false);
        }

        view.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Computed once from the chosen layout's padding. setDataForView relies on it, so initView
        // must run before any data is bound.
        contentWidth = maxWidth - view.getPaddingLeft() - view.getPaddingRight();
        titleView = (TextView) view.findViewById(R.id.tv_title);
        pictureView = (ImageView) view.findViewById(R.id.iv_pic);
        pictureView.setOnClickListener(this);
        pictureView.setOnLongClickListener(longClickListener);
        pictureView.setOnTouchListener(touchListener);

        itemContainer = (LinearLayout) view.findViewById(R.id.ll_container);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Both tags are keyed by R.id.iv_pic: the picture holds the whole message and each row
        // holds its CardContentItem. Untagged views, and any click before data is bound, fall back
        // to the inherited handling.
        Object object = v.getTag(R.id.iv_pic);
        if (object instanceof IMUniversalCard4Msg) {
            Bundle bundle = new Bundle();
            IMUniversalCard4Msg card4Msg = (IMUniversalCard4Msg) object;
            bundle.putString("extra_url", card4Msg.cardActionUrl);
            bundle.putString("extra_title", card4Msg.cardTitle);

            GmacsUiUtil.startBrowserActivity(view.getContext(), bundle);
        } else if (object instanceof IMUniversalCard4Msg.CardContentItem) {
            Bundle bundle = new Bundle();
            IMUniversalCard4Msg.CardContentItem card4Msg = (IMUniversalCard4Msg.CardContentItem) object;
            bundle.putString("extra_url", card4Msg.cardSubActionUrl);
            bundle.putString("extra_title", card4Msg.cardSubTitle);

            GmacsUiUtil.startBrowserActivity(view.getContext(), bundle);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void setDataForView(IMMessage message) {
        super.setDataForView(message);
        IMUniversalCard4Msg msg = (IMUniversalCard4Msg) message;

        titleView.setText(msg.cardTitle);

        //设置图片的大小
        int totalHeight;
        // Same aspect-ratio rule as the card with one picture: contentWidth 560 and a 400x300
        // picture give 560/400*300 = 420. A non-positive picture width leaves the height to
        // wrap_content.
        if (msg.cardPictureWidth > 0) {
            totalHeight = (int) (contentWidth * 1.0f / msg.cardPictureWidth * msg.cardPictureHeight);
        } else {
            totalHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Here the picture's parent must be a FrameLayout for this cast to succeed.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pictureView.getLayoutParams();
        params.width = contentWidth;
        params.height = totalHeight;
        pictureView.setLayoutParams(params);

        CornerTransform transform = new CornerTransform(view.getContext(), view.getContext()
                .getResources().getDimensionPixelOffset(R.dimen.message_list_card_message_corner));
        transform.setExceptCorner(false, false, true, true);
        Glide.with(view.getContext().getApplicationContext())
                .load(msg.cardPictureUrl)
                .placeholder(R.color.light_grey)
                .error(R.color.light_grey)
                .transform(transform)
                .into(pictureView);

        // Stores the message on the picture so that onClick opens the card's own URL.
        pictureView.setTag(R.id.iv_pic, msg);

        IMUniversalCard4Msg.CardContentItem[] items = msg.cardContentItems;

        if (items != null) {
            int itemLength = items.length;
            // Builds new rows only when this message has more items than rows already exist.
            ensureItems(itemLength);
            int i = 0;
            for (; i < itemLength; i++) {
                // Only the last shown row hides its separator. INVISIBLE keeps its height, so
                // every row has the same size.
                if (i == itemLength - 1) {
                    itemSeparators[i].setVisibility(View.INVISIBLE);
                } else {
                    itemSeparators[i].setVisibility(View.VISIBLE);
                }
                itemTitleViews[i].setText(msg.cardContentItems[i].cardSubTitle);
                itemImageViews[i].setDefaultImageResId(R.color.light_grey)
                        .setErrorImageResId(R.color.light_grey)
                        .setImageUrl(ImageUtil.makeUpUrl(msg.cardContentItems[i].cardSubPictureUrl, itemImageSize,
                                itemImageSize));
                // getChildAt(i) matches row i only while itemContainer holds nothing but the rows
                // made by createItemView.
                itemContainer.getChildAt(i).setVisibility(View.VISIBLE);
                itemContainer.getChildAt(i).setTag(R.id.iv_pic, msg.cardContentItems[i]);
            }
            // Rows left over from a longer earlier message are hidden. With capacity 3 and 2
            // items, rows 0 and 1 show, row 1 loses its separator, and row 2 becomes GONE.
            if (i < itemCapacity) {
                for (; i < itemCapacity; i++) {
                    itemContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }
        } else {
            // A null item array hides every row; an empty array reaches the same result through
            // the branch above.
            for (int i = 0; i < itemCapacity; i++) {
                itemContainer.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Grows the arrays to length while keeping the existing references, then creates rows only for
     * indices from the old capacity up. Views already built are reused, not replaced, and a length
     * at or below capacity changes nothing.
     */
    private void ensureItems(int length) {
        if (itemCapacity < length) {
            itemImageViews = (NetworkImageView[]) copyArray(itemImageViews, new NetworkImageView[length]);
            itemTitleViews = (TextView[]) copyArray(itemTitleViews, new TextView[length]);
            itemSeparators = (View[]) copyArray(itemSeparators, new View[length]);

            for (int i = itemCapacity; i < length; i++) {
                View itemView = createItemView(LayoutInflater.from(view.getContext()));

                itemImageViews[i] = (NetworkImageView) itemView.findViewById(R.id.iv_item);
                itemSeparators[i] = itemView.findViewById(R.id.separation);
                itemTitleViews[i] = (TextView) itemView.findViewById(R.id.tv_item);
            }

            itemCapacity = length;
        }
    }

    /**
     * Copies src into the larger dest; on the first growth src is null and dest comes back empty.
     * dest is always at least as long as src, because the arrays always have length itemCapacity
     * and only grow.
     */
    private Object[] copyArray(Object[] src, Object[] dest) {
        if (src != null) {
            System.arraycopy(src, 0, dest, 0, src.length);
        }
        return dest;
    }
}
