/*
 * Robolectric tests for rn rules that need no page on screen. They cover dynamic prefetch URL
 * parameters, the signed bundle-path round trip, zip extraction that stays inside its target,
 * matching async-update results to their callbacks, module rebuilding with a page id,
 * jump-protocol parsing and its cache, container intent resolution and the native AsyncStorage
 * queue. Several subjects are singletons (BuzParamsManager.INSTANCE, AsyncUpdateCallbackHolder,
 * CollegeJumpProtocolCacheImpl), so state registered in one test is visible to the others.
 */
package com.dortefen.rn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.test.core.app.ApplicationProvider;

import com.dortefen.rn.authority.SecurityUtil;
import com.dortefen.rn.authority.VerifyResultCarrier;
import com.dortefen.rn.base.WubaRNActivity;
import com.dortefen.rn.buzpreload.BuzParamsManager;
import com.dortefen.rn.buzpreload.ValueGetter;
import com.dortefen.rn.common.asyncupdate.AsyncUpdateCallbackHolder;
import com.dortefen.rn.common.asyncupdate.HotUpdateInfo;
import com.dortefen.rn.support.WubaRNRCTPackage;
import com.dortefen.rn.support.module.WBAsyncUpdateModule;
import com.dortefen.rn.support.module.asyncstorage.AsyncStorageExternal;
import com.dortefen.rn.utils.WubaRNMd5Util;
import com.dortefen.rn.utils.compress.ZipHelper;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.valmevio.collegernimpl.RNTestSupport;
import com.valmevio.collegernimpl.kit.activities.RNActivity;
import com.valmevio.collegernimpl.lib.jump.JumpProtocolParse;
import com.valmevio.collegernimpl.lib.model.JumpProtocolParams;
import com.valmevio.collegernimpl.lib.model.RouterControl;
import com.valmevio.collegernimpl.lib.model.RouterUiConfig;
import com.valmevio.collegernimpl.lib.reposityImp.CollegeJumpProtocolCacheImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rules of the rn part that hold without a page: parameters, paths, caches, protocols, storage. */
@RunWith(RobolectricTestRunner.class)
public class RNRulesTest {

    @Test
    public void prefetchUrlParameters() {
        // Registering key "uid" under business "job" defines the placeholder ${jobuid}, which is
        // the business name followed by the key.
        BuzParamsManager.INSTANCE.addBuzPreloadDynamicParams("job", Collections.<String, ValueGetter>singletonMap("uid", () -> "42"));
        // "${jobuid}" is replaced with the getter's value "42". The other parameters keep their
        // order.
        assertEquals("https://a.example/list?uid=42&p=1", BuzParamsManager.INSTANCE.injectDynamicParams("https://a.example/list?uid=${jobuid}&p=1"));
        // a parameter nobody provides is dropped, with its separator
        assertEquals("https://a.example/list?p=1", BuzParamsManager.INSTANCE.injectDynamicParams("https://a.example/list?p=1&city=${jobcity}"));
        // With the only parameter dropped, the "?" goes too, leaving the bare path.
        assertEquals("https://a.example/list", BuzParamsManager.INSTANCE.injectDynamicParams("https://a.example/list?city=${jobcity}"));
        try {
            // The same business and key a second time is rejected, even with a different getter.
            BuzParamsManager.INSTANCE.addBuzPreloadDynamicParams("job", Collections.<String, ValueGetter>singletonMap("uid", () -> "7"));
            fail("a parameter is registered once");
        } catch (IllegalArgumentException expected) {
            // The message names the clashing placeholder, ${jobuid}.
            assertEquals("重复注册:${jobuid}", expected.getMessage());
        }
    }

    @Test
    public void bundlePathSignature() {
        String path = "/data/data/com.dortefen/files/rn/900/index.android.1.bundle";
        // The signed form is the path followed by "/" and a mark. verifyBundlePath checks the mark
        // and gives back the plain path.
        String signed = SecurityUtil.encryptBundlePath(path);
        VerifyResultCarrier ok = SecurityUtil.verifyBundlePath(new VerifyResultCarrier(signed));
        assertTrue(ok.result());
        assertEquals(path, ok.realPath());
        // Everything after the last '/' is replaced by zeros, so the path is unchanged but the
        // mark is wrong, and verification fails.
        String other = signed.substring(0, signed.lastIndexOf('/')) + "/000000000";
        assertFalse(SecurityUtil.verifyBundlePath(new VerifyResultCarrier(other)).result());
    }

