/*
 * Lines up audio frames from several sources (stages) into numbered FramePacks, each holding one
 * frame per stage. submitResult runs four steps in order: copy the result's segments, drop
 * vanished stages and register new ones, drain every stage's queue into consecutive packs, then
 * advance the ready mark. Consumers poll packs strictly in index order.
 */
package com.zenvelor.editor.export;

import android.util.Log;

import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.RenderResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExportAudioSequencer {
    /**
     * Packs keyed by index; a pack leaves the map when it is polled.
     */
    private final HashMap<Integer, FramePack> framePacks = new HashMap<>();

    /**
     * For each stage, the next pack index it will write to. It is set to writeIndex when the stage
     * is added and advanced by fillPacks.
     */
    private final HashMap<String, Integer> stageIndexes = new HashMap<>();
    private final ArrayList<String> activeStageIds = new ArrayList<>();

    private final LinkedHashMap<String, FrameSegment> stageSegments =
            new LinkedHashMap<>();
    /**
     * readIndex is the next pack to hand out, and writeIndex counts the packs created so far.
     * lastReadyIndex ends the run of ready packs from readIndex onward, with -1 meaning none.
     * trackCount is the number of active stages.
     */
    private int readIndex = 0;
    private int writeIndex = 0;
    private int lastReadyIndex = -1;
    private int trackCount = 0;

    public void submitResult(RenderResult result) {
        collectSegments(result);
        syncStages();
        fillPacks();
        markReadyPacks();
    }

    public boolean hasBufferedPacks() {
        // Same test as pollNextPack: the pack at readIndex is ready and comes before the newest
        // ready pack, which is always held back.
        FramePack framePack = framePacks.get(readIndex);
        return readIndex < lastReadyIndex && framePack != null && framePack.ready;
    }

    public FramePack pollNextPack() {
        int index = readIndex;
        FramePack framePack = null;
        // With packs 0 to 2 ready (lastReadyIndex 2), successive polls return packs 0 and 1, then
        // null. The caller receives the removed pack.
        if (index < lastReadyIndex) {
            framePack = framePacks.get(index);
            if (framePack != null && framePack.ready) {
                framePack = framePacks.remove(readIndex);
                readIndex++;
                Log.e("EXPORT!!", "Audio DEAL!! At:: " + readIndex);
                return framePack;
            }
        }
        return null;
    }

    public void flush() {
    }

    /**
     * Resets the indexes and track count as well as the collections, so a new export starts again
     * at pack 0. release() below empties only the collections.
     */
    public void clear() {
        readIndex = 0;
        writeIndex = 0;
        lastReadyIndex = -1;
        trackCount = 0;
        framePacks.clear();
        stageIndexes.clear();
        activeStageIds.clear();
        stageSegments.clear();
    }

    public void release() {
        framePacks.clear();
        stageIndexes.clear();
        activeStageIds.clear();
        stageSegments.clear();
    }

    private void collectSegments(RenderResult result) {
        //收集当前的音频帧
        stageSegments.clear();
        if (result.frameSegments != null && result.frameSegments.size() > 0) {
            for (Map.Entry<String, FrameSegment> entry : result.frameSegments.entrySet()) {
                stageSegments.put(entry.getKey(), entry.getValue());
                Log.e("EXPORT!!", "Audio Stage ID:: " + entry.getKey());
            }
        }
        if (result.musicSegments != null && result.musicSegments.size() > 0) {
            for (Map.Entry<String, FrameSegment> entry : result.musicSegments.entrySet()) {
                // The "music:" prefix keeps music ids from replacing frame-segment entries that
                // have the same key.
                stageSegments.put("music:" + entry.getKey(), entry.getValue());
                Log.e("EXPORT!!", "Music Stage ID:: " + entry.getKey());
            }
        }
    }

    private void syncStages() {
        //移除本次结果中已不存在的stage
        ArrayList<String> doRemoveStages = new ArrayList<>();
        for (String stageId : activeStageIds) {
            if (!stageSegments.containsKey(stageId)) {
                doRemoveStages.add(stageId);
            }
        }
        for (String stageId : doRemoveStages) {
            removeStage(stageId);
            Log.e("EXPORT!!", "stageId:: " + stageId + "  doRemove:: mCurrentTrackCount  " + trackCount);
        }
        doRemoveStages.clear();

        //收集新增的stage
        ArrayList<String> doAddStages = new ArrayList<>();
        for (Map.Entry<String, FrameSegment> entry : stageSegments.entrySet()) {
            if (!activeStageIds.contains(entry.getKey())) {
                doAddStages.add(entry.getKey());
            }
        }
        for (String stageId : doAddStages) {
            addStage(stageId, stageSegments.get(stageId).frameAbsoluteTimestamp);
            Log.e("EXPORT!!", "stageId:: " + stageId + "  doAdd:: mCurrentTrackCount  " + trackCount);
        }
        doAddStages.clear();
    }

    private void removeStage(String stageId) {
        // A removed stage no longer fills packs from its next index onward. So every existing pack
        // from there to writeIndex now expects the lowered trackCount. Example: with two stages,
        // removing B at index 5 makes packs 5 and later expect 1 frame.
        int index = stageIndexes.remove(stageId);
        activeStageIds.remove(stageId);
        trackCount--;
        for (int i = index; i <= writeIndex; i++) {
            FramePack tempPack = framePacks.get(i);
            if (tempPack != null) {
                tempPack.expectNum = trackCount;
            }
        }
    }

    private void addStage(String stageId, long frameAbsoluteTimestamp) {
        // A new stage begins writing at writeIndex, and only the pack at that index, if it exists,
        // gets the raised expectation.
        stageIndexes.put(stageId, writeIndex);
        Log.e("EXPORT!!", "stageId::  " + stageId + " to Index " + writeIndex + "  in doAdd");
        activeStageIds.add(stageId);
        trackCount++;
        for (int i = writeIndex; i <= writeIndex; i++) {
            FramePack tempPack = framePacks.get(i);
            if (tempPack != null) {
                tempPack.expectNum = trackCount;
            }
        }
    }

    /**
     * Each stage writes its queued frames to consecutive slots from its own index. The first stage
     * to reach a slot creates the pack and bumps writeIndex. Example: A with 3 frames and B with
     * 2, both at 0, give packs 0 and 1 with two frames and pack 2 with one.
     */
    private void fillPacks() {
        for (Map.Entry<String, FrameSegment> entry : stageSegments.entrySet()) {
            String stageId = entry.getKey();
            BaseFrame frame = entry.getValue().audioQueue.poll();
            // Non-null because syncStages has already registered every key in stageSegments.
            int initialInIndex = stageIndexes.get(stageId);
            int newInIndex = initialInIndex;
            while (frame != null) {
                FramePack framePack = framePacks.get(newInIndex);
                if (framePack == null) {
                    framePack = new FramePack(trackCount, entry.getValue().frameAbsoluteTimestamp);
                    framePack.addFrame(stageId, frame);
                    framePacks.put(newInIndex, framePack);
                    writeIndex++;
                    Log.e("EXPORT!!", "mCurFrameIndex::  " + writeIndex + " AT: " + entry.getValue().frameAbsoluteTimestamp);
                } else {
                    framePack.addFrame(stageId, frame);
                }
                Log.w("EXPORT!!", "stageId "+stageId+" newInIndex::  " + newInIndex + " AT: "
                        + entry.getValue().frameAbsoluteTimestamp +" mExpectNum: "+ framePacks.get(newInIndex).expectNum);

                frame = entry.getValue().audioQueue.poll();
                newInIndex++;
            }
            stageIndexes.put(stageId, newInIndex);
            Log.e("EXPORT!!","stageId::  "+stageId+" to Index "+newInIndex);
        }
    }

    /**
     * Scans forward from the last ready pack and stops at the first pack that is missing or short.
     * In the fillPacks example, packs 0 and 1 become ready and pack 2 (1 of 2 frames) halts the
     * scan, so lastReadyIndex is 1.
     */
    private void markReadyPacks() {
        boolean needCheck = true;
        while (needCheck) {
            int newReadyIndex = lastReadyIndex + 1;
            FramePack framePack = framePacks.get(newReadyIndex);
            Log.e("EXPORT!!","goalIndex::  "+newReadyIndex);
            Log.e("EXPORT!!","null != framePack???::  "+(null != framePack)+"   "+framePacks.size());
            if(null != framePack){
                Log.e("EXPORT!!","framePack.mExpectNum::  "+framePack.expectNum);
                Log.e("EXPORT!!","framePack.table.size::  "+framePack.frames.size());
            }
            if(framePack != null && framePack.expectNum == framePack.frames.size()){
                framePack.ready = true;
                lastReadyIndex = newReadyIndex;
                needCheck = true;
            }else{
                needCheck = false;
            }
        }
    }
}
