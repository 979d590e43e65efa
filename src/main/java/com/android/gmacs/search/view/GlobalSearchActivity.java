package com.android.gmacs.search.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.BaseActivity;
import com.android.gmacs.search.model.ISearchModel;
import com.android.gmacs.search.model.SearchBean;
import com.android.gmacs.search.model.SearchResultWrapper;
import com.android.gmacs.search.model.SearchedContact;
import com.android.gmacs.search.model.SearchedGroup;
import com.android.gmacs.search.model.SearchedMember;
import com.android.gmacs.search.model.SearchedSession;
import com.android.gmacs.search.model.SearchedTitle;
import com.android.gmacs.search.presenter.SearchPresenter;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.parse.contact.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches contacts, groups (also by member) and messages as the keyword is typed. A contact or
 * group opens its chat, or, when opened from forwarding ("from" = "forward"), is returned as the
 * forward target (userId, userSource); a talk with matching messages opens its search detail.
 */
public class GlobalSearchActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_BEAN = 1;

    private final List<ISearchModel> rows = new ArrayList<>();
    private EditText searchEditText;
    private View clearView;
    private ListView resultListView;
    private ResultAdapter adapter;
    private SearchPresenter presenter;
    private int requestId;
    private String keyword = "";
    private boolean fromForward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar(true);
        setContentView(R.layout.gmacs_activity_global_search);
    }

    @Override
    protected void initView() {
        fromForward = "forward".equals(getIntent().getStringExtra("from"));
        searchEditText = (EditText) findViewById(R.id.et_search_bar);
        searchEditText.addTextChangedListener(this);
        clearView = findViewById(R.id.iv_clear_all);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText(null);
            }
        });
        findViewById(R.id.iv_search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GmacsUtils.hideSoftInputMethod(searchEditText);
                finish();
            }
        });
        resultListView = (ListView) findViewById(R.id.detail_search_result);
        adapter = new ResultAdapter();
        resultListView.setAdapter(adapter);
        resultListView.setOnItemClickListener(this);
    }

    @Override
    protected void initData() {
        presenter = new SearchPresenter(clientIndex, this, new SearchPresenter.SearchResultListener() {
            @Override
            public void onSearchResult(SearchResultWrapper searchResult) {
                showResult(searchResult);
            }

            @Override
            public void onSearchBeanChanged(SearchBean bean) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    void showResult(SearchResultWrapper result) {
        rows.clear();
        if (result != null && TextUtils.equals(result.query, keyword)) {
            addSection(1, result.contactResults);
            List<SearchBean> groups = new ArrayList<>(result.groupResults);
            groups.addAll(result.memberResults);
            addSection(2, groups);
            addSection(4, result.messageResults);
        }
        adapter.notifyDataSetChanged();
    }

    private void addSection(int searchType, List<SearchBean> beans) {
        if (beans == null || beans.isEmpty()) {
            return;
        }
        rows.add(new SearchedTitle(searchType));
        rows.addAll(beans);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        keyword = s == null ? "" : s.toString().trim();
        clearView.setVisibility(keyword.isEmpty() ? View.GONE : View.VISIBLE);
        if (keyword.isEmpty()) {
            rows.clear();
            adapter.notifyDataSetChanged();
        }
        if (presenter != null) {
            presenter.search(++requestId, keyword);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ISearchModel row = rows.get(position);
        UserInfo target = null;
        if (row instanceof SearchedContact) {
            target = ((SearchedContact) row).getContact();
        } else if (row instanceof SearchedGroup) {
            target = ((SearchedGroup) row).getGroup();
        } else if (row instanceof SearchedMember) {
            target = ((SearchedMember) row).getSearchedGroupMember().group;
        } else if (row instanceof SearchedSession) {
            SearchedTalkDetailActivity.start(clientIndex, this, keyword, (SearchedSession) row);
            return;
        }
        if (target == null) {
            return;
        }
        if (fromForward) {
            Intent result = new Intent();
            result.putExtra("userId", target.getId());
            result.putExtra("userSource", target.getSource());
            setResult(Activity.RESULT_OK, result);
            finish();
            return;
        }
        int talkType = target.getSource() >= 10000 ? Gmacs.TalkType.TALKTYPE_GROUP.getValue() : Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
        Intent intent = GmacsUiUtil.createToChatActivity(this, clientIndex, talkType, target.getId(), target.getSource());
        if (intent != null) {
            startActivity(intent);
        }
    }

    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public ISearchModel getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof SearchedTitle ? TYPE_TITLE : TYPE_BEAN;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == TYPE_BEAN;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ISearchModel row = rows.get(position);
            if (row instanceof SearchedTitle) {
                TextView title = convertView instanceof TextView ? (TextView) convertView
                        : (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.gmacs_item_list_alphabet_separator, parent, false);
                title.setText(((SearchedTitle) row).getText());
                return title;
            }
            if (convertView == null || convertView instanceof TextView) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gmacs_search_result_item, parent, false);
            }
            SearchBean bean = (SearchBean) row;
            NetworkImageView avatar = convertView.findViewById(R.id.iv_avatar);
            avatar.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar).setErrorImageResId(R.drawable.gmacs_ic_default_avatar);
            String[] avatars = bean.getAvatarUrls();
            if (avatars != null && avatars.length > 1) {
                avatar.setImageUrls(avatars);
            } else {
                avatar.setImageUrl(bean.getAvatarUrl());
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(bean.getTitle());
            TextView content = convertView.findViewById(R.id.tv_content);
            int width = parent.getWidth() > 0 ? parent.getWidth() - GmacsUtils.dipToPixel(80) : GmacsUtils.dipToPixel(260);
            content.setText(bean.getHighLightCache(keyword, content.getPaint(), width, 1));
            convertView.findViewById(R.id.tv_time).setVisibility(View.GONE);
            return convertView;
        }
    }
}
