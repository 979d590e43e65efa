/*
 * Shows a three-row, four-column album preview (AlbumPreviewParam(3, 4, ...)) through a
 * WChatAlbumAdapter in preview mode, so an item with remaining media shows a "more" cell that
 * opens the browser. The presenter is created in onCreate, initData asks it for messages, and
 * results come back through onFetchWChatAlbumBean, which copies them into items and redraws;
 * onRefresh redraws with the current items.
 */
package com.android.gmacs.album.view;

import android.os.Bundle;
import android.widget.ListView;

import com.android.gmacs.R;
import com.android.gmacs.activity.BaseActivity;
import com.android.gmacs.album.AlbumConstant;
import com.android.gmacs.album.model.WChatAlbumBean;
import com.android.gmacs.album.presenter.AlbumPreviewParam;
import com.android.gmacs.album.presenter.WChatAlbumPreviewPresenter;

import java.util.ArrayList;
import java.util.List;

public class WChatAlbumsPreviewActivity extends BaseActivity implements WChatAlbumPreviewPresenter.IAlbumPreviewPresenterObserver{

    private final AlbumPreviewParam param;
    private List<WChatAlbumBean> items = new ArrayList<>();
    private ListView listView;
    private WChatAlbumAdapter adapter;
    private WChatAlbumPreviewPresenter presenter;

    public WChatAlbumsPreviewActivity(){
        // 预览3行
        param = new AlbumPreviewParam(3, 4, AlbumConstant.ALBUM_MSG_TYPES);
    }

    /**
     * Creates the adapter once over the shared items list; later calls only notify it.
     */
    private void refreshUI() {
        if (adapter == null) {
            adapter = new WChatAlbumAdapter(clientIndex,this, false, items);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initData() {
        presenter.fetchImageMessages();
    }

    @Override
    protected void initView() {
        setTitle(R.string.album_preview);
        listView = (ListView) findViewById(R.id.album_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setContentView; initData calls presenter.fetchImageMessages, so the
        // presenter must exist by then.
        presenter = new WChatAlbumPreviewPresenter(clientIndex,this, param, this);
        setContentView(R.layout.wchat_activity_album);
    }

    @Override
    public void onFetchWChatAlbumBean(List<WChatAlbumBean> items) {
        this.items.clear();
        this.items.addAll(items);
        refreshUI();
    }

    @Override
    public void onRefresh() {
        refreshUI();
    }
}
