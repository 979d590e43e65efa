/*
 * Holds the string keys and event names used for container and page-lifecycle notifications; as
 * members of an interface, each one is implicitly public, static and final.
 */
package com.dortefen.rn.utils.contants;

public interface WubaRNContants {
    /*
    普通的事件通知
     */
    String contentKey="content";
    /*----------------页面生命周期事件-------------------*/
    /*
    语音启动、停止录音
     */
    String voiceRecordEvent="voice_record_event";
    /*
    js容器页面完成初始化
     */
    String prepareFinishPageEvent="prepare_finish_page";
    /*
    button 点击
     */
    String didButtonSelectedEvent="RCTDidButtonSelectedEvent";
    /*
    view即将start事件
     */
    String viewWillResumeEvent="view_will_resume";
    /*
    view已经start事件
     */
    String viewResumeEvent="view_resume";
    /*
    view即将pause事件
     */
    String viewWillPauseEvent="view_will_pause";
    /*
    view已经pause事件
     */
    String viewPauseEvent="view_pause";
    /*
    fragment显示出来的事件
     */
    String fragmentVisibleEvent="fragment_visible";

    /*不知道的事件类型*/
    String unknownEvent="unknown";
}
