/*
 * Wraps one EditorPlayer, which handles preview playback, timeline editing and the undo records,
 * and one EditorExporter, which handles export and compression. Most public methods forward to the
 * player only when it exists, and otherwise return false, -1 or null. Speed, rotation, display
 * mode and the clamped volumes are cached here so that the export overloads can copy them into an
 * ExportConfig. Player and exporter callbacks are wrapped into Message objects and sent to a
 * ListenerHandler on the main looper, which calls IEditorListener. Once release() has cleared the
 * handler and the listener, any later callbacks are dropped.
 */
package com.zenvelor.editor;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.other.MemorySafetyHandler;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.struct.ErrorStruct;
import com.zenvelor.core.util.LogUtils;
import com.zenvelor.editor.export.EditorExporter;
import com.zenvelor.editor.export.EditorPlayer;

import org.json.JSONObject;

/**
 * <p>
 * 视频编辑入口，负责预览播放、编辑操作以及导出/压缩工作。<br>
 * 播放器与导出器的回调统一转发到主线程，再通知给外部的 {@link IEditorListener}。
 * @see ExportConfig
 */
public class Editor {

    /**
     * Bound to the main looper. It is set to null in release(), and the post helpers copy it into
     * a local first so the null check and the send see the same reference.
     */
    private ListenerHandler handler;
    /**
     * Read by ListenerHandler on every dispatch. It is nulled in release(), so messages still
     * queued at that point are skipped by the host.listener null check.
     */
    private IEditorListener listener;
    /**
     * Stays null when the constructor gets a null preview or null parameters, and becomes null
     * again after release(). Every forwarding method checks it before use.
     */
    private EditorPlayer player;
    /**
     * Created whether or not a player exists, so compress and export with explicit JSON can run
     * even without a preview.
     */
    private EditorExporter exporter;
    private EditorParameters parameters;

    /**
     * The volume fields hold values already clamped to 0..1; the defaults 0.5, 0.5, 1, 0 and 2 are
     * what export(ExportConfig) writes when no setter has been called.
     */
    private float videoVolume = 0.5f;
    private float musicVolume = 0.5f;
    private float playSpeed = 1;
    private int  playDegree = 0;
    private int displayMode = 2;

    /**
     * Fallback timeline for export(String) and export(ExportConfig). It is replaced only by a
     * successful loadJson or by a non-null player.getFinalResult().
     */
    private JSONObject currentJson;

    /**
     * 构造函数
     *
     * @param context          Android context
     * @param preview          用于播放预览的{@link CustomGLSurfaceView}
     * @param editorParameters 外部传入视频相关的配置参数
     * @param listener         {@link IEditorListener}
     * @see EditorParameters
     */
    public Editor(Context context, CustomGLSurfaceView preview,
                  EditorParameters editorParameters, IEditorListener listener) {
        AndroidGlobalResource.registerApplication(context);
        this.listener = listener;
        // Using the main looper means IEditorListener callbacks run on the UI thread, whatever
        // thread the player or exporter reports from.
        this.handler = new ListenerHandler(this, Looper.getMainLooper());
        // Without both a preview and parameters no player is built, so every player-backed method
        // returns its fallback value and only exporter operations do real work.
        if(preview != null && editorParameters != null){
            this.parameters = editorParameters;
            player = new EditorPlayer(preview,editorParameters,new PlayerListener());
        }
        exporter = new EditorExporter();
        exporter.setListener(new ExporterListener());
    }

    /**
     * 更新参数，当{@link EditorParameters}发生变化时使用，传入null时不做处理
     *
     * @param parameters 参数
     * @see EditorParameters
     */
    public void updateEditorParams(EditorParameters parameters) {
        // A null argument keeps both the stored parameters and the player's current parameters
        // unchanged.
        if(parameters == null){
            return;
        }
        this.parameters = parameters;
        if (player != null) {
            player.setParameters(parameters);
        }
    }

