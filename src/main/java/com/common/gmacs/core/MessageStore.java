/*
 * Keeps one client's in-memory message bookkeeping under a single lock: every non-static method is
 * synchronized, so the four maps change together. Messages from the server go through adopt, which
 * binds each positive msgId to a stable local id and raises the talk's highest known msgId.
 * Locally created messages go through addPending, which borrows that highest msgId for ordering
 * and keeps the message in the talk's pending list until confirm or remove takes it out. Talks are
 * keyed as otherId@otherSource, and clearTalk or clear drop that state.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一个客户端在内存中的消息缓存：给每条消息分配本地 id（同一 msgId 总是同一个本地 id），
 * 保存还没有到服务端的消息（发送中、发送失败、临时消息），并记下每个会话已知的最大 msgId。
 */
final class MessageStore {

    /**
     * Shared counter for local ids; incrementAndGet makes the first id 1, so 0 never names a
     * message.
     */
    private final AtomicLong localIdSeq = new AtomicLong();
    /**
     * Only positive msgIds are recorded here, so a msgId seen again gets back the local id it was
     * first given.
     */
    private final Map<Long, Long> localIdByMsgId = new HashMap<>();
    /**
     * Holds both adopted and pending messages; adopting the same msgId again replaces the stored
     * object under the same local id.
     */
    private final Map<Long, Message> byLocalId = new HashMap<>();
    /**
     * Per-talk lists in insertion order; lookups and removals rely on List.contains and
     * List.remove, that is, on Message equality.
     */
    private final Map<String, List<Message>> pendingByTalk = new HashMap<>();
    /**
     * Highest positive msgId seen per talk, only raised through noteMsgId and read by addPending.
     */
    private final Map<String, Long> lastMsgIdByTalk = new HashMap<>();

    static String talkKey(String otherId, int otherSource) {
        // Example: user "abc" with source 2 gives "abc@2".
        return otherId + "@" + otherSource;
    }

    static String talkKey(Message message) {
        Message.MessageUserInfo other = message.getTalkOtherUserInfo();
        // A message without other-user info gets a key no otherId@source value can equal, so all
        // such messages share one bucket.
        return other == null ? "" : talkKey(other.mUserId, other.mUserSource);
    }

    /**
     * 收下服务端来的消息：已见过的 msgId 沿用原本地 id，否则分配新的。返回同一对象。
     */
    synchronized Message adopt(Message message) {
        // A msgId of 0 or below is never looked up, so such messages always get a fresh local id.
        Long localId = message.mMsgId > 0 ? localIdByMsgId.get(message.mMsgId) : null;
        if (localId == null) {
            // Example: msgId 500 first seen gets local id 7, and a later adopt of msgId 500 reuses
            // 7.
            localId = localIdSeq.incrementAndGet();
            if (message.mMsgId > 0) {
                localIdByMsgId.put(message.mMsgId, localId);
            }
        }
        message.mLocalId = localId;
        byLocalId.put(localId, message);
        // noteMsgId ignores non-positive msgIds, so this can only raise the talk's highest msgId.
        noteMsgId(talkKey(message), message.mMsgId);
        return message;
    }

    /**
     * The lock is held for the whole batch, so no other store call runs between items; each nested
     * adopt re-enters the same monitor.
     */
    synchronized List<Message> adoptAll(List<Message> messages) {
        List<Message> result = new ArrayList<>(messages.size());
        for (Message message : messages) {
            result.add(adopt(message));
        }
        return result;
    }

    /**
     * 会话列表里的最后一条消息也要有本地 id。
     */
    synchronized void adoptTalk(Talk talk) {
        // Talks without a last message are skipped rather than passing null to adopt.
        if (talk != null && talk.getLastMessage() != null) {
            adopt(talk.getLastMessage());
        }
    }

    /**
     * 本地新建的消息（发送、插入）：分配本地 id，排序用的 msgId 取会话已知的最大 msgId，
     * mLinkMsgId 指向它（会话没有消息时为 -3）。
     */
    synchronized void addPending(Message message) {
        String key = talkKey(message);
        Long last = lastMsgIdByTalk.get(key);
        // Example: if the talk has seen msgId 120, the new message gets mMsgId 120 and mLinkMsgId
        // 120, and its larger local id sorts it ahead of message 120 in sortNewestFirst; with
        // nothing known it sorts at 0.
        message.mMsgId = last == null ? 0 : last;
        message.mLinkMsgId = last == null ? Message.LINK_FIRST_MESSAGE : last;
        // A fresh local id is always taken, since no server msgId is bound yet.
        message.mLocalId = localIdSeq.incrementAndGet();
        byLocalId.put(message.mLocalId, message);
        List<Message> pending = pendingByTalk.get(key);
        if (pending == null) {
            pending = new ArrayList<>();
            pendingByTalk.put(key, pending);
        }
        pending.add(message);
    }

