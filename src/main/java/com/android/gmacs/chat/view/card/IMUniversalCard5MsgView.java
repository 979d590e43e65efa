/*
 * Renders a chat card that lists items under a summary title, plus a "more" view that links to the
 * full list. Each row shows a title, text, a price, an optional picture and a set of text labels.
 * initView inflates the layout for the message's side and wires the more view. setDataForView
 * hides all rows, grows the row pool through ensureItems, then fills and shows one row per item,
 * calling bindLabels for each. Rows and label views are cached and reused between messages. Clicks
 * are routed by each view's plain tag: the more view holds the whole message and each row holds
 * one item.
 */
package com.android.gmacs.chat.view.card;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.chat.view.widget.LabelView;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard5Msg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class IMUniversalCard5MsgView extends IMMessageView {

    private TextView moreView;
    /**
     * Per-row view arrays, indexed like itemLayouts; after growth each has length itemCapacity.
     */
    private TextView[] titleViews;
    private TextView[] contentViews;
    private LabelView[] labelViews;
    /**
     * Rows in the order they were added to itemContainer; its size equals itemCapacity after
     * ensureItems.
     */
    private List<LinearLayout> itemLayouts = new ArrayList<>();
    private int itemCapacity;
    private NetworkImageView[] pictureViews;
    private TextView sumTitleView;
    private LinearLayout itemContainer;
    private TextView[] priceViews;

    /**
     * Label TextViews created so far for each row index. bindLabels reuses them and adds more only
     * when a message needs extra labels.
     */
    private SparseArray<ArrayList<TextView>> labelTextViews = new SparseArray<>();

    /**
     * Shows jsonArray.length() labels in the LabelView of the given row, reusing cached TextViews.
     * It hides every cached one, creates any that are missing, then fills and shows the first n.
     * With 3 cached and 2 labels, nothing is created and the third stays hidden; with 1 cached and
     * 3 labels, two are created. A null or empty array hides the LabelView and leaves the cache
     * unchanged.
     */
    private void bindLabels(int index, JSONArray jsonArray) {

        if (jsonArray != null && jsonArray.length() > 0) {
            ArrayList<TextView> textViews = labelTextViews.get(index);

            if (textViews == null) {
                textViews = new ArrayList<TextView>();
            }

            for (TextView textView : textViews) {
                textView.setVisibility(View.GONE);
            }

            labelViews[index].setVisibility(View.VISIBLE);

            for (int i = textViews.size(); i < jsonArray.length(); i++) {
                // Each new label gets its own horizontal LinearLayout wrapper, which is added to
                // the LabelView.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout line = new LinearLayout(view.getContext());
                line.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(view.getContext());
                // The margin and padding are raw pixels, while setTextSize(10) uses scaled pixels,
                // the platform's default unit.
                textParams.rightMargin = 6;

                textView.setBackgroundResource(R.drawable.gmacs_bg_card_label_text);
                textView.setTextColor(Color.parseColor("#7D8AA4"));
                textView.setTextSize(10);
                textView.setPadding(10, 5, 10, 5);
                line.addView(textView, textParams);

                labelViews[index].addView(line, layoutParams);
                textViews.add(textView);
                // Stores the list on first use so that later calls for the same row find it.
                labelTextViews.put(index, textViews);
            }

            // Only the first n are shown; any extras were hidden above.
            for (int i = 0; i < jsonArray.length(); i++) {
                textViews.get(i).setVisibility(View.VISIBLE);
                textViews.get(i).setText(jsonArray.optString(i));
            }

        } else {
            labelViews[index].setVisibility(View.GONE);
        }

    }

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {

        return getLongClickActions(imMessage);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent, int maxWidth) {

        // Centered layout for unbound messages; otherwise right or left depending on the sender.
        if (unbound) {
            view = inflater.inflate(R.layout.gmacs_universal_card5_center, parent, false);
        } else if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_universal_card5_right, parent, false);
        } else {
            view = inflater.inflate(R.layout.gmacs_universal_card5_left, parent, false);
        }

        view.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        moreView = (TextView) view.findViewById(R.id.tv_more);
        itemContainer = (LinearLayout) view.findViewById(R.id.ll_card_item);
        // The more view opens the list URL through onClick and shares the bubble's long-press and
        // touch listeners.
        moreView.setOnClickListener(this);
        moreView.setOnLongClickListener(longClickListener);
        moreView.setOnTouchListener(touchListener);
        sumTitleView = (TextView) view.findViewById(R.id.tv_card5_sum_title);

        return view;
    }

    @Override
    public void onClick(View v) {

        // Uses the view's plain tag, not a keyed one: setDataForView puts the message on the more
        // view and an item on each row. Anything else goes to the inherited handler.
        Object object = v.getTag();
        if (object instanceof IMUniversalCard5Msg) {
            IMUniversalCard5Msg card5Msg = (IMUniversalCard5Msg) object;

            Bundle bundle = new Bundle();
            bundle.putString("extra_url", card5Msg.mCardListUrl);
            // The browser title here is a fixed string, not taken from the card.
            bundle.putString("extra_title", "查看更多");

            GmacsUiUtil.startBrowserActivity(view.getContext(), bundle);
        } else if (object instanceof IMUniversalCard5Msg.CardContentItem) {
            Bundle bundle = new Bundle();
            IMUniversalCard5Msg.CardContentItem card4Msg = (IMUniversalCard5Msg.CardContentItem) object;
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

        // Casts the inherited imMessage rather than the message parameter.
        IMUniversalCard5Msg msg = (IMUniversalCard5Msg) imMessage;
        moreView.setTag(msg);

        sumTitleView.setText(msg.mCardTitle);

        List<IMUniversalCard5Msg.CardContentItem> items = msg.mCardContentItems;

        if (items != null && items.size() > 0) {

            // Hiding every row first clears rows left from a longer earlier message; the loop
            // below shows only as many as this message has. With 4 rows built and 2 items, rows 0
            // and 1 show and rows 2 and 3 stay GONE.
            for (LinearLayout item : itemLayouts) {
                item.setVisibility(View.GONE);
            }

            ensureItems(msg.mCardContentItems.size());
            for (int i = 0; i < msg.mCardContentItems.size(); i++) {
                itemLayouts.get(i).setVisibility(View.VISIBLE);
                itemLayouts.get(i).setTag(msg.mCardContentItems.get(i));

                // Labels are bound by row index, so the label cache for index i serves whichever
                // item lands in row i.
                bindLabels(i, msg.mCardContentItems.get(i).cardLabels);

                titleViews[i].setText(msg.mCardContentItems.get(i).cardSubTitle);

                contentViews[i].setText(msg.mCardContentItems.get(i).cardSubContent);
                priceViews[i].setText(msg.mCardContentItems.get(i).cardSubPrice);

                // Rows without a picture URL hide the picture view entirely rather than showing
                // the default image.
                if (!TextUtils.isEmpty(msg.mCardContentItems.get(i).cardSubPictureUrl)) {

                    pictureViews[i].setVisibility(View.VISIBLE);
                    pictureViews[i].setDefaultImageResId(R.drawable.wchat_universal_card_img_default)
                            .setErrorImageResId(R.drawable.wchat_universal_card_img_default)
                            .setImageUrl(ImageUtil.makeUpUrl(msg.mCardContentItems.get(i).cardSubPictureUrl,
                                    NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
                } else {
                    pictureViews[i].setVisibility(View.GONE);
                }
            }
        } else {

            // A null or empty item list leaves every row hidden, while the summary title and the
            // more view still show.
            for (LinearLayout item : itemLayouts) {
                item.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Widens every per-row array while keeping the existing entries, and inflates rows only for
     * indices from the old capacity up to length before raising the capacity. Smaller lengths
     * change nothing.
     */
    private void ensureItems(int length) {
        if (itemCapacity < length) {
            pictureViews = (NetworkImageView[]) copyArray(pictureViews, new NetworkImageView[length]);
            titleViews = (TextView[]) copyArray(titleViews, new TextView[length]);
            priceViews = (TextView[]) copyArray(priceViews, new TextView[length]);
            contentViews = (TextView[]) copyArray(contentViews, new TextView[length]);
            labelViews = (LabelView[]) copyArray(labelViews, new LabelView[length]);

            for (int i = itemCapacity; i < length; i++) {
                // addItemView appends to itemLayouts, whose size equals i at this point, so
                // itemLayouts.get(i) is the row just added.
                addItemView();
                titleViews[i]= (TextView) itemLayouts.get(i).findViewById(R.id.tv_card_title);
                contentViews[i] = (TextView) itemLayouts.get(i).findViewById(R.id.tv_card_content);
                pictureViews[i] = (NetworkImageView) itemLayouts.get(i).findViewById(R.id.iv_card_img);
                labelViews[i] = (LabelView) itemLayouts.get(i).findViewById(R.id.label_view);
                priceViews[i] = (TextView) itemLayouts.get(i).findViewById(R.id.tv_card_price);
            }
            itemCapacity = length;
        }
    }

    /**
     * Copies the existing references into the wider array; on the first growth src is null and
     * dest stays empty.
     */
    private Object[] copyArray(Object[] src, Object[] dest) {
        if (src != null) {
            System.arraycopy(src, 0, dest, 0, src.length);
        }
        return dest;
    }

    // Inflates one more item layout, adds it to the container and registers its listeners.
    private void addItemView() {
        LinearLayout itemView = (LinearLayout) LayoutInflater.from(view.getContext()).inflate(R.layout.gmacs_universal_card5_item_layout, null);
        itemContainer.addView(itemView);
        itemLayouts.add(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(longClickListener);
        itemView.setOnTouchListener(touchListener);
    }
}
