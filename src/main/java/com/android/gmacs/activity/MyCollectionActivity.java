/*
 * Shows the user's saved collections in a swipeable list that loads 10 at a time, with a popup
 * grid that filters by collection type. loadCollections pages using lastCollectId as the cursor
 * and isEnd as the stop flag, and initData and the filter both reset collections, lastCollectId
 * and isEnd before the first load. The first unfiltered page adds a header showing used and
 * remaining space. A swipe menu deletes one item on the server and then refreshes the list. Server
 * callbacks hop to the UI thread before touching views or the shared list.
 */
package com.android.gmacs.activity;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.adapter.collection.GmacsClarifyCollectionAdapter;
import com.android.gmacs.adapter.collection.GmacsCollectionAdapter;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.swipeRecyclerView.OnItemMenuClickListener;
import com.android.gmacs.widget.swipeRecyclerView.SwipeMenu;
import com.android.gmacs.widget.swipeRecyclerView.SwipeMenuBridge;
import com.android.gmacs.widget.swipeRecyclerView.SwipeMenuCreator;
import com.android.gmacs.widget.swipeRecyclerView.SwipeMenuItem;
import com.android.gmacs.widget.swipeRecyclerView.SwipeRecyclerView;
import com.android.gmacs.widget.swipeRecyclerView.widget.DefaultItemDecoration;
import com.android.gmacs.widget.swipeRecyclerView.widget.DefineLoadMoreView;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.message.Collection;
import com.common.gmacs.utils.GLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyCollectionActivity extends BaseActivity {
    static String TAG = MyCollectionActivity.class.getSimpleName();

    /**
     * Inflated once. Added only when the first page is unfiltered, and removed for filtered or
     * empty first pages.
     */
    View headerView;
    SwipeRecyclerView recyclerView;
    GmacsCollectionAdapter collectionAdapter;
    /**
     * Backing list passed to the adapter and indexed by swipe-menu positions; appended per page
     * and replaced on reset.
     */
    List<Collection> collections;
    /**
     * Set from each page callback; once true, further loadCollections calls return without a
     * request.
     */
    boolean isEnd;
    /**
     * Paging cursor: the id of the last item received. Empty means the next response is treated as
     * the first page.
     */
    String lastCollectId;
    /**
     * null means no type filter; otherwise this is the type picked in the filter popup.
     */
    private Gmacs.CollectionType collectionType = null;
    /**
     * A new popup is built on each opening of the filter. It is dismissed by a tap on the backdrop
     * or by picking an option.
     */
    private PopupWindow clarifyPopup;
    /**
     * Vertical position for the popup: the title bar height plus the status bar height, so it
     * opens just below them.
     */
    private float titleBarOffset;
    /**
     * Backdrop shown together with the popup. Tapping it hides the backdrop and dismisses the
     * popup.
     */
    private ViewGroup clarifyBackgroundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmacs_activity_my_collections);
    }

    @Override
    protected void initView() {
        setTitle("我的收藏");

        titleBar.setRightImageView(R.drawable.wchat_ic_clarify_collection);
        titleBar.setRightImageViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The backdrop field is assigned just below; that is sufficient because this click
                // can only happen after initView finishes.
                showClarifyDialog(view);
                clarifyBackgroundView.setVisibility(View.VISIBLE);
            }
        });
        clarifyBackgroundView = findViewById(R.id.clarify_collection_dialog_background_view);
        clarifyBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                clarifyPopup.dismiss();
            }
        });

        // 获取RecyclerView。
        recyclerView = (SwipeRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));// 布局管理器。
        recyclerView.addItemDecoration(new DefaultItemDecoration(ContextCompat.getColor(this, R.color.batch_forward_dialog_divide), 20, 20));// 添加分割线。

        // Inflated without a parent, so full-width layout params are set explicitly.
        headerView = getLayoutInflater().inflate(R.layout.gmacs_adapter_collection_item_header_layout, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The footer also serves as the load-more indicator, and reaching it requests the next
        // page with the current filter.
        DefineLoadMoreView loadMoreView = new DefineLoadMoreView(this);
        recyclerView.addFooterView(loadMoreView); // 添加为Footer。
        recyclerView.setLoadMoreView(loadMoreView); // 设置加载更多的View。
        recyclerView.setLoadMoreListener(mLoadMoreListener); // 加载更多的监听。

        // 设置菜单创建器。
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);
        // 设置菜单Item点击监听。
        recyclerView.setOnItemMenuClickListener(menuItemClickListener);

        collectionAdapter = new GmacsCollectionAdapter(this);
        recyclerView.setAdapter(collectionAdapter);
    }

    @Override
    protected void initData() {
        // Computed here rather than in initView; showClarifyDialog positions the popup with it.
        titleBarOffset = getResources().getDimension(R.dimen.titlebar_height) + UIKitEnvi.statusBarHeight;
        // Resets paging state so the first response is handled as page one.
        collections = new ArrayList<>();
        lastCollectId = "";
        collectionType = null;
        isEnd = false;
        loadCollections(collectionType);
    }

    public void showClarifyDialog(View view) {
        FrameLayout layout = (FrameLayout) LayoutInflater.from(MyCollectionActivity.this).inflate(R.layout.wchat_collection_clarify_dialog_layout, null);
        RecyclerView clarifyRecyclerView = (RecyclerView) layout.findViewById(R.id.clarify_collection_recycler_view);
        // Filter options are laid out three per row.
        clarifyRecyclerView.setLayoutManager(new GridLayoutManager(MyCollectionActivity.this, 3));
        final GmacsClarifyCollectionAdapter clarifyAdapter = new GmacsClarifyCollectionAdapter();
        clarifyRecyclerView.setAdapter(clarifyAdapter);
        clarifyRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
                WindowManager wm = getWindowManager();
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                int itemWidth = getResources().getDimensionPixelSize(R.dimen.collection_clarify_dialog_item_width);
                int space = getResources().getDimensionPixelSize(R.dimen.collection_clarify_dialog_margin);
                // Free horizontal space per column. For example, width 1080, item 300 and margin
                // 30 give (1080-900-60)/3 = 40.
                int itemOffset = (dm.widthPixels - itemWidth * 3 - space * 2) / 3;
                int itemCount = layoutManager.getSpanCount();
                int column = parent.getChildLayoutPosition(view) % itemCount;
                // Splits that space so outer edges and the gaps between columns match. With 40
                // this gives left/right insets of 40/13, 27/26 and 14/40, and each inner gap is
                // 13+27 or 26+14 = 40.
                outRect.left = itemOffset - column * itemOffset / itemCount;
                outRect.right = (column + 1) * itemOffset / itemCount;
            }
        });

        clarifyAdapter.setOnItemClickListener(new GmacsClarifyCollectionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Picking a filter clears the shown rows, resets the list, cursor and end flag,
                // and reloads page one for the new type.
                collectionType = clarifyAdapter.getClarifyOption(position);
                // 重置数据。
                if(recyclerView.getChildCount() > 0) {
                    recyclerView.removeAllViews();
                    collectionAdapter.notifyDataSetChanged(null);
                }
                collections = new ArrayList<>();
                lastCollectId = "";
                isEnd = false;
                loadCollections(collectionType);

                clarifyBackgroundView.setVisibility(View.GONE);
                clarifyPopup.dismiss();
            }
        });
        // Full-width popup anchored to the top of the window, offset down by titleBarOffset.
        clarifyPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clarifyPopup.setOutsideTouchable(true);
        clarifyPopup.showAtLocation(view, Gravity.TOP, 0, (int) titleBarOffset);
    }

    /**
     * 加载更多的监听
     */
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            loadCollections(collectionType);
        }
    };

    private void loadCollections(final Gmacs.CollectionType type) {
        // Stops paging once the server has reported the last page.
        if (isEnd) {
            return;
        }
        //获取收藏列表。
        WChatClient.at(clientIndex).getMessageManager().getCollection(lastCollectId, 10, type, new MessageManager.CollectionCallBack() {
            /**
             * @param errCode         错误码，0，代表调用成功。
             * @param errMsg          错误信息。
             * @param isEnd           是否是末页。true，没有下一页；false，还有更多。
             * @param remainSpaceSize 剩余可收藏空间大小。
             * @param totalSize       收藏容量总大小。
             * @param collections     收藏消息。
             */
            @Override
            public void onCollectionCallBack(final int errCode, String errMsg, boolean isEnd, long remainSpaceSize, long totalSize, final List<Collection> collections) {
                // Stored on the callback's thread before the UI post. Inside the runnable, isEnd
                // refers to this callback parameter, not the field.
                MyCollectionActivity.this.isEnd = isEnd;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errCode == 0 && collections != null && collections.size() > 0) {
                            MyCollectionActivity.this.collections.addAll(collections);
                            // An empty cursor marks this as page one. The space header is shown
                            // only without a filter, and the adapter gets a full refresh.
                            if(TextUtils.isEmpty(lastCollectId)) {
                                if(type == null) {
                                    showCollectionSpace(remainSpaceSize, totalSize);
                                    recyclerView.addHeaderView(headerView);
                                } else {
                                    recyclerView.removeHeaderView(headerView);
                                }
                                collectionAdapter.notifyDataSetChanged(MyCollectionActivity.this.collections);// 数据更新。
                            } else {
                                // Later pages notify only the appended range: holding 10 items and
                                // receiving 10 more notifies positions 10 to 19.
                                collectionAdapter.notifyItemRangeInserted(MyCollectionActivity.this.collections.size() - collections.size(), collections.size());
                            }
                            // Advances the cursor to the last received item for the next request.
                            lastCollectId = collections.get(collections.size() - 1).getCollectId();
                            // This branch always has items, so the first argument is false; more
                            // can load while the server has not reported the end.
                            recyclerView.loadMoreFinish(collections.size() <= 0, !isEnd);
                            GLog.d(TAG, "getCollection with parameters of acquired collection size = " + collections.size() + "remainSize = " + remainSpaceSize + ", totalSize = " + totalSize);
                        } else {
                            // A failed or empty first page leaves no header.
                            if (TextUtils.isEmpty(lastCollectId)) {
                                recyclerView.removeHeaderView(headerView);
                            }
                            // A successful empty page ends paging with no more data. Any other
                            // failure goes to the footer as an error and is logged.
                            if(errCode == 0 && collections != null && collections.size() == 0) {
                                // 没有数据
                                recyclerView.loadMoreFinish(true, false);
                            } else {
                                recyclerView.loadMoreError(errCode, errMsg);
                                GLog.e(TAG, "getCollection with error: " + errCode);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 菜单创建器，在Item要创建菜单的时候调用。
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            int width = getResources().getDimensionPixelSize(R.dimen.collection_selector_delete_width);
            // MATCH_PARENT 自适应高度，保持和Item一样高。
            SwipeMenuItem deleteItem = new SwipeMenuItem(MyCollectionActivity.this).
                    setBackground(R.drawable.gmacs_selector_red).
                    setText("删除").
                    setTextColor(Color.WHITE).
                    setWidth(width).
                    setHeight(height);
            rightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * RecyclerView的Item的Menu点击监听。
     */
    private OnItemMenuClickListener menuItemClickListener = new OnItemMenuClickListener() {

        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, final int position) {
            // The item is captured now so that the removal after the server reply targets this
            // object even if positions shift meanwhile.
            final Collection collection = collections.get(position);
            String collectId = collection.getCollectId();
            List<String> collectIds = Collections.singletonList(collectId);
            WChatClient.at(clientIndex).getMessageManager().deleteCollection(collectIds, new MessageManager.CollectionCallBack() {
                @Override
                public void onCollectionCallBack(final int errCode, final String errMsg, boolean isEnd, long remainSpaceSize, long totalSize, List<Collection> collections) {
                    MyCollectionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removes the item locally only if the server call succeeded and the
                            // item is still in the list. The toast shows the server message either
                            // way.
                            if (errCode == 0 && MyCollectionActivity.this.collections.remove(collection)) {
                                collectionAdapter.notifyDataSetChanged(MyCollectionActivity.this.collections);
                            }
                            ToastUtil.showToast("删除收藏信息 " + errMsg);
                        }
                    });
                }
            });
            // The menu closes at once, without waiting for the delete to finish.
            menuBridge.closeMenu();
        }
    };

    private void showCollectionSpace(long remainSpaceSize, long totalSize) {
        TextView spaceTextView = headerView.findViewById(R.id.collection_space);
        // Used space is derived as total minus remaining.
        spaceTextView.setText(getString(R.string.collected_space, formatSize(totalSize - remainSpaceSize), formatSize(remainSpaceSize)));
    }

    /**
     * Below 1024 the raw number is returned. Below 1048576 the value is divided by 1024 and
     * rounded with rint, which rounds halves to even, so 1536 gives "2k" and 2560 also gives "2k".
     * Larger values get one decimal in M: 5242880 gives "5.0M".
     */
    private String formatSize(long size) {
        if (size < 1024) {
            return "" + size;
        }
        if (size < 1048576) {
            return (int) Math.rint(size / 1024d) + "k";
        }
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(size / 1024d / 1024d) + "M";
    }
}
