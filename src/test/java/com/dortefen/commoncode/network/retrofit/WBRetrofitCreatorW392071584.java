package com.dortefen.commoncode.network.retrofit;

import com.dortefen.commoncode.network.IWBRetrofitCreator;
import com.dortefen.commoncode.network.WBRetrofitConfig;
import com.dortefen.commoncode.network.WBRetrofitManagerTest;

/**
 * The creator that an annotation processor would make for WBRetrofitManagerTest.EchoConfig: its
 * name is WBRetrofitCreator + "W" + the hash of the config's canonical name.
 */
public class WBRetrofitCreatorW392071584 implements IWBRetrofitCreator {
    @Override
    public WBRetrofitConfig createRetrofitConfig() {
        return new WBRetrofitManagerTest.EchoConfig();
    }
}
