/*
 * Checks ConfigStorage as the per-environment singleton that EnvironmentSwitcher selects.
 * createConfigStorage fills the instance of the current environment, and switching environments
 * changes which instance getInstance returns, each keeping its own values. The After method
 * switches back to the first environment because the switcher's state outlives a test.
 */
package com.valmevio.cofigkit;

import com.valmevio.cofigkit.bean.PermissionBean;
import com.valmevio.cofigkit.kit.ConfigStorage;
import com.valmevio.cofigkit.kit.EnvironmentSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 5: the config storage other parts read (one per environment, permission texts). */
@RunWith(RobolectricTestRunner.class)
public class ConfigStorageTest {

    @After
    public void backToFirstEnvironment() {
        EnvironmentSwitcher.Companion.getINSTANCE().changeEnvironment(EnvironmentSwitcher.ENVIRONMENT_1);
    }

    @Test
    public void builderFillsTheStorageOfTheCurrentEnvironment() {
        ConfigStorage first = new ConfigStorage.ConfigBuilder().setWXId("wx-1").setIsDebug(true)
                .setPolicyProtocol("https://portal.campus-app.example/#/privacyPolicy").createConfigStorage();
        assertSame(first, ConfigStorage.getInstance());
        assertEquals("wx-1", ConfigStorage.getInstance().getWXId());
        assertTrue(ConfigStorage.getInstance().getIsDebug());

        // The second environment has its own instance with defaults: a placeholder WX id and debug
        // off.
        EnvironmentSwitcher.Companion.getINSTANCE().changeEnvironment(EnvironmentSwitcher.ENVIRONMENT_2);
        assertNotSame(first, ConfigStorage.getInstance());
        assertEquals("YOUR_WX_APP_ID", ConfigStorage.getInstance().getWXId());
        assertFalse(ConfigStorage.getInstance().getIsDebug());

        // Switching back returns the first instance with the values set earlier.
        EnvironmentSwitcher.Companion.getINSTANCE().changeEnvironment(EnvironmentSwitcher.ENVIRONMENT_1);
        assertEquals("wx-1", ConfigStorage.getInstance().getWXId());
    }

    @Test
    public void permissionTextsMergeAndFallBack() {
        new ConfigStorage.ConfigBuilder()
                .setPermissionConfig("[{\"name\":\"CAMERA\",\"title\":\"相机\",\"dsc\":\"拍照\"},{\"name\":\"SMS\",\"title\":\"短信\"}]")
                .createConfigStorage();
        // A second builder merges by name into the same storage: CAMERA is replaced, and SMS from
        // the first call stays.
        new ConfigStorage.ConfigBuilder()
                .setPermissionConfig("[{\"name\":\"CAMERA\",\"title\":\"摄像头\",\"dsc\":\"扫码\"}]")
                .createConfigStorage();
        assertEquals("摄像头", ConfigStorage.getInstance().getPermission("CAMERA").getTitle());
        assertEquals("短信", ConfigStorage.getInstance().getPermission("SMS").getTitle());
        // An unknown name gives a bean with an empty title and DEFAULT_DESC, not null.
        PermissionBean unknown = ConfigStorage.getInstance().getPermission("LOCATION");
        assertEquals("", unknown.getTitle());
        assertEquals(PermissionBean.DEFAULT_DESC, unknown.getDsc());
    }
}
