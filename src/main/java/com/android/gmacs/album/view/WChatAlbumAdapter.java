/*
 * Renders album rows in a ListView, each row showing up to four image or video thumbnails taken
 * from the inclusive slice startIndex..endIndex of a WChatAlbumBean's message list, and turns taps
 * on them into activity launches. getView builds a ViewHolder once per new row, with
 * initViewHolder adding four slots of image, video icon and duration views by code into the row's
 * WChatAlbumImageLayout, then rebinds those slots for every position. The layout reports taps
 * through onImageClick with the row stored by setRowPosition and the slot index, and the adapter
 * opens GmacsMediaActivity for a thumbnail or WChatAlbumBrowserActivity for the "more" cell.
 * browserMode switches between a preview that can show a "more" overlay and a browser whose taps
 * let the media viewer page through every message of the item.
 */
package com.android.gmacs.album.view;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.album.model.WChatAlbumBean;
import com.android.gmacs.chat.view.card.IMImageMsgView;
import com.android.gmacs.chat.view.card.IMVideoMsgView;
import com.android.gmacs.photo.WChatAlbumImageLayout;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMVideoMsg;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.StringUtil;

import java.util.List;

public class WChatAlbumAdapter extends BaseAdapter implements WChatAlbumImageLayout.OnImageClickListener {

    /**
     * Passed unchanged into every intent this adapter starts.
     */
    private int clientIndex;
    private List<WChatAlbumBean> items;
    private Activity activity;
    private final int imageSize;
    private final int lastColumnWidth;
    /**
     * True when used by the browser activity: the "more" overlay is never set up, and a tap hands
     * the viewer all of the item's messages instead of one.
     */
    private boolean browserMode;
    /**
     * Uptime in milliseconds of the last accepted thumbnail tap, used by the debounce in
     * onImageClick.
     */
    private long lastClickTime;

    /**
     * timestampView is set only for view types 1 and 2, avatarView and nameView only for type 2;
     * the three arrays hold one entry per slot (four) and are filled by initViewHolder.
     */
    private static class ViewHolder {
        WChatAlbumImageLayout imageLayout;
        TextView timestampView;
        NetworkImageView avatarView;
        TextView nameView;
        NetworkImageView[] imageViews;
        ImageView[] videoIconViews;
        TextView[] durationViews;
        TextView loadMoreView;
    }

    WChatAlbumAdapter(int clientIndex,Activity activity,boolean browserMode,List<WChatAlbumBean> items){
        this.clientIndex = clientIndex;
        this.activity = activity;
        this.browserMode = browserMode;
        this.items = items;
        // Square cell side: screen width minus the three gaps between four columns, divided by
        // four. With a 1080 px screen and 10 px padding: (1080 - 30) / 4 = 262, the half pixel
        // dropped by integer division.
        imageSize = (UIKitEnvi.screenWidth - activity.getResources().getDimensionPixelOffset(R.dimen.album_image_padding) * 3)/4;
        DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
        // Width left for the first and last columns after two middle cells and three gaps, split
        // in two, so the rounding remainder goes to the outer columns. Continuing the example:
        // (1080 - (524 + 30)) / 2 = 263, and 263 + 262 + 262 + 263 + 30 = 1080.
        lastColumnWidth = (dm.widthPixels - (2 * imageSize + 3 * this.activity.getResources().getDimensionPixelOffset(R.dimen.album_image_padding)))/2;
    }

