// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry):
// stats results.
package org.wrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
