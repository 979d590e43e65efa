/*
 * Screen where the current user enters a phone number and a WeChat id and sends them to the other
 * party of a chat. initData reads the peer, shop and display-mode extras, shows the peer's name
 * and avatar, and loads the user's own saved card info to prefill both fields. savedPhone and
 * savedWeChat keep those loaded values so provideContactInfo can compare them with what is sent.
 * Typing in either field toggles the send button through onTextChanged. onClick checks the WeChat
 * id, then provideContactInfo posts the values and either finishes or shows the error. initData
 * writes into views that initView looks up.
 */
package com.android.gmacs.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.NetworkUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.widget.GmacsHintDialog;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.CardContactInfo;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.pair.TalkOtherPair;

public class WChatContactWayActivity extends BaseActivity implements TextWatcher, View.OnClickListener{

    private EditText wechatEdit;
    private EditText phoneEdit;
    private Button sendButton;
    private Button cancelButton;

    private TextView nameView;
    private NetworkImageView  avatarView;

    private String userId;
    private String contactName;
    private String avatarUrl;
    private int userSource;
    private String shopId;
    private int shopSource;
    private String showMethod;
    private String savedPhone;
    private String savedWeChat;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_way);
    }

    @Override
    protected void initData() {
        //初始化数据
        userId = getIntent().getStringExtra("userId");
        contactName = getIntent().getStringExtra("name");
        avatarUrl = getIntent().getStringExtra("avatar");
        // -1 marks a missing source; it is passed on unchanged into TalkOtherPair and ShopParams
        // when sending.
        userSource = getIntent().getIntExtra("userSource", -1);
        shopId = getIntent().getStringExtra("shopId");
        shopSource = getIntent().getIntExtra("shopSource", -1);
        showMethod = getIntent().getStringExtra("showMethod");

        // Falls back to the raw user id when no display name was passed.
        nameView.setText(TextUtils.isEmpty(contactName) ? userId : contactName);
        avatarView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar).setErrorImageResId(R.drawable.gmacs_ic_default_avatar).setImageUrl(avatarUrl);
        // The value "Button" gives the own-contact title and hides cancel; any other value gives
        // the invitation title with a visible cancel button.
        if (showMethod.equals("Button")) {
            titleBar.titleText.setText("我的联系方式");
            cancelButton.setVisibility(View.GONE);
        } else {
            titleBar.titleText.setText("联系方式邀请");
            cancelButton.setVisibility(View.VISIBLE);
        }

        loadCardContactInfo();
    }

    @Override
    protected void initView() {
        titleBar.backButton.setVisibility(View.GONE);

        nameView = (TextView)findViewById(R.id.tv_contact_way_name);
        wechatEdit = (EditText)findViewById(R.id.et_contact_way_wechat);
        phoneEdit = (EditText)findViewById(R.id.et_contact_way_phone);
        sendButton = (Button)findViewById(R.id.btn_contact_way_send);
        cancelButton = (Button)findViewById(R.id.btn_contact_way_cancel);
        avatarView = (NetworkImageView)findViewById(R.id.niv_contact_way_avatar);

        bindListeners();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_contact_way_send) {
            String str_phone = phoneEdit.getText().toString();
            String str_wechat = wechatEdit.getText().toString();
            // An empty WeChat id is sent as is, so the user can send a phone number alone; a
            // non-empty one must pass the first-letter check.
            if (TextUtils.isEmpty(str_wechat)) {
                provideContactInfo(str_phone, str_wechat);
                return;
            } else { //当微信不为空的情况下
                char firstChar = str_wechat.charAt(0);
                // The pattern is applied to the first character alone, so it matches only an ASCII
                // letter: "a12345" is sent, while "1abcde" or "_abc" opens the format error dialog
                // and keeps the screen open.
                if (String.valueOf(firstChar).matches(".*[A-Za-z]+.*")) {  //判断微信号是否以字母开头
                    provideContactInfo(str_phone, str_wechat);
                    return;
                } else {
                    showResultOrFinish("微信号输入格式有误，请检查输入内容");
                }
            }
        } else if (v.getId() == R.id.btn_contact_way_cancel)  {
            GmacsUtils.hideSoftInputMethod(sendButton);
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields share this listener, so it reads both texts and ignores its arguments. Send
        // is enabled when the phone has exactly 11 characters or the WeChat id has at least 6. For
        // example, a 10-character phone with an empty WeChat field leaves it disabled. Prefilling
        // in loadCardContactInfo also fires this check.
        if (phoneEdit.getText().length() == 11 || wechatEdit.getText().length() >= 6) {
            sendButton.setBackgroundResource(R.drawable.wchat_bg_rounded_button_activated);
            sendButton.setTextColor(Color.parseColor("#FFFFFF"));
            sendButton.setEnabled(true);
        } else {
            sendButton.setBackgroundResource(R.drawable.wchat_bg_rounded_button_deactivated);
            sendButton.setTextColor(Color.parseColor("#40000000"));
            sendButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void bindListeners() {
        // The activity is the only watcher and click listener, which is why onTextChanged and
        // onClick tell the views apart themselves.
        phoneEdit.addTextChangedListener(this);
        wechatEdit.addTextChangedListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * 加载本人的联系方式
     */
    private void loadCardContactInfo() {
        // Without a network nothing is prefilled, and savedPhone and savedWeChat stay null, so
        // both change flags will be false when sending.
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtil.showToast("请检查网络连接");
            return;
        }

        ContactsManager contactsManager = WChatClient.at(clientIndex).getContactsManager();
        contactsManager.getSelfCardContactInfo(shopId, shopSource, new ContactsManager.CardContactInfoCb() {
            @Override
            public void onCardContactInfo(int retCode, String errorMsg, final CardContactInfo cardContactInfo) {
                // Any non-zero code or null info leaves the fields empty without a message.
                if (retCode == 0 && cardContactInfo != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Empty or null values are shown as empty text, but savedPhone and
                            // savedWeChat keep the raw values, which may be null.
                            phoneEdit.setText(!TextUtils.isEmpty(cardContactInfo.getTel()) ? cardContactInfo.getTel() : "");
                            wechatEdit.setText(!TextUtils.isEmpty(cardContactInfo.getWeChat()) ? cardContactInfo.getWeChat() : "");
                            savedPhone = cardContactInfo.getTel();
                            savedWeChat = cardContactInfo.getWeChat();
                        }
                    });
                }
            }
        });
    }


    /**
     * 将联系方式发送给对方
     */
    private void provideContactInfo(String str_phone, String str_wechat) {
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtil.showToast("请检查网络连接");
            return;
        }

        ShopParams shopParams = new ShopParams(shopId, shopSource);
        TalkOtherPair talkOtherPair = new TalkOtherPair(userId, userSource, shopParams);

        // Each flag is true only when a saved value exists and the entered text equals it. For
        // example, a saved phone "13800000000" left unchanged gives true; an edited phone, or no
        // saved phone, gives false.
        boolean tel_modify;
        boolean wechat_modify;
        if (TextUtils.isEmpty(savedPhone)) {
            tel_modify = false;
        } else {
            tel_modify = savedPhone.equals(str_phone);
        }
        if (TextUtils.isEmpty(savedWeChat)) {
            wechat_modify = false;
        } else {
            wechat_modify = savedWeChat.equals(str_wechat);
        }

        ContactsManager contactsManager = WChatClient.at(clientIndex).getContactsManager();
        // Success shows a toast, hides the keyboard and closes the screen. Failure goes to
        // showResultOrFinish with the server message.
        contactsManager.provideCardContactInfo(str_phone, str_wechat, tel_modify, wechat_modify, talkOtherPair, new ClientManager.CallBack() {
            @Override
            public void done(int retCode, String errmsg) {
                if (retCode == 0) {
                    ToastUtil.showToast("您的联系方式已成功发给对方");
                    GmacsUtils.hideSoftInputMethod(sendButton);
                    finish();
                } else {
                    showResultOrFinish(errmsg);
                }
            }
        });
    }

    /**
     * 设置错误返回的提示框
     */
    private void showResultOrFinish(String errmsg) {
        // An empty message closes the screen instead of showing a dialog, so a failed send with no
        // error text still ends the screen.
        if (TextUtils.isEmpty(errmsg)) {
            GmacsUtils.hideSoftInputMethod(sendButton);
            finish();
            return;
        }
        // The single confirm button only dismisses the dialog, leaving the screen open so the
        // input can be corrected.
        final GmacsHintDialog dialog = new GmacsHintDialog(this, GmacsHintDialog.ButtonMode.ONLY_RIGHT, errmsg);
        dialog.show();
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
