/*
 * Keeps the talk list screen in step with a shared TalkVM. init binds to the TalkVM chosen by
 * client and talk types and watches the owner's lifecycle. Each list delivered to
 * onTalkListChanged rebuilds the displayed list and the guest list, then calls the subclass hook,
 * and calls the guest listeners only when the guest list changed. setStartAnonymousTalksPage
 * recomputes from talkVM.getTalkList, and onDestroy unbinds and drops the listeners.
 */
package com.dortefen.wchat.logic.talk.vv;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.talk.TalkType;
import com.dortefen.wchat.logic.talk.vm.IAnonymousTalk;
import com.dortefen.wchat.logic.talk.vm.ITalk;
import com.dortefen.wchat.logic.talk.vm.TalkInterface;
import com.dortefen.wchat.logic.talk.vm.TalkVM;
import com.dortefen.wchat.logic.talk.vm.TalkWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 会话列表界面的数据：从 TalkVM 取列表，按是否拆分游客会话决定显示哪些项。
 * 拆分时，主列表中所有游客会话合成一项（第一个游客会话代表），进入游客页后只显示游客会话。
 * 绑定到界面的生命周期，销毁时解绑。显示的列表变化时调用 onDisplayedTalksChanged。
 */
public class TalkVV implements TalkInterface.ITalkStatusCallBack, LifecycleObserver {

    protected final WChatClient client;
    protected TalkVM talkVM;
    /**
     * Replaced as a whole and never changed in place, so getItem and getCount each read one
     * consistent snapshot through the volatile reference.
     */
    private volatile List<ITalk> displayed = Collections.emptyList();
    /**
     * Guest talks from the latest list, collected even when splitting is off; returned by
     * getAnonymousTalks.
     */
    private volatile List<ITalk> anonymousTalks = Collections.emptyList();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop runs.
     */
    private final List<IAnonymousTalk> anonymousListeners = new CopyOnWriteArrayList<>();
    private boolean splitTalk;
    private volatile boolean anonymousPage;
    private Lifecycle lifecycle;

    public TalkVV(WChatClient client) {
        this.client = client;
    }

    /**
     * 开始显示 talkTypes 类型的会话；enableSplitTalk 为 true 时拆分游客会话。
     */
    public void init(LifecycleOwner lifecycleOwner, int[] talkTypes, boolean enableSplitTalk) {
        // Returns early for a null client or owner, or an owner that is already destroyed; any
        // earlier binding then stays in place.
        if (client == null || lifecycleOwner == null || lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        this.splitTalk = enableSplitTalk;
        // A repeat call first unbinds the old TalkVM and observer, so the old binding does not
        // stay active next to the new one.
        if (talkVM != null) {
            talkVM.unbind(this);
        }
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
        talkVM = TalkVM.getTalkVM(client, talkTypes);
        lifecycle = lifecycleOwner.getLifecycle();
        lifecycle.addObserver(this);
        talkVM.bind(this);
    }

    @Override
    public void onTalkListChanged(List<ITalk> iTalkList) {
        List<ITalk> shown = new ArrayList<>();
        List<ITalk> anonymous = new ArrayList<>();
        boolean anonymousEntryAdded = false;
        for (ITalk talk : iTalkList) {
            // Only a TalkWrapper whose Talk is accepted by TalkType.isAnonymousTalk counts as a
            // guest talk; other ITalk entries never do.
            boolean isAnonymous = talk instanceof TalkWrapper && TalkType.isAnonymousTalk(((TalkWrapper) talk).getTalk());
            if (isAnonymous) {
                anonymous.add(talk);
            }
            // Three modes. Without splitting, every entry shows. On the guest page, only guest
            // talks show. On the main page, non-guest talks show plus the first guest talk as the
            // single entry for all of them. Example: [A, g1, B, g2] with splitting on gives [A,
            // g1, B] on the main page and [g1, g2] on the guest page.
            if (!splitTalk) {
                shown.add(talk);
            } else if (anonymousPage) {
                if (isAnonymous) {
                    shown.add(talk);
                }
            } else if (!isAnonymous) {
                shown.add(talk);
            } else if (!anonymousEntryAdded) {
                shown.add(talk);
                anonymousEntryAdded = true;
            }
        }
        // The new list is published before the subclass hook runs, so the refresh sees it.
        displayed = shown;
        // List equals compares the elements in order, so listeners are told only about a real
        // change in the guest talks or their order. Two empty lists are equal, so no call is made
        // while there are no guest talks.
        boolean anonymousChanged = !anonymous.equals(anonymousTalks);
        anonymousTalks = anonymous;
        // The subclass hook runs on every call, even when nothing changed.
        onDisplayedTalksChanged();
        if (anonymousChanged) {
            for (IAnonymousTalk listener : anonymousListeners) {
                listener.onAnonymousTalkChange(anonymous);
            }
        }
    }

    /**
     * 显示的列表变了，子类刷新视图。
     */
    protected void onDisplayedTalksChanged() {
    }

    public ITalk getItem(int position) {
        List<ITalk> list = displayed;
        // Reads the volatile once, so the bounds check and get use the same list; a position out
        // of range gives null.
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    public int getCount() {
        return displayed.size();
    }

    public boolean enableSplitTalk() {
        return splitTalk;
    }

    public boolean isStartAnonymousTalksPage() {
        return anonymousPage;
    }

    /**
     * 进入或离开游客会话页，显示的列表随之重算。
     */
    public void setStartAnonymousTalksPage(boolean start) {
        // The same value returns early and skips the recompute.
        if (anonymousPage == start) {
            return;
        }
        anonymousPage = start;
        // With no bound TalkVM the flag still changes, but the list is only recomputed when the
        // next list arrives.
        if (talkVM != null) {
            onTalkListChanged(talkVM.getTalkList());
        }
    }

    public List<ITalk> getAnonymousTalks() {
        return anonymousTalks;
    }

    public void addAnonymousTalksChange(IAnonymousTalk listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !anonymousListeners.contains(listener)) {
            anonymousListeners.add(listener);
        }
    }

    public void removeAnonymousTalksChange(IAnonymousTalk listener) {
        anonymousListeners.remove(listener);
    }

    /**
     * 显示位置 from 之后（循环回到开头）第一个有未读的项，没有时为 -1。
     */
    public int findNextUnreadPosition(int from) {
        List<ITalk> list = displayed;
        // Checks each position once, starting just after from and wrapping round, so from itself
        // is checked last. With 5 items and from 3 the order is 4, 0, 1, 2, 3. An empty list skips
        // the loop, so there is no modulo by zero. Because getUnreadCount is the display count,
        // muted talks are skipped.
        int size = list.size();
        for (int i = 1; i <= size; i++) {
            int index = (from + i) % size;
            if (list.get(index).getUnreadCount() > 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * 滚到下一个有未读的会话，由子类根据视图实现。
     */
    public void scrollToNextUnreadTalk() {
    }

    /**
     * With no bound TalkVM the request is dropped and callBack is never called.
     */
    public void removeTalksFromTalkList(Set<ITalk> talks, TalkVM.RemoteTalksCallBack callBack) {
        if (talkVM != null) {
            talkVM.removeTalksFromTalkList(talks, callBack);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        if (talkVM != null) {
            talkVM.unbind(this);
        }
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
            lifecycle = null;
        }
        anonymousListeners.clear();
    }
}
