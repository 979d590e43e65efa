package com.dortefen.commoncode.network;

import com.dortefen.commoncode.network.rx.engine.volley.RxRequestDispather;

/**
 * The dispatcher of NetWorkApi and RequestQueue: runs a request on the calling thread through the
 * cache and the network, as RxRequestDispather does for the Rx engine.
 */
public class RequestDispather extends RxRequestDispather {
    public RequestDispather(Cache cache, Network network) {
        super(cache, network);
    }
}
