/*
 * Builds the emoji picker panel, an 8-column grid with an optional recently-used section above all
 * emojis from the parser registered in EmojiManager, and inserts a tapped emoji's character into a
 * bound EditText. Two recent lists are kept: recentEmojis, shared by reference with GridAdapter
 * and filled only from RecentEmojiListener.getRecentEmojis, and savedRecentEmojis, the working
 * copy each tap reorders and hands to saveRecentEmojis. A tap therefore does not redraw the recent
 * row; refreshRecentEmoji does. The EditText and the listener must be set before taps or refreshes
 * arrive.
 */
package com.android.gmacs.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ToastUtil;
import com.common.gmacs.utils.GLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class EmojiLayoutBuilder implements ChatEmoji.EmojiClickListener {

    private String TAG = EmojiLayoutBuilder.class.getSimpleName();
    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    private EditText editText;
    private List<ChatEmoji> emojis;
    private List<ChatEmoji> recentEmojis = new ArrayList<ChatEmoji>();
    private RecentEmojiListener recentEmojiListener;
    private List<ChatEmoji> savedRecentEmojis = new ArrayList<ChatEmoji>();
    private int maxLength;
    private GridAdapter gridAdapter;

    /**
     * If EmojiManager has no parser set, emojis, recyclerView and gridAdapter stay null and only
     * the inflated layout exists.
     */
    EmojiLayoutBuilder(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.gmacs_layout_emoji_gif, null);
        IEmojiParser parser = EmojiManager.getInstance().getEmojiParser();
        if (parser != null) {
            emojis = parser.getEmojis();
            initRecyclerView();
            initGrid();
        }
    }

    private void initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recyclerview);
    }

    @Override
    public void onClick(ChatEmoji emoji) {
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            int index = editText.getSelectionStart();
            // Room left is maxLength minus the current text length; with maxLength 500 and 498
            // characters typed, a 2-character emoji fits and a 3-character one shows the toast
            // instead.
            if (maxLength - editText.getText().length() >= emoji.getCharacter().length()) {
                editText.getText().insert(index, emoji.getCharacter());
                editText.setSelection(index + emoji.getCharacter().length());
            } else {
                ToastUtil.showToast("输入内容超限");
            }
            GLog.e(TAG, "builder onclick save emoji:" + emoji.getCharacter());
            // The emoji is recorded as recent even when the length limit kept it out of the text.
            saveRecentEmoji(emoji);
        }
    }


    public void refreshRecentEmoji() {
        List<ChatEmoji> latestRecentEmojis = recentEmojiListener.getRecentEmojis();
        if (latestRecentEmojis == null) {
            return;
        }
        // Copies into the existing list instead of assigning a new one, because GridAdapter holds
        // this same list instance; a null result above leaves both lists unchanged.
        recentEmojis.clear();
        recentEmojis.addAll(latestRecentEmojis);
        gridAdapter.notifyDataSetChanged();
        // Resyncs the working copy so later taps reorder the order that was last stored.
        savedRecentEmojis.clear();
        savedRecentEmojis.addAll(latestRecentEmojis);
    }

    interface RecentEmojiListener {
        List<ChatEmoji> getRecentEmojis();

        void saveRecentEmojis(List<ChatEmoji> recentEmojis);
    }

    public void setEmojiListener(RecentEmojiListener recentEmojiListener) {
        this.recentEmojiListener = recentEmojiListener;
    }

    private void initGrid() {
        GridLayoutManager manager = new GridLayoutManager(rootView.getContext(), 8);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // With recents, positions 0 and recentEmojis.size()+1 are the two section titles
                // and fill the whole row of 8; for example, 3 recents put the titles at 0 and 4.
                // Without recents every cell spans 1.
                if (recentEmojis.size() > 0 && (i == 0 || i == recentEmojis.size() + 1)) {
                    return 8;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(manager);
        gridAdapter = new GridAdapter(context, emojis, recentEmojis, this);
        recyclerView.setAdapter(gridAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Every item, titles included, gets 10dp of space above it.
                outRect.top = GmacsUtils.dipToPixel(10);
            }
        });
    }

    void setEditText(EditText editText) {
        this.editText = editText;
        // The limit is read once here, so filters set on the EditText later are not picked up.
        maxLength = getMaxLength(editText);
    }

    View getRootView() {
        return rootView;
    }


    private void saveRecentEmoji(ChatEmoji emoji) {
        int oldIndex = -1;
        if(savedRecentEmojis.size()>0){
            // Scans the whole list and keeps the last index whose character matches.
            for (int i = 0; i < savedRecentEmojis.size(); i++) {
                if (savedRecentEmojis.get(i).getCharacter().equals(emoji.getCharacter())) {
                    oldIndex = i;
                }
            }
        }

        // A known emoji moves to the front and the size stays the same; a new one goes in front
        // and the list is cut back to 8, so with 8 entries the new ninth pushes out index 8, the
        // oldest.
        if (oldIndex >= 0) {
            savedRecentEmojis.remove(oldIndex);
            savedRecentEmojis.add(0, emoji);
        } else {
            savedRecentEmojis.add(0, emoji);
            if (savedRecentEmojis.size() > 8) {
                savedRecentEmojis.remove(8);
            }
        }
        GLog.e(TAG, "builder saveRecentEmoji:" + emoji.getCharacter());
        // Only the working copy is handed on; the displayed recent row changes once
        // refreshRecentEmoji reads it back.
        recentEmojiListener.saveRecentEmojis(savedRecentEmojis);
    }


    class GridAdapter extends RecyclerView.Adapter<EmojiViewHolder> {
        private ChatEmoji.EmojiClickListener clickListener;

        private Context context;
        private List<ChatEmoji> allEmojis;
        private List<ChatEmoji> recentEmojis;
        /**
         * The two title types get TextViews and the two emoji types get ImageViews in
         * onCreateViewHolder.
         */
        private int TYPE_RECENT_TITLE = 1;
        private int TYPE_RECENT_EMOJI = 2;
        private int TYPE_ALL_TITLE = 3;
        private int TYPE_ALL_EMOJI = 4;

        public GridAdapter(Context context, List<ChatEmoji> emojis, List<ChatEmoji> recentEmojis, ChatEmoji.EmojiClickListener clickListener) {
            this.allEmojis = emojis;
            this.recentEmojis = recentEmojis;
            this.context = context;
            this.clickListener = clickListener;
        }

        @Override
        public void onBindViewHolder(@NonNull EmojiViewHolder holder, int i) {
            if (getItemViewType(i) == TYPE_RECENT_TITLE) {
                TextView textView = (TextView) holder.itemView;
                textView.setText("最近使用");
                textView.setTextSize(12);
                textView.setPadding(GmacsUtils.dipToPixel(7), 0, 0, 0);
                textView.setTextColor(context.getResources().getColor(R.color.black));
            } else if (getItemViewType(i) == TYPE_ALL_TITLE) {
                TextView textView = (TextView) holder.itemView;
                textView.setText("所有表情");
                textView.setTextSize(12);
                textView.setPadding(GmacsUtils.dipToPixel(7), 0, 0, 0);
                textView.setTextColor(context.getResources().getColor(R.color.black));
            } else if (getItemViewType(i) == TYPE_RECENT_EMOJI) {
                // Position 0 is the recent title, so recent emoji k sits at position k+1.
                ChatEmoji emoji = recentEmojis.get(i - 1);
                ((ImageView) holder.itemView).setImageResource(emoji.getId());
                ((ImageView) holder.itemView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onClick(emoji);
                    }
                });
            } else if (getItemViewType(i) == TYPE_ALL_EMOJI) {
                // Skips the recent title, the recents and the all-emoji title; for example, 3
                // recents and i = 5 give allEmojis index 0. With no recents there are no titles
                // and i maps straight to the index.
                int index = 0;
                if (recentEmojis.size() != 0) {
                    index = recentEmojis.size() + 2;
                }
                index = i - index;
                final ChatEmoji emoji = allEmojis.get(index);
                ((ImageView) holder.itemView).setImageResource(emoji.getId());
                ((ImageView) holder.itemView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onClick(emoji);
                    }
                });
            }
        }

        @NonNull
        @Override
        public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            if (type == TYPE_RECENT_TITLE || type == TYPE_ALL_TITLE) {
                TextView textView = new TextView(context);
                return new EmojiViewHolder(textView);
            } else {
                ImageView imageView = new ImageView(context);
                return new EmojiViewHolder(imageView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With no recents every position is an emoji from the full list and no titles are
            // shown.
            if (recentEmojis.size() == 0) {
                return TYPE_ALL_EMOJI;
            }
            if (position <= recentEmojis.size()) {
                if (position == 0) {
                    return TYPE_RECENT_TITLE;
                } else {
                    return TYPE_RECENT_EMOJI;
                }
            } else {
                if (position == recentEmojis.size() + 1) {
                    return TYPE_ALL_TITLE;
                } else {
                    return TYPE_ALL_EMOJI;
                }
            }
        }

        @Override
        public int getItemCount() {
            // For example, 100 emojis and 3 recents give 100 + 3 + 2 = 105 items.
            int itemCount = allEmojis.size() + (recentEmojis.size() == 0 ? 0 : recentEmojis.size() + 2);
            GLog.e(TAG, "getItemCount:" + itemCount);
            return itemCount;
        }
    }

    class EmojiViewHolder extends RecyclerView.ViewHolder {

        public EmojiViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    // Reads the max length of the EditText's LengthFilter by reflection, 500 if none is set
    private int getMaxLength(EditText editText) {

        // 500 stays when no LengthFilter is present or the reflection throws before a value is
        // read.
        int maxLength = 500;
        try {
            InputFilter[] filters = editText.getFilters();
            for (InputFilter filter : filters) {
                Class<?> c = filter.getClass();
                // Filters are matched by exact class name, so subclasses of LengthFilter are
                // skipped; the outer loop keeps going, so a later LengthFilter's value replaces an
                // earlier one, and the break only ends the field search.
                if (c.getName().equals("android.text.InputFilter$LengthFilter")) {
                    Field[] f = c.getDeclaredFields();
                    for (Field field : f) {
                        if (field.getName().equals("mMax")) {
                            field.setAccessible(true);
                            Object obj = field.get(filter);
                            if (obj != null) {
                                maxLength = (Integer) obj;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxLength;
    }

}