    /**
     * 获取 {@link EditorPlayer}的状态，参看 {@link EditorPlayer#getState()}
     *
     * @return 当前播放器状态，播放器不存在时返回-1
     * @see EditorPlayer
     */
    public int getPlayerState() {
        // -1 cannot be confused with any TIMELINE_STATE_ constant below, because all of those are
        // positive.
        if (player != null) {
            return player.getState();
        }
        return -1;
    }


    /**
     * Returns -1 when there is no player, the same fallback used by getLength().
     */
    public long getStartAt(){
        if (player != null) {
            return player.getStartAt();
        }
        return -1;
    }

    public long getLength(){
        if (player != null) {
            return player.getLength();
        }
        return -1;
    }


    /**
     * Limits a gain to the range 0..1 for export; for example -0.2 becomes 0, 1.5 becomes 1 and
     * 0.7 stays 0.7. NaN fails both comparisons and is returned unchanged.
     */
    private float clampVolume(float volume){
        if(volume<0){
            volume = 0f;
        }else if(volume > 1){
            volume = 1f;
        }
        return volume;
    }

    /**
     * 解析时间轴数据，解析成功后会记录该数据用于导出
     *
     * @param inputJson 时间轴数据
     * @param jsonId 时间轴数据的标识
     * @return 当前时间轴数据是否解析成功
     */
    public boolean loadJson(JSONObject inputJson, String jsonId) {
        // currentJson is updated only on a successful parse, so a failed load leaves the
        // previously loaded timeline as the export fallback.
        boolean result = false;
        if (player != null) {
            result = player.parseJson(inputJson,jsonId);
        }
        if(result){
            currentJson = inputJson;
        }
        return result;
    }

    /**
     * 启动配乐添加
     * @param inputJson 配乐信息配置JSON
     * @return 配乐添加是否开始
     */
    public boolean startDynamicMusicAdd(JSONObject inputJson){
        boolean result = false;
        if(player != null){
            result = player.startDynamicMusicAdd(inputJson);
        }
        return result;
    }

    /**
     * 删除配乐
     * @return 删除配乐是否成功
     */
    public boolean startDynamicMusicDel(){
        boolean result = false;
        if(player != null){
            result = player.startDynamicMusicDel();
        }
        return result;
    }

    /**
     * Reports true whenever a player exists, because setTimelineRange returns nothing. True
     * therefore only means the range was handed on; startAt and endWhen are not checked here.
     */
    public boolean doDynamicClipVideo(long startAt,long endWhen){
        boolean result = false;
        if(player != null){
            player.setTimelineRange(startAt,endWhen);
            result = true;
        }
        return result;
    }

    /**
     * 插入指定视频到视频列表指定位置
     * @param inputJson 视频的配置JSON
     * @param index 插入位置
     * @return 插入是否成功
     */
    public boolean insertVideoStage(JSONObject inputJson, int index){
        boolean result = false;
        if(player != null){
            result = player.insertVideoStage(inputJson,index);
        }
        return result;
    }

    /**
     * 删除指定位置视频
     * @param index 删除位置
     * @return 删除是否成功
     */
    public boolean removeVideoStage(int index){
        boolean result = false;
        if(player != null){
            result = player.removeVideoStage(index);
        }
        return result;
    }

    /**
     * 指定两个位置视频切换
     * @param srcIndex 视频所在位置
     * @param dstIndex 待切换位置
     * @return 是否切换成功
     */
    public boolean switchVideoStage(int srcIndex,int dstIndex){
        boolean result = false;
        if(player != null){
            result = player.switchVideoStage(srcIndex,dstIndex);
        }
        return result;
    }

    /**
     * 定位到某一位置视频
     * @param index 定位的视频位置
     * @return 是否定位成功
     */
    public boolean showCertainStage(int index){
        boolean result = false;
        if(player != null){
            result = player.showCertainStage(index);
        }
        return result;
    }

    /**
     * 启动动态画面特效添加
     * @param inputJson 配置信息
     * @param cover true 覆盖，false 新增
     * @return 播放器返回的结果，播放器不存在时返回-1
     */
    public long startDynamicActionAdd(JSONObject inputJson, boolean cover) {
        // -1L is the fallback when there is no player; any other value comes straight from
        // player.startDynamicActionAdd.
        long result = -1L;
        if (player != null) {
            result = player.startDynamicActionAdd(inputJson, cover);
        }
        return result;
    }

