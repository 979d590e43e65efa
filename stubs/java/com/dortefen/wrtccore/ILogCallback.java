// Stand-in for the log callback interface of the wrtc native core (part of the org.wrtc media
// engine, served by no registry).
package com.dortefen.wrtccore;

public interface ILogCallback {
    void onLogCallBack(int logLevel, String tag, String msg);
}
