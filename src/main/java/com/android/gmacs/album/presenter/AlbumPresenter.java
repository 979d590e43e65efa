/*
 * Fetches messages of the given show types for a set of talks and turns them into paged album
 * beans. fetchWChatAlbum passes the pairs, types and max to the client's MessageManager. In the
 * callback it replaces each group's UserInfo with the copy in that client's user cache, splits
 * each talk's messages into time segments with SplitMessage, and slices each segment into beans of
 * at most pageSize messages, up to limit beans per talk. Beans from all talks are collected into
 * one list and handed to the callback.
 */
package com.android.gmacs.album.presenter;

import com.android.gmacs.album.model.SplitMessage;
import com.android.gmacs.album.model.WChatAlbumBean;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.search.SearchedTalk;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.ArrayList;
import java.util.List;

class AlbumPresenter {

    void fetchWChatAlbum(final int clientId, List<TalkOtherPair> talkPairs, String[] chatTypes, int max, final int pageSize, final int limit, final FetchWChatAlbumCallback callback) {
        // An empty pair list returns before any request, so the callback never fires.
        if (talkPairs.isEmpty()) {
            return;
        }
        WChatClient.at(clientId).getMessageManager().getMessagesByShowTypeForTalks(talkPairs, chatTypes, max, new MessageManager.GetTalksWithTypeCb() {
            @Override
            public void done(int status, String errMsg, List<SearchedTalk> searchedTalks) {
                // On a non-zero status or no results, the callback is not invoked at all.
                if (status != 0 || searchedTalks == null || searchedTalks.isEmpty()) {
                    return;
                }

                List<WChatAlbumBean> beans = new ArrayList<>();
                for (SearchedTalk searchedTalk : searchedTalks) {
                    UserInfo userInfo = searchedTalk.getTalk().mTalkOtherUserInfo;
                    if (userInfo instanceof Group) {
                        // The cache is looked up through the same clientId as the request, so each
                        // client uses its own group cache.
                        UserInfo cachedUserInfo = UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientId)).getGroup(userInfo.getId(), userInfo.getSource());
                        if (cachedUserInfo != null) {
                            userInfo = cachedUserInfo;
                        }
                    }

                    ArrayList<Message> messageList = searchedTalk.getMessageList();
                    List<SplitMessage> splitMessageList = SplitMessage.split(messageList);
                    int foundCount = 0;
                    for (int i = 0; i < splitMessageList.size(); i++) {
                        SplitMessage splitMessage = splitMessageList.get(i);
                        // foundCount restarts for each talk but runs across that talk's segments.
                        // For example, with pageSize 3 and limit 2, segments 0..1 and 2..9 yield
                        // beans 0..1 and 2..4 only.
                        for (int j = splitMessage.startIndex; j <= splitMessage.endIndex && foundCount < limit; j += pageSize, foundCount++) {
                            String label = "";
                            // Only a segment's first page carries its label.
                            if (j == splitMessage.startIndex) {
                                label = splitMessage.label;
                            }
                            int endIndex = j + pageSize - 1;
                            if (endIndex > splitMessage.endIndex) {
                                endIndex = splitMessage.endIndex;
                            }
                            // Every bean of a talk shares the same messageList and differs only in
                            // its index window and label.
                            WChatAlbumBean bean = new WChatAlbumBean(userInfo, messageList, j, endIndex, splitMessage.startTime, label);
                            if (foundCount == limit - 1) {
                                // On the limit-th bean, restCount is the talk's message count
                                // beyond this bean; for example, a count of 30 and endIndex 4
                                // gives 25.
                                bean.restCount = searchedTalk.getMsgCount() - endIndex - 1;
                            }
                            beans.add(bean);
                        }
                    }
                }
                if (callback != null) {
                    callback.onFetchWChatAlbumBean(beans);
                }
            }
        });
    }
}
