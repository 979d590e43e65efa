/*
 * Shows the album media of one conversation a page at a time, loading more as the user scrolls to
 * the end. The partner and an optional shop come from intent extras; initData builds an
 * AlbumBrowserParam with the page size and four per row, gives it to WChatAlbumBrowserPresenter
 * and asks for the first page. Each result arrives in onFetchWChatAlbumBean, which replaces
 * albumItems and binds them to a WChatAlbumAdapter in browser mode.
 */
package com.android.gmacs.album.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.gmacs.R;
import com.android.gmacs.activity.BaseActivity;
import com.android.gmacs.album.AlbumConstant;
import com.android.gmacs.album.model.WChatAlbumBean;
import com.android.gmacs.album.presenter.AlbumBrowserParam;
import com.android.gmacs.album.presenter.FetchWChatAlbumCallback;
import com.android.gmacs.album.presenter.WChatAlbumBrowserPresenter;
import com.android.gmacs.utils.UIKitEnvi;

import java.util.ArrayList;
import java.util.List;

public class WChatAlbumBrowserActivity extends BaseActivity implements FetchWChatAlbumCallback{

    private final int imageSize;
    private final int pageSize;
    private List<WChatAlbumBean> albumItems = new ArrayList<>();
    private WChatAlbumAdapter adapter;
    private WChatAlbumBrowserPresenter presenter;
    private ListView listView;

    public WChatAlbumBrowserActivity (){
        // Same formula as the adapter's cell size, so pages are counted in the cells the adapter
        // draws.
        imageSize = (UIKitEnvi.screenWidth - UIKitEnvi.appContext.getResources().getDimensionPixelOffset(R.dimen.album_image_padding) * 3) / 4;
        // Rows that fit the screen height, times four per row. With a 1920px height and 264px
        // cells: 1920 / 264 rounds up to 8, giving 32.
        pageSize = (int) Math.ceil((double) UIKitEnvi.screenHeight / imageSize) * 4;
    }

    @Override
    protected void initData() {
        final Intent intent = getIntent();
        String userId = intent.getStringExtra("userId");
        // Missing extras give -1 for sources and null for ids; a launch from the adapter's "more"
        // cell adds no shop extras, so shopId is null and shopSource -1.
        int userSource = intent.getIntExtra("userSource", -1);
        String shopUserId = intent.getStringExtra("shopId");
        int shopUserSource = intent.getIntExtra("shopSource", -1);
        setTitle(getIntent().getStringExtra("albumTitle"));
        AlbumBrowserParam param = new AlbumBrowserParam(userId, userSource, shopUserId, shopUserSource,
                pageSize, 4, AlbumConstant.ALBUM_MSG_TYPES);

        presenter = new WChatAlbumBrowserPresenter(clientIndex, this, param, this);
        presenter.fetchImageMessages();

        // The next page is requested only when scrolling comes to rest with the last row visible.
        // listView must already be set by initView when this runs.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                        presenter.fetchImageMessages();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    protected void initView() {
        listView = (ListView) findViewById(R.id.album_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wchat_activity_album);
    }

    @Override
    public void onFetchWChatAlbumBean(List<WChatAlbumBean> items) {
        // Cleared and refilled in place because the adapter holds this same list object.
        albumItems.clear();
        albumItems.addAll(items);
        if(adapter == null){
            adapter = new WChatAlbumAdapter(clientIndex,this, true, albumItems);
            listView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
            // After later fetches, the list scrolls down by half a cell over 800 ms.
            listView.smoothScrollBy(imageSize / 2, 800);
        }
    }
}