    /**
     * 完成画面特效添加/编辑
     * @return 是否成功
     */
    public boolean finishDynamicActionAdd() {
        boolean result = false;
        if(player != null){
            result = player.finishDynamicActionAdd();
        }
        return result;
    }

    /**
     * 在指定起止时间内插入画面特效
     * @param inputJson 配置信息
     * @param insertStartAt 起始时间
     * @param insertEndWhen 结束时间
     * @param cover true 覆盖，false 新增
     * @return 画面特效插入是否成功
     */
    public boolean insertAction(JSONObject inputJson,long insertStartAt,long insertEndWhen,boolean cover){
        boolean result = false;
        if(player != null){
            result = player.insertAction(inputJson,insertStartAt,insertEndWhen,cover);
        }
        return result;
    }

    /**
     * 删除指定时间段内的画面特效
     * @param start 起始时间
     * @param end 结束时间
     * @return 删除是否成功
     */
    public boolean deleteActionsIn(long start,long end){
        boolean result = false;
        if(player != null){
            result = player.deleteActionsIn(start,end);
        }
        return result;
    }

    /**
     * 切换全局滤镜
     * @param inputJson 全局滤镜信息JSON
     * @param needDefaultRecord 是否需要默认记录
     * @return 滤镜全局切换是否成功
     */
    public boolean changeGlobalFilter(JSONObject inputJson, boolean needDefaultRecord) {
        boolean result = false;
        if (player != null) {
            result = player.changeGlobalFilter(inputJson,needDefaultRecord);
        }
        return result;
    }

    /**
     * 切换全局水印
     * @param inputJson 全局水印JSON
     * @param needDefaultRecord 是否需要默认记录
     * @return 全局水印切换是否成功
     */
    public boolean changeGlobalWatermark(JSONObject inputJson, boolean needDefaultRecord){
        boolean result = false;
        if (player != null) {
            result = player.changeGlobalWatermark(inputJson, needDefaultRecord);
        }
        return result;
    }

    /**
     * 更新文字贴纸
     * @param inputJson 文字参数JSON
     * @param needDefaultRecord 是否需要默认记录
     * @return 是否更新成功
     */
    public boolean updateTextTexture(JSONObject inputJson, boolean needDefaultRecord){
        boolean result = false;
        if (player != null) {
            result = player.updateTextTexture(inputJson, needDefaultRecord);
        }
        return result;
    }

    /**
     * 更新gif贴纸
     * @param inputJson gif参数JSON
     * @param needDefaultRecord 是否需要默认记录
     * @return 是否更新成功
     */
    public boolean updateGifTexture(JSONObject inputJson, boolean needDefaultRecord){
        boolean result = false;
        if (player != null) {
            result = player.updateGifTexture(inputJson, needDefaultRecord);
        }
        return result;
    }

    /**
     * 功能参数动态配置接口
     *
     * @param feature 功能key
     * @param value   功能参数
     * @return 功能参数是否更新成功
     */
    public boolean updateFeatureParams(String feature,String value){
        boolean result = false;
        if (player != null) {
            result = player.updateFeatureParams(feature, value);
        }
        return result;
    }

    /**
     * 保存记录，用于编辑时的撤销操作，参看 {@link #restoreRevertAction(int)}
     * @param useDefaultStack 是否使用默认记录栈
     */
    public void generateRecord(boolean useDefaultStack){
        // Pairs with the revert and restore methods below, which act on the records this call
        // saves in the player.
        if(player != null){
            player.generateRecord(useDefaultStack);
        }
    }

    /**
     * 记录恢复
     * @param count 撤销次数
     * @return   是否成功
     */
    public boolean restoreRevertAction(int count){
        boolean result = false;
        if(player != null){
            result = player.restoreRevertAction(count);
        }
        return result;
    }

    /**
     * 从指定记录开始撤销
     * @param count 撤销次数
     * @param useDefaultStack 是否使用默认记录栈
     * @return 是否撤销成功
     */
    public boolean revertEditActionFrom(int count,boolean useDefaultStack){
        boolean result = false;
        if(player != null){
            result = player.revertEditActionFrom(count,useDefaultStack);
        }
        return result;
    }