    /**
     * Each slot chains its image view to the right of the previous one by id with a left gap (slot
     * 0 gets only the top gap), pins a video icon to the image's bottom-left and puts the duration
     * text right of the icon on the image's bottom line. Image views start with 0x0 params;
     * getView sets their real sizes after this returns.
     */
    private void initViewHolder(ViewHolder holder,View v){
        holder.imageLayout = (WChatAlbumImageLayout) v.findViewById(R.id.album_image_container);
        int paddingPix = activity.getResources().getDimensionPixelOffset(R.dimen.album_image_padding);
        int videoIconPadding = activity.getResources().getDimensionPixelOffset(R.dimen.album_video_icon_padding);
        int durationPadding = activity.getResources().getDimensionPixelOffset(R.dimen.album_duration_padding);
        int imageViewId = 0;
        int videoIconViewId = 0;
        RelativeLayout.LayoutParams params;
        for(int i = 0;i < 4;i++){
            params = new RelativeLayout.LayoutParams(0,0);
            holder.imageViews[i] = new NetworkImageView(activity);
            holder.imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            if(i > 0){
                params.setMargins(paddingPix, paddingPix, 0, 0);
                params.addRule(RelativeLayout.RIGHT_OF,imageViewId);
            }else{
                params.setMargins(0,paddingPix,0,0);
            }
            // The id is set here because this slot's icon and duration rules and the next slot's
            // RIGHT_OF rule all refer to imageViewId.
            holder.imageViews[i].setId(imageViewId = GmacsUiUtil.generateViewId());
            // Inserting at index i keeps the four image views as the layout's children 0 to 3,
            // ahead of every icon, duration view and any children from the inflated layout; later
            // children draw on top, so icons and durations appear over the images.
            holder.imageLayout.addView(holder.imageViews[i],i,params);
            holder.videoIconViews[i] = new ImageView(activity);
            holder.videoIconViews[i].setImageResource(R.drawable.gmacs_ic_video_file);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(videoIconPadding, 0, 0, videoIconPadding);
            params.addRule(RelativeLayout.ALIGN_LEFT, imageViewId);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, imageViewId);
            holder.videoIconViews[i].setId(videoIconViewId = GmacsUiUtil.generateViewId());
            holder.imageLayout.addView(holder.videoIconViews[i], params);
            holder.durationViews[i] = new TextView(activity);
            holder.durationViews[i].setTextColor(activity.getResources().getColor(R.color.album_duration));
            holder.durationViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimensionPixelSize(R.dimen.album_duration_text_size));
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(durationPadding, 0, 0, durationPadding);
            params.addRule(RelativeLayout.RIGHT_OF, videoIconViewId);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, imageViewId);
            holder.imageLayout.addView(holder.durationViews[i],params);
        }
        holder.loadMoreView = (TextView) v.findViewById(R.id.album_load_more);
        ((WChatAlbumImageLayout)v.findViewById(R.id.album_image_container)).setOnImageClickListener(this);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public WChatAlbumBean getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 2 for a row whose slice starts at message 0 (header with avatar, name and timestamp), 1 for
     * any other row with a label (timestamp header), 0 for a plain image row. Type 2 wins even
     * when the label is empty.
     */
    @Override
    public int getItemViewType(int position) {
        final WChatAlbumBean item = getItem(position);
        if(item.startIndex == 0){
            return 2;
        }
        if(!TextUtils.isEmpty(item.label)){
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three values above, so ListView only hands back a convertView of the same
        // type and the holder has the fields that type needs.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        View v;
        ViewHolder holder;
        if(convertView != null){
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }else{
            holder = new ViewHolder();
            holder.imageViews = new NetworkImageView[4];
            holder.videoIconViews = new ImageView[4];
            holder.durationViews = new TextView[4];
            switch (viewType){
                case 1:
                    v = LayoutInflater.from(activity).inflate(R.layout.wchat_album_list_item_timestamp,
                            parent, false);
                    holder.timestampView = (TextView) v.findViewById(R.id.album_timestamp);
                    break;
                case 2:
                    v = LayoutInflater.from(activity).inflate(R.layout.wchat_album_list_item_groupinfo_timestamp,
                            parent, false);
                    holder.avatarView = (NetworkImageView) v.findViewById(R.id.album_avatar);
                    holder.nameView = (TextView) v.findViewById(R.id.album_name);
                    holder.timestampView = (TextView) v.findViewById(R.id.album_timestamp);
                    break;
                default:
                    v = LayoutInflater.from(activity).inflate(R.layout.wchat_album_list_item_image,
                            parent, false);
                    break;
            }
            // Must run after inflation, since it looks up the image container and load-more view
            // inside v.
            initViewHolder(holder,v);
            for(int i = 0;i < 4;i++){
                if(i == 0 || i == 3){
                    // 首尾两列使用同一宽度
                    holder.imageViews[i].getLayoutParams().width = lastColumnWidth;
                }else{
                    holder.imageViews[i].getLayoutParams().width = imageSize;
                }
                // Every slot is imageSize tall; only the outer columns' width differs.
                holder.imageViews[i].getLayoutParams().height = imageSize;
            }
            v.setTag(holder);
        }
        // Stored so the layout can report which adapter row a tap came from.
        holder.imageLayout.setRowPosition(position);
        final WChatAlbumBean item = getItem(position);
        // Types 1 and 2 both inflate a timestampView; type 0 has none.
        if(viewType != 0){
            holder.timestampView.setText(item.label);
        }
        if(viewType == 2){
            // A group with no single avatar URL falls back to setImageUrls with the list from
            // getAvatars.
            if(item.userInfo instanceof Group){
                // 群组头像使用群头像
                holder.avatarView
                        .setDefaultImageResId(R.drawable.gmacs_ic_groups_entry)
                        .setErrorImageResId(R.drawable.gmacs_ic_groups_entry);

                if(TextUtils.isEmpty(item.getAvatar())) {
                    holder.avatarView.setImageUrls(item.getAvatars());
                }else{
                    holder.avatarView.setImageUrl(item.getAvatar());
                }
            }else{
                holder.avatarView
                        .setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                        .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                        .setImageUrl(item.getAvatar());
            }
            holder.nameView.setText(item.getName());
        }
        // 显示"查看更多"时的行内位置
        holder.imageLayout.setLoadMorePosition(-1);
        // In preview mode the overlay starts hidden and is shown only when the item has restCount
        // > 0; in browser mode loadMoreView is not touched. The -1 set just above clears any slot
        // a recycled row kept from an earlier item.
        if(!browserMode) {
            holder.loadMoreView.setVisibility(View.GONE);
            if(item.restCount > 0){
                // 查看更多的位置
                final int lastVisIndex = item.endIndex - item.startIndex;
                // lastVisIndex is the slot of the last shown thumbnail: startIndex 8 and endIndex
                // 11 give slot 3. Aligning all four edges to that image makes the overlay cover
                // exactly that cell.
                final int anchorId = holder.imageViews[lastVisIndex].getId();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.loadMoreView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, anchorId);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, anchorId);
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, anchorId);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
                // The remaining count is formatted into the album_more_image string.
                holder.loadMoreView.setText(parent.getResources().getString(R.string.album_more_image, item.restCount));
                holder.loadMoreView.setVisibility(View.VISIBLE);
                holder.loadMoreView.setLayoutParams(layoutParams);
                // Records the overlay's slot in the layout; -1 means the row has no overlay.
                holder.imageLayout.setLoadMorePosition(lastVisIndex);
            }
        }
        // 图片处理
        for (int i = 0; i < 4; i++) {
            // Slots 0 through endIndex - startIndex are shown: startIndex 4 and endIndex 6 show
            // slots 0 to 2 and hide slot 3.
            if (i <= item.endIndex - item.startIndex) {
                //　当前位置显示
                holder.imageViews[i].setVisibility(View.VISIBLE);
                //　图片显示尺寸
                holder.imageViews[i].setDefaultImageResId(R.drawable.wchat_ic_album_image_loading).
                        setErrorImageResId(R.drawable.wchat_ic_album_image_error);
                // The cell size is the default; image and video messages replace it with the
                // scaled size below.
                holder.imageViews[i].setViewHeight(imageSize);
                holder.imageViews[i].setViewWidth(imageSize);

                IMMessage imMessage = null;
                final int msgIndex = item.startIndex + i;
                // When msgIndex is past the end of messages, imMessage stays null and neither
                // branch below runs.
                if (msgIndex < item.messages.size()) {
                    imMessage = item.messages.get(msgIndex).getMsgContent();
                }
                if (imMessage instanceof IMImageMsg) {
                    IMImageMsg imageMsg = (IMImageMsg) imMessage;
                    final float width = imageMsg.getWidth();
                    final float height = imageMsg.getHeight();
                    final int maxWidth = IMImageMsgView.picWidth;
                    final int maxHeight = IMImageMsgView.picHeight;
                    final int minWidth = IMImageMsgView.picMinSize;
                    final int minHeight = IMImageMsgView.picMinSize;
                    // getScaleSize is given the original size and the chat image card's max and
                    // min sizes; it returns width at [0] and height at [1].
                    int[] sizes = ImageUtil.getScaleSize(width, height, maxWidth, maxHeight, minWidth, minHeight);
                    int wishScaleW = sizes[0];
                    int wishScaleH = sizes[1];
                    holder.imageViews[i].setViewWidth(sizes[0]);
                    holder.imageViews[i].setViewHeight(sizes[1]);
                    // A non-empty local path is used as is; otherwise the network URL goes through
                    // makeUpUrl with height first, then width, matching its parameters.
                    if (!TextUtils.isEmpty(imageMsg.getLocalPath())) {
                        holder.imageViews[i].setImageUrl(imageMsg.getLocalPath());
                    } else {
                        String url = imageMsg.getNetworkPath();
                        // 调用makeUpUrl生成缩略图地址，拼接相关参数限定图片尺寸
                        holder.imageViews[i].setImageUrl(ImageUtil.makeUpUrl(url, wishScaleH,
                                wishScaleW));
                    }
                    // A recycled slot may still show a video icon and duration from an earlier
                    // row, so image slots hide them.
                    holder.videoIconViews[i].setVisibility(View.GONE);
                    holder.durationViews[i].setVisibility(View.GONE);
                }else if(imMessage instanceof IMVideoMsg){
                    IMVideoMsg videoMsg = (IMVideoMsg) imMessage;
                    final float width = videoMsg.getThumbnailWidth();
                    final float height = videoMsg.getThumbnailHeight();
                    final int maxWidth = IMVideoMsgView.maxThumbnailWidth;
                    final int maxHeight = IMVideoMsgView.maxThumbnailHeight;
                    final int minWidth = IMVideoMsgView.minThumbnailSize;
                    final int minHeight = IMVideoMsgView.minThumbnailSize;
                    int[] sizes = ImageUtil.getScaleSize(width, height, maxWidth, maxHeight, minWidth, minHeight);
                    int wishScaleW = sizes[0];
                    int wishScaleH = sizes[1];
                    holder.imageViews[i].setViewWidth(sizes[0]);
                    holder.imageViews[i].setViewHeight(sizes[1]);
                    // Same choice as for images: a non-empty local thumbnail first, otherwise the
                    // sized network thumbnail URL.
                    if (!TextUtils.isEmpty(videoMsg.getThumbnailLocalUrl())) {
                        holder.imageViews[i].setImageUrl(videoMsg.getThumbnailLocalUrl());
                    } else {
                        String url = videoMsg.getThumbnailUrl();
                        holder.imageViews[i].setImageUrl(ImageUtil.makeUpUrl(url, wishScaleH,
                                wishScaleW));
                    }
                    holder.videoIconViews[i].setVisibility(View.VISIBLE);
                    holder.durationViews[i].setVisibility(View.VISIBLE);
                    // Duration is formatted by secondsToClockTime.
                    holder.durationViews[i].setText(StringUtil.secondsToClockTime(videoMsg.getDuration()));
                }
            } else {
                // 当前位置隐藏
                holder.imageViews[i].setVisibility(View.GONE);
                holder.videoIconViews[i].setVisibility(View.GONE);
                holder.durationViews[i].setVisibility(View.GONE);
            }
        }
        // 最后一张图是否对齐右侧处理
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageViews[3].getLayoutParams();
        // Slot 3 is pinned to the parent's right edge only when the row holds four items;
        // otherwise the rule is cleared with 0, since recycled params keep earlier rules.
        if (item.endIndex - item.startIndex == 3) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        return v;
    }

    @Override
    public void onImageClick(int row, int image,int left, int top, boolean loadMoreClicked) {
        if (!loadMoreClicked) {
            // 防止快速重复点击
            if(SystemClock.uptimeMillis() - lastClickTime < 500){
                return;
            }
            // The 500 ms check above ignores taps closer together than that; only accepted taps
            // update the timestamp.
            lastClickTime = SystemClock.uptimeMillis();
            final Intent intent = new Intent();
            final WChatAlbumBean item = getItem(row);
            // 预览图片信息
            final int position = item.startIndex + image;
            // A slot past the end of the row's slice is ignored.
            if(position > item.endIndex){
                return;
            }
            final Message message = item.messages.get(position);
            // The conversation partner is passed as userId and userSource.
            final Message.MessageUserInfo talkOtherInfo = message.getTalkOtherUserInfo();
            intent.putExtra("userId", talkOtherInfo.mUserId);
            intent.putExtra("userSource", talkOtherInfo.mUserSource);
            // A user source of 9999 marks the shop side; the sender is checked before the
            // receiver, and if neither matches no shop extras are added.
            if(message.isShop()){
                // 如果消息对方是店铺
                if(message.mSenderInfo.mUserSource == 9999){
                    intent.putExtra("shopId", message.mSenderInfo.mUserId);
                    intent.putExtra("shopSource", message.mSenderInfo.mUserSource);
                }else if(message.mReceiverInfo.mUserSource == 9999){
                    intent.putExtra("shopId", message.mReceiverInfo.mUserId);
                    intent.putExtra("shopSource", message.mReceiverInfo.mUserSource);
                }
            }
            // Preview mode opens just the tapped message (count 1, begin and current id equal);
            // browser mode passes the item's whole message count, starts at its first message and
            // focuses the tapped one.
            if(!browserMode){
                // 单张图片预览
                intent.putExtra("beginLocalId",message.mLocalId);
                intent.putExtra("mediaLocalId", message.mLocalId);
                intent.putExtra("mediaCount", 1);
            }else{
                // 浏览全部媒体
                intent.putExtra("mediaCount",item.messages.size());
                intent.putExtra("mediaLocalId", message.mLocalId);
                intent.putExtra("beginLocalId", item.messages.get(0).mLocalId);
            }
            intent.putExtra("x", left);
            intent.putExtra("y", top);
            // Width and height are always imageSize, even for the wider outer columns.
            intent.putExtra("width",imageSize);
            intent.putExtra("height", imageSize);
            intent.putExtra("launchedFromAlbum", true);
            intent.putExtra("clientIndex",clientIndex);
            intent.setClass(activity, GmacsMediaActivity.class);
            activity.startActivity(intent);
        } else {
            // 查看更多
            final WChatAlbumBean item = getItem(row);
            final int position = item.startIndex + image;
            final Message message = item.messages.get(position);
            // Tapping "more" opens the browser for the same partner, read through the message
            // content, with the item's name as title; no shop extras are added, so the browser
            // reads its defaults for them.
            final Message.MessageUserInfo talkOtherInfo = message.getMsgContent().message.getTalkOtherUserInfo();
            final Intent intent = new Intent(activity, WChatAlbumBrowserActivity.class);
            intent.putExtra("clientIndex",clientIndex);
            intent.putExtra("userId", talkOtherInfo.mUserId);
            intent.putExtra("userSource", talkOtherInfo.mUserSource);
            intent.putExtra("albumTitle",item.getName());
            activity.startActivity(intent);
        }
    }
}
