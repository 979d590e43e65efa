/*
 * Callback that turns searched talks into album beans. For each talk it replaces a group's
 * UserInfo with the cached copy when one exists, splits the messages into time segments, and cuts
 * each segment into pages of pageSize messages, at most limit pages per talk. The limit, pageSize
 * and callback fields must be set before done runs. A non-zero status or an empty result returns
 * without calling the callback.
 */
package com.android.gmacs.album.presenter;

import com.android.gmacs.album.model.SplitMessage;
import com.android.gmacs.album.model.WChatAlbumBean;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.search.SearchedTalk;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.ArrayList;
import java.util.List;

class AlbumPresenter$1 implements MessageManager.GetTalksWithTypeCb {

    int limit;
    int pageSize;
    FetchWChatAlbumCallback callback;

    @Override
    public void done(int status, String errMsg, List<SearchedTalk> searchedTalks) {
        if (status != 0 || searchedTalks == null || searchedTalks.isEmpty()) {
            return;
        }

        List<WChatAlbumBean> beans = new ArrayList<>();
        for (SearchedTalk searchedTalk : searchedTalks) {
            UserInfo userInfo = searchedTalk.getTalk().mTalkOtherUserInfo;
            if (userInfo instanceof Group) {
                UserInfo cachedUserInfo = UserInfoCacheLogic.getInstance().getGroup(userInfo.getId(), userInfo.getSource());
                if (cachedUserInfo != null) {
                    userInfo = cachedUserInfo;
                }
            }

            ArrayList<Message> messageList = searchedTalk.getMessageList();
            List<SplitMessage> splitMessageList = SplitMessage.split(messageList);
            int foundCount = 0;
            for (int i = 0; i < splitMessageList.size(); i++) {
                SplitMessage splitMessage = splitMessageList.get(i);
                // foundCount counts pages across all segments of one talk and restarts at 0 for
                // the next talk. For example, a segment 0..6 with pageSize 3 yields pages starting
                // at 0, 3 and 6.
                for (int j = splitMessage.startIndex; j <= splitMessage.endIndex && foundCount < limit; j += pageSize, foundCount++) {
                    String label = "";
                    // Only the first page of a segment carries the segment label; the rest get an
                    // empty string.
                    if (j == splitMessage.startIndex) {
                        label = splitMessage.label;
                    }
                    // Clamped to the segment end, so the page starting at 6 above covers 6..6.
                    int endIndex = j + pageSize - 1;
                    if (endIndex > splitMessage.endIndex) {
                        endIndex = splitMessage.endIndex;
                    }
                    WChatAlbumBean bean = new WChatAlbumBean(userInfo, messageList, j, endIndex, splitMessage.startTime, label);
                    if (foundCount == limit - 1) {
                        // On the page that hits the limit, restCount is the talk's messages beyond
                        // it; for example, a count of 20 and endIndex 8 gives 11.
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
}