    /**
     * 撤销上一步操作
     * @return 是否成功
     */
    public boolean revertLastEditAction(){
        boolean result = false;
        if(player != null){
            result = player.revertLastEditAction();
        }
        return result;
    }

    /**
     * 按次数撤销编辑操作
     * @param count 撤销次数
     * @return 是否成功
     */
    public boolean revertEditActionWithCount(int count){
        boolean result = false;
        if(player != null){
            result = player.revertEditActionWithCount(count);
        }
        return result;
    }

    /**
     * 处理指定数量的编辑记录
     *
     * @param count           记录数
     * @param useDefaultStack 是否使用默认记录栈
     * @return 是否成功
     */
    public boolean abuseRecord(int count,boolean useDefaultStack){
        boolean result = false;
        if(player != null){
            result = player.abuseRecord(count,useDefaultStack);
        }
        return result;
    }

    /**
     * 清除标记的记录
     * @param operate 清除时的操作类型
     */
    public void clearMarkRecords(int operate){
        if(player != null){
            player.clearMarkRecords(operate);
        }
    }

    /**
     * 获取当前视频的时间轴数据
     * @return 时间轴数据 {@link JSONObject}，播放器不存在时返回null
     */
    public JSONObject getCurrentVideoEditJson(){
        // The same call that the export overloads use to refresh currentJson.
        if(player != null){
            return player.getFinalResult();
        }
        return null;
    }