    /**
     * 消息已由服务端保存：记下它的 msgId，移出待发列表。
     */
    synchronized void confirm(Message message) {
        // The key is recomputed from the message, so its other-user info must match what it was at
        // addPending or the pending list is not found.
        List<Message> pending = pendingByTalk.get(talkKey(message));
        if (pending != null) {
            pending.remove(message);
        }
        // A positive server msgId is bound to the existing local id, so a later adopt of that
        // msgId reuses this id instead of creating a second entry.
        if (message.mMsgId > 0) {
            localIdByMsgId.put(message.mMsgId, message.mLocalId);
        }
        noteMsgId(talkKey(message), message.mMsgId);
    }

    /**
     * 这个 msgId 的消息已经收下过。
     */
    synchronized boolean isKnown(long msgId) {
        // Non-positive msgIds always count as unknown.
        return msgId > 0 && localIdByMsgId.containsKey(msgId);
    }

    synchronized boolean isPending(Message message) {
        List<Message> pending = pendingByTalk.get(talkKey(message));
        return pending != null && pending.contains(message);
    }

    /**
     * Returns null for unknown or removed local ids.
     */
    synchronized Message get(long localId) {
        return byLocalId.get(localId);
    }

    synchronized void remove(Message message) {
        // The msgId-to-local-id binding is kept, so adopting the same msgId again gives back the
        // old local id.
        byLocalId.remove(message.mLocalId);
        List<Message> pending = pendingByTalk.get(talkKey(message));
        if (pending != null) {
            pending.remove(message);
        }
    }

    /**
     * 会话里排序 msgId 在 [fromMsgId, toMsgId] 之间的待发消息；bound 为 Long.MIN_VALUE/MAX_VALUE 时不限。
     */
    synchronized List<Message> pendingBetween(String key, long fromMsgId, long toMsgId) {
        // Example: with pending mMsgIds 100, 100 and 130, bounds 100 and 120 return the two at
        // 100. An unknown key yields an empty list, not null.
        List<Message> result = new ArrayList<>();
        List<Message> pending = pendingByTalk.get(key);
        if (pending != null) {
            for (Message message : pending) {
                if (message.mMsgId >= fromMsgId && message.mMsgId <= toMsgId) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    /**
     * Drops the talk's pending messages and its highest msgId; adopted messages of the talk stay
     * in byLocalId and localIdByMsgId.
     */
    synchronized void clearTalk(String key) {
        List<Message> pending = pendingByTalk.remove(key);
        if (pending != null) {
            for (Message message : pending) {
                byLocalId.remove(message.mLocalId);
            }
        }
        lastMsgIdByTalk.remove(key);
    }

    /**
     * localIdSeq is not reset, so local ids issued after a clear do not repeat earlier ones.
     */
    synchronized void clear() {
        localIdByMsgId.clear();
        byLocalId.clear();
        pendingByTalk.clear();
        lastMsgIdByTalk.clear();
    }

    /**
     * Only raises the value: with last 120, msgId 90 leaves 120, msgId 150 stores 150, and msgId 0
     * changes nothing.
     */
    private void noteMsgId(String key, long msgId) {
        Long last = lastMsgIdByTalk.get(key);
        if (msgId > 0 && (last == null || msgId > last)) {
            lastMsgIdByTalk.put(key, msgId);
        }
    }

    /**
     * 新的在前：按 msgId 降序，同 msgId 按本地 id 降序。
     */
    static void sortNewestFirst(List<Message> messages) {
        // Sorts the given list in place and takes no lock, since it touches none of the store's
        // maps.
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {
                if (o1.mMsgId != o2.mMsgId) {
                    // Compares with > rather than subtracting, so large msgIds cannot overflow the
                    // int result.
                    return o1.mMsgId > o2.mMsgId ? -1 : 1;
                }
                // Ties, such as a pending message sharing its talk's last msgId, put the higher
                // local id, the one created later, first.
                return Long.compare(o2.mLocalId, o1.mLocalId);
            }
        });
    }
}