    @Test
    public void bundlePathSignIsNotThePathsOwnMd5() {
        String path = "/data/data/com.dortefen/files/rn/900/index.android.1.bundle";
        // A nine-character slice (indices 2 to 10) of the path's MD5, used as the mark, is
        // rejected. So the mark is not that slice.
        String md5Mark = WubaRNMd5Util.MD532(path).substring(2, 11);
        assertFalse(SecurityUtil.verifyBundlePath(new VerifyResultCarrier(path + "/" + md5Mark)).result());
    }

    @Test
    public void zipEntriesLeavingTheTargetAreSkipped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // This entry's name climbs one directory above the target.
            zip.putNextEntry(new ZipEntry("../evil.bundle"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("index.android.bundle"));
            zip.write("register 1 a".getBytes("UTF-8"));
        }
        // The target's parent, filesDir/unzip, is where "../evil.bundle" would land if the name
        // were followed.
        File target = new File(((Context) ApplicationProvider.getApplicationContext()).getFilesDir(), "unzip/inner");
        // decompress still reports success. The escaping entry is skipped and does not fail the
        // whole archive.
        assertTrue(ZipHelper.getInstance().decompress(new ByteArrayInputStream(bytes.toByteArray()), target.getAbsolutePath(), null));
        assertEquals("register 1 a", new String(Files.readAllBytes(new File(target, "index.android.bundle").toPath()), "UTF-8"));
        assertFalse(new File(target.getParentFile(), "evil.bundle").exists());
    }

    @Test
    public void asyncUpdateResultsMeetTheirCallbacksOnce() {
        List<String> got = new ArrayList<>();
        Callback callback = args -> got.add(((ReadableMap) args[0]).getString("newVersion"));
        // The holder pairs results and JS callbacks by id. Each onUpdateReady call brings either a
        // callback or a result, with the other argument null.
        AsyncUpdateCallbackHolder holder = AsyncUpdateCallbackHolder.getInstance();
        // result first: kept until JS asks
        holder.onUpdateReady(11, null, new HotUpdateInfo("900", "1", "2"));
        holder.onUpdateReady(11, callback, null);
        // callback first: answered when the result comes
        holder.onUpdateReady(12, callback, null);
        holder.onUpdateReady(12, null, new HotUpdateInfo("900", "2", "3"));
        assertEquals(Arrays.asList("2", "3"), got);
        // delivered entries are gone: a new callback waits for a new result
        holder.onUpdateReady(11, callback, null);
        assertEquals(2, got.size());
        // removeCache drops the waiting callback, so the next result for 11 finds no one and got
        // stays at two entries.
        holder.removeCache(11);
        holder.onUpdateReady(11, null, new HotUpdateInfo("900", "3", "4"));
        assertEquals(2, got.size());
    }

    @Test
    public void modulesBuiltAgainOnReloadSeeThePagesId() {
        WubaRNRCTPackage rnPackage = new WubaRNRCTPackage();
        ReactApplicationContext context = new ReactApplicationContext(ApplicationProvider.getApplicationContext());
        // The first build happens before any page id is set, as a preload would do.
        rnPackage.getNativeModules(context);
        // the page's id comes after the preload built the modules; a reload builds them again
        rnPackage.setFragmentId(13);
        // The second getNativeModules call creates the module again, now carrying id 13. The
        // module is picked out by class name and built through its spec's provider.
        WBAsyncUpdateModule module = (WBAsyncUpdateModule) rnPackage.getNativeModules(context).stream()
                .filter(spec -> spec.getClassName().equals(WBAsyncUpdateModule.class.getName())).findFirst().get().getProvider().get();
        AsyncUpdateCallbackHolder.getInstance().onUpdateReady(13, null, new HotUpdateInfo("900", "1", "2"));
        List<String> got = new ArrayList<>();
        // The module asks the holder with id 13 and receives the result stored just above,
        // newVersion "2".
        module.onUpdateReady(args -> got.add(((ReadableMap) args[0]).getString("newVersion")));
        assertEquals(Collections.singletonList("2"), got);
    }

    @Test
    public void jumpProtocols() {
        // A JSON string is parsed directly. "setting" maps to the UI config and "control" to the
        // router control.
        JumpProtocolParams<RouterUiConfig, RouterControl> json = JumpProtocolParse.parseJumpProtocol(
                "{\"bundleId\":\"900\",\"setting\":{\"statusBarColor\":\"#000000\"},\"control\":{\"isFinish\":true}}");
        assertEquals("900", json.getBundleId());
        assertEquals("#000000", json.getSetting().getStatusBarColor());
        assertTrue(json.getControl().isFinish());
        // A URI form carries the same JSON, URL-encoded, in its "data" query parameter.
        JumpProtocolParams<RouterUiConfig, RouterControl> uri = JumpProtocolParse.parseJumpProtocol(
                "college://rn/ReactContainer?data=" + android.net.Uri.encode("{\"bundleId\":\"901\",\"setting\":{\"isFullScreen\":true}}"));
        assertEquals("901", uri.getBundleId());
        assertTrue(uri.getSetting().isFullScreen());
        // An empty string or text with no scheme yields null instead of throwing.
        assertNull(JumpProtocolParse.parseJumpProtocol(""));
        assertNull(JumpProtocolParse.parseJumpProtocol("no scheme"));

        CollegeJumpProtocolCacheImpl cache = CollegeJumpProtocolCacheImpl.getInstance();
        // After twelve additions the cache content is the last one added, {"n":11}.
        for (int i = 0; i < 12; i++) {
            cache.add("{\"n\":" + i + "}");
        }
        assertEquals("{\"n\":11}", cache.getContent());
        try {
            // A protocol that is not JSON is refused with IllegalArgumentException.
            cache.add("bundleId=900");
            fail("a protocol must be JSON");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void createIntentNamesAContainerTheSystemCanStart() {
        Context app = ApplicationProvider.getApplicationContext();
        Intent intent = WubaRNActivity.createIntent(app, RNActivity.class, "{\"bundleid\":\"900\"}", false, false);
        // Resolving through the package manager checks that the intent names an activity the app
        // declares, not just any class.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(RNActivity.class.getName(), info.activityInfo.name);
    }

    @Test
    public void nativeSideOfAsyncStorage() {
        AsyncStorageExternal storage = new AsyncStorageExternal(ApplicationProvider.getApplicationContext());
        List<String> results = new ArrayList<>();
        // A null key fails with "key is null!". The check runs within getItem, since
        // results.get(0) is read right away.
        storage.getItem(null, (ok, values, error) -> results.add(ok + " " + error));
        assertEquals("false key is null!", results.get(0));
        // These calls run off the test thread. results shows them completing in the order they
        // were queued: set, get, keys, remove, then an empty get.
        storage.setItem("city", "上海", (ok, values, error) -> results.add("set " + ok));
        storage.getItem("city", (ok, values, error) -> results.add("get " + Arrays.toString(values)));
        storage.getAllKeys((ok, values, error) -> results.add("keys " + Arrays.toString(values)));
        storage.removeItem("city", (ok, values, error) -> results.add("remove " + ok));
        storage.getItem("city", (ok, values, error) -> results.add("get " + Arrays.toString(values)));
        RNTestSupport.waitFor("storage", () -> results.size() == 6);
        assertEquals(Arrays.asList("false key is null!", "set true", "get [上海]", "keys [city]", "remove true", "get []"), results);
        // After release, calls still answer, but with the error that the database is not open.
        storage.release();
        storage.getItem("city", (ok, values, error) -> results.add(error));
        RNTestSupport.waitFor("released", () -> results.size() == 7);
        assertEquals("Database not exist or is not open", results.get(6));
    }
}