    /**
     * 开始播放
     */
    public void play() {
        if (player != null) {
            player.play();
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 终止播放
     */
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * 重新初始化播放器
     */
    public void reprepare(){
        if(player != null){
            player.reprepare();
        }
    }

    /**
     * 播放前初始化Seek状态
     */
    public void initSeek(){
        if(player != null){
            player.initSeek();
        }
    }

    /**
     * 挂起seek
     *
     * @param inDark 由播放器处理的挂起方式
     */
    public void suspendSeek(boolean inDark){
        if(player != null){
            player.suspendSeek(inDark);
        }
    }

    /**
     * <p>指定seek时间点</p>
     *
     * @param timestamp seek时间戳
     * @param autoPlay  seek完成后是否自动播放
     */
    public void seekTo(long timestamp,boolean autoPlay){
       if(player != null){
           player.seekTo(timestamp,autoPlay);
       }
    }

    /**
     * 是否显示文字贴纸图层
     * @param needEntopTextsLayer true 显示，false 不显示
     */
    public void setNeedEntopTextsLayer(boolean needEntopTextsLayer){
        if(player != null){
            player.setNeedEntopTextsLayer(needEntopTextsLayer);
        }
    }

    /**
     * 变速，导出时同样使用该速度
     * @param speed 播放速度
     */
    public void setPlaySpeed(float speed){
        // The speed is stored even when there is no player, so a later export(ExportConfig) still
        // picks it up.
        playSpeed = speed;
        if(player != null){
            player.setSpeed(playSpeed);
        }
    }


    /**
     * 视频旋转，导出时同样使用该角度
     * @param degree 角度
     */
    public void setPlayDegree(int degree){
        // Cached for export in the same way as the speed, including when no player exists.
        this.playDegree = degree;
        if(player != null){
            player.setDegree(degree);
        }
    }

    /**
     * 切换视频显示模式，导出时同样使用该模式
     *
     * @param mode 显示模式
     */
    public void setPlayDisplayMode(int mode){
        this.displayMode = mode;
        if(player != null){
            player.setDisplayMode(mode);
        }
    }

    /**
     * 调整视频原声音量，导出时使用限制在0~1之间的值
     * @param gain 音量大小
     */
    public void setVideoVolume(float gain){
        // The player receives the raw gain while the cache keeps the clamped one; for example, a
        // gain of 1.5 is passed to the player as 1.5, but export writes 1.0.
        videoVolume = clampVolume(gain);
        if(player != null){
            player.setVideoVolume(gain);
        }
    }

    /**
     * 调整视频背景配乐音量，导出时使用限制在0~1之间的值
     * @param gain 音量大小
     */
    public void setMusicVolume(float gain){
        // Same split as setVideoVolume: raw gain to the player, clamped gain into musicVolume for
        // export.
        musicVolume = clampVolume(gain);
        if(player != null){
            player.setMusicVolume(gain);
        }
    }

    /**
     * 直接对导出的文字进行配置，通过外部传输json的方式，底层解析文字参数进行配置
     * @param textConfigJson 文字配置json
     * @return 文字配置是否成功
     */
    public boolean updateExportTextDirectly(JSONObject textConfigJson){
        boolean result = false;
        if(exporter != null){
            // Goes straight to the exporter, so it works without a player.
            result = exporter.setTextJson(textConfigJson);
        }
        return result;
    }


    /**
     * 使用当前时间轴数据导出视频到指定路径，使用默认的导出配置
     * @param exportPath 导出路径
     * @return 是否开始导出
     */
    public boolean export(String exportPath){
        // Prefers the player's latest timeline; a null result keeps the stored currentJson. This
        // overload builds a fresh ExportConfig holding only the save path, so the cached volume,
        // speed, degree and mode are not written into it.
        if(player != null){
            JSONObject currentJson = player.getFinalResult();
            this.currentJson = currentJson == null ? this.currentJson : currentJson;
        }
        // A null input path together with a timeline JSON is the timeline-export form of
        // startExport; compress uses the opposite form, a path with a null JSON.
        return exporter.startExport(null,currentJson, new ExportConfig.Builder()
                .setVideoSavePath(exportPath)
                .build());
    }

    /**
     * 使用当前时间轴数据导出视频，配置中会写入当前的音量、速度、角度与显示模式
     * @param exportConfig {@link ExportConfig}
     * @return 是否开始导出
     */
    public boolean export(ExportConfig exportConfig) {
        // A null config skips these writes and is passed to the exporter as null.
        if(exportConfig != null){
            exportConfig.setVideoVolume(videoVolume);
            exportConfig.setMusicVolume(musicVolume);
            exportConfig.setVideoSpeed(playSpeed);
            exportConfig.setVideoDegree(playDegree);
            exportConfig.setDisplayMode(displayMode);
        }
        if(player != null){
            JSONObject currentJson = player.getFinalResult();
            this.currentJson = currentJson == null ? this.currentJson : currentJson;
        }
        return exporter.startExport(null,currentJson, exportConfig);
    }

    /**
     * 使用传入的时间轴数据导出视频，配置中会写入当前的音量、速度、角度与显示模式
     * @param inputJson 视频时间轴数据
     * @param exportConfig {@link ExportConfig}
     * @return 是否开始导出
     */
    public boolean export(JSONObject inputJson,ExportConfig exportConfig) {
        if(exportConfig != null){
            exportConfig.setVideoVolume(videoVolume);
            exportConfig.setMusicVolume(musicVolume);
            exportConfig.setVideoSpeed(playSpeed);
            exportConfig.setVideoDegree(playDegree);
            exportConfig.setDisplayMode(displayMode);
        }
        // currentJson is refreshed here, but the export below uses inputJson, so the refresh only
        // affects later calls that fall back to currentJson.
        if(player != null){
            JSONObject currentJson = player.getFinalResult();
            this.currentJson = currentJson == null ? this.currentJson : currentJson;
        }
        return exporter.startExport(null,inputJson, exportConfig);
    }

    /**
     * 压缩已有视频文件
     * @param inputVideoPath 输入视频路径
     * @param exportConfig {@link ExportConfig}
     * @return 是否开始压缩
     */
    public boolean compress(String inputVideoPath,ExportConfig exportConfig) {
        // Does not copy the cached volume, speed, degree or display mode into the config; the
        // caller's values are used as given.
        return exporter.startExport(inputVideoPath,null,exportConfig);
    }

    /**
     * 终止导出。
     */
    public void cancelExport() {
        LogUtils.i(TAG,"cancelExport");
        exporter.cancel();
    }

    /**
     * 释放资源。
     */
    public void release() {
        LogUtils.i(TAG,"release");
        // The player is released first and then any running export is cancelled. Clearing the
        // listener and the handler last means callbacks produced during this teardown are either
        // dropped by postEvent or skipped in handleMessage.
        if (player != null) {
            player.release();
            player = null;
        }
        if (exporter != null) {
            exporter.cancel();
        }
        exporter = null;
        listener = null;
        if(handler != null) {
            handler.release();
            handler = null;
        }
    }


    private static final String TAG = "Editor";

    /**
     * Private message codes used only between the listener adapters and ListenerHandler. They are
     * grouped as 0–1 for general events, 16–22 for playback and 33–37 for export and the audio
     * track.
     */
    private static final int EVENT_ERROR = 0;
    private static final int EVENT_PARSED = 1;
    private static final int EVENT_PLAY_PREPARED = 16;
    private static final int EVENT_PLAY_STARTED = 17;
    private static final int EVENT_PLAY_PAUSED = 18;
    private static final int EVENT_PLAYING = 19;
    private static final int EVENT_PLAY_RESUMED = 20;
    private static final int EVENT_PLAY_STOPPED = 21;
    private static final int EVENT_PLAY_FINISHED = 22;
    private static final int EVENT_EXPORT_STARTED = 33;
    private static final int EVENT_EXPORTING = 34;
    private static final int EVENT_EXPORT_STOPPED = 35;
    private static final int EVENT_EXPORT_CANCELED = 36;
    private static final int EVENT_AUDIO_TRACK_STARTED = 37;

    public static final int TIMELINE_STATE_PARSING = 1;
    public static final int TIMELINE_STATE_IDLE = 2;
    public static final int TIMELINE_STATE_PREPARING = 3;
    public static final int TIMELINE_STATE_RENDER_PREPARED = 16;
    public static final int TIMELINE_STATE_RENDERING = 17;
    public static final int TIMELINE_STATE_RENDER_PAUSED = 18;
    public static final int TIMELINE_STATE_RENDER_END = 19;


    /**
     * Reaches the Editor through mOperatedEntityReference and does nothing when that yields null
     * or the listener has already been cleared.
     */
    private static class ListenerHandler extends MemorySafetyHandler<Editor> {

        ListenerHandler(Editor operatedEntity, Looper looper) {
            super(operatedEntity, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any exception thrown by a listener callback, or by a wrong cast of msg.obj, is
            // printed and swallowed, so it does not escape into the main looper.
            try {
                Editor host = mOperatedEntityReference.get();
                if (host != null && host.listener != null) {
                    switch (msg.what) {
                        case EVENT_ERROR:
                            // msg.obj types match what the adapters post: ErrorStruct for errors,
                            // JSONObject for parse and export end, Long for play position and
                            // Integer for export progress.
                            ErrorStruct errorStruct = (ErrorStruct) msg.obj;
                            host.listener.onError(errorStruct.code, errorStruct.msg);
                            break;
                        case EVENT_PARSED:
                            JSONObject jsonObject = (JSONObject) msg.obj;
                            host.listener.onJsonParsed(jsonObject);
                            break;
                        case EVENT_PLAY_PREPARED:
                            host.listener.onPlayPrepared();
                            break;
                        case EVENT_PLAY_STARTED:
                            host.listener.onPlayStarted();
                            break;
                        case EVENT_PLAY_PAUSED:
                            host.listener.onPlayPaused();
                            break;
                        case EVENT_PLAYING:
                            // The long position was autoboxed into a Long by postEventWithData and
                            // is unboxed again for onPlaying.
                            Long position = (Long) msg.obj;
                            host.listener.onPlaying(position);
                            break;
                        case EVENT_PLAY_RESUMED:
                            host.listener.onPlayResumed();
                            break;
                        case EVENT_PLAY_STOPPED:
                            host.listener.onPlayStopped();
                            break;
                        case EVENT_PLAY_FINISHED:
                            host.listener.onPlayFinished();
                            break;
                        case EVENT_EXPORT_STARTED:
                            host.listener.onExportStarted();
                            break;
                        case EVENT_EXPORTING:
                            // The int progress from ExporterListener arrives boxed as an Integer.
                            Integer percent = (Integer) msg.obj;
                            host.listener.onExporting(percent);
                            break;
                        case EVENT_EXPORT_STOPPED:
                            JSONObject jsonObj = (JSONObject) msg.obj;
                            host.listener.onExportStopped(jsonObj);
                            break;
                        case EVENT_EXPORT_CANCELED:
                            host.listener.onExportCanceled();
                            break;
                        case EVENT_AUDIO_TRACK_STARTED:
                            host.listener.onAudioTrackStarted();
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Declared as an inner class so that it can reach the post helpers and the current handler
     * field.
     */
    private class PlayerListener implements EditorPlayer.PlayerListener {

        @Override
        public void onJsonParsed(JSONObject json) {
            postEventWithData(EVENT_PARSED, json);
        }

        @Override
        public void onPlayPrepared() {
            // Prepared and started are put at the front of the queue, so the listener sees them
            // before messages already waiting there, such as EVENT_PLAYING positions.
            postEventAtFront(EVENT_PLAY_PREPARED);
        }

        @Override
        public void onPlayStarted() {
            postEventAtFront(EVENT_PLAY_STARTED);
        }

        @Override
        public void onPlayPaused() {
            postEvent(EVENT_PLAY_PAUSED);
        }

        @Override
        public void onPlaying(long currentPosition) {
            // Each position update becomes a separate message, delivered in the order the player
            // reported it.
            postEventWithData(EVENT_PLAYING, currentPosition);
        }

        @Override
        public void onPlayResumed() {
            postEvent(EVENT_PLAY_RESUMED);
        }

        @Override
        public void onPlayStopped() {
            postEvent(EVENT_PLAY_STOPPED);
        }

        @Override
        public void onPlayFinished() {
            postEvent(EVENT_PLAY_FINISHED);
        }

        @Override
        public void onAudioTrackStarted() {
            postEvent(EVENT_AUDIO_TRACK_STARTED);
        }

        @Override
        public void onError(int code, String msg) {
            // Code and text are packed into one ErrorStruct because a Message carries a single
            // obj.
            ErrorStruct errorStruct = new ErrorStruct();
            errorStruct.code = code;
            errorStruct.msg = msg;
            postEventWithData(EVENT_ERROR, errorStruct);
        }
    }


    /**
     * Export errors reuse EVENT_ERROR, so IEditorListener.onError receives both player and
     * exporter failures without telling them apart.
     */
    private class ExporterListener implements EditorExporter.ExportListener {

        @Override
        public void onExportStart() {
            postEvent(EVENT_EXPORT_STARTED);
        }

        @Override
        public void onExporting(int progress) {
            postEventWithData(EVENT_EXPORTING, progress);
        }

        @Override
        public void onExportEnd(JSONObject jsonObject) {
            // The exporter's end callback is delivered as onExportStopped, carrying the exporter's
            // JSONObject.
            postEventWithData(EVENT_EXPORT_STOPPED, jsonObject);
        }

        @Override
        public void onExportError(int code, String msg) {
            ErrorStruct errorStruct = new ErrorStruct();
            errorStruct.code = code;
            errorStruct.msg = msg;
            postEventWithData(EVENT_ERROR, errorStruct);
        }

        @Override
        public void onExportCancel() {
            postEvent(EVENT_EXPORT_CANCELED);
        }
    }

    /**
     * Sends a message with no payload; nothing is sent once release() has nulled the handler.
     */
    private void postEvent(int what) {
        ListenerHandler h = handler;
        if (h != null) {
            h.sendEmptyMessage(what);
        }
    }

    /**
     * Used for every event that carries data; the Message is taken from the platform pool by
     * Message.obtain.
     */
    private void postEventWithData(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        ListenerHandler h = handler;
        if (h != null) {
            h.sendMessage(message);
        }
    }

    /**
     * Sends a message with no payload to the head of the queue, ahead of anything already pending.
     */
    private void postEventAtFront(int what) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = null;
        ListenerHandler h = handler;
        if (h != null) {
            h.sendMessageAtFrontOfQueue(message);
        }
    }


}
