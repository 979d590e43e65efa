/*
 * Shows the public accounts of the current client in a list and opens a detail screen when one is
 * tapped. initView finds the list and registers on EventBus; initData uses that list, so it needs
 * initView to have run, then asks ContactLogic for the accounts and attaches an adapter over
 * publicContacts. The accounts come back as PublicAccountListEvent on the main thread, where
 * events from other clients are dropped and the rest are appended to the adapter's list.
 */
package com.android.gmacs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.gmacs.R;
import com.android.gmacs.adapter.GmacsBrandServiceAdapter;
import com.android.gmacs.event.PublicAccountListEvent;
import com.android.gmacs.logic.ContactLogic;
import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.pubcontact.PublicContactInfo;
import com.common.gmacs.utils.GLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GmacsBrandServiceListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private List<PublicContactInfo> publicContacts = new ArrayList<>();
    private GmacsBrandServiceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmacs_brand_service_list);

    }

    @Override
    protected void initData() {

        WChatClient client = WChatClient.at(clientIndex);
        ContactLogic contactLogic = new ContactLogic(client);
        // No result is taken from this call; the list is filled later by onPubAccountsEvent.
        contactLogic.getPublicAccount(client.getSource());
        adapter = new GmacsBrandServiceAdapter(this, publicContacts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }


    @Override
    protected void initView() {
        setTitle(getString(R.string.public_account));

        listView = (ListView) findViewById(R.id.lv_service_brand);
        // Paired with the unregister in onDestroy so events stop reaching a destroyed screen.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The detail class is resolved by name at run time; if it cannot be found the
            // exception is only printed and the tap does nothing.
            Intent intent = new Intent(this, Class.forName(GmacsUiUtil.getContactDetailActivityClassName()));
            intent.putExtra("clientIndex", clientIndex);
            // This list has no header views, so position indexes publicContacts directly.
            intent.putExtra("userId", publicContacts.get(position).getUser_id());
            intent.putExtra("userSource", publicContacts.get(position).getUser_source());
            intent.putExtra("talkType", Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue());
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据event的情况接收/不接收相应eventBus回调通知
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPubAccountsEvent(PublicAccountListEvent event) {
        WChatClient wChatClient = WChatClient.at(clientIndex);
        // Drops the event unless its client is the same as this screen's client, so one client's
        // accounts never appear under another.
        if (wChatClient == null || event == null || event.getClient() == null || !wChatClient.equals(event.getClient())) {
            GLog.d(TAG, "onPubAccountsEvent: This client is null or this event is null "
                    + "or this event not belong this client!");
            return;
        }
        // Appends rather than replaces, then tells the adapter, which reads this same list, to
        // redraw.
        publicContacts.addAll(event.getPublicContactInfos());
        adapter.notifyDataSetChanged();
    }

}
