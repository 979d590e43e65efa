/*
 * Tests the suggestion search and the nearby-POI search by calling their view models directly and
 * reading the LiveData value after draining the main looper. The first test writes its own data
 * with two POIs and checks that the one with an empty address is left out. The other two use the
 * shared stub file from the base class.
 */
package com.valmevio.mapimpl;

import com.valmevio.basekit.lib.model.DataWrapper;
import com.valmevio.basekit.lib.model.COMPLETE;
import com.valmevio.mapimpl.lib.model.AddressInfo;
import com.valmevio.mapimpl.lib.viewmodels.LocationAddressViewModel;
import com.valmevio.mapimpl.lib.viewmodels.SuggestAddressSearchViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The rules of the POI and suggestion searches, through their view models. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchRulesTest extends MapRouteTestBase {

    @Test
    public void suggestionsWithoutAnAddressAreLeftOut() throws Exception {
        File data = File.createTempFile("map-data", ".json");
        data.deleteOnExit();
        // POI "a" has an empty address and POI "b" a full one, so only "b" should come back.
        Files.write(data.toPath(), ("{\"pois\": ["
                + "{\"uid\": \"a\", \"name\": \"西单商场\", \"address\": \"\", \"latitude\": 39.9, \"longitude\": 116.3},"
                + "{\"uid\": \"b\", \"name\": \"西单大悦城\", \"address\": \"北京市西城区西单北大街131号\", \"latitude\": 39.91, \"longitude\": 116.37}"
                + "]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("jiuyetong.map.data", data.getAbsolutePath());
        SuggestAddressSearchViewModel model = new SuggestAddressSearchViewModel();

        // The arguments are a keyword and a city. The result is posted to the LiveData and read
        // once idle() has run the search.
        model.searchSuggestAddressList("西单", "北京市", false);
        idle();

        // getValue() is null if nothing was posted, and the test then fails at getData().
        List<AddressInfo> found = model.getLiveData().getValue().getData();
        assertEquals(1, found.size());
        assertEquals("西单大悦城", found.get(0).getShortAddress());
    }

    @Test
    public void thePointItselfComesFirstWithThePlaceItIsNear() {
        LocationAddressViewModel model = new LocationAddressViewModel();

        // This asks for a 300 m radius around a point near the palace POI in the stub data.
        model.requestPoiAddress(300, 39.92280, 116.40340);
        idle();

        DataWrapper<List<AddressInfo>> result = model.getPoiAddressLiveData().getValue();
        List<AddressInfo> list = result.getData();
        // The first entry is the point itself: its short address is the nearest POI's name with 附近
        // added, and it carries that POI's full address.
        assertEquals("故宫博物院附近", list.get(0).getShortAddress());
        assertEquals("北京市东城区景山前街4号", list.get(0).getAddress());
        // The zero delta checks that the first entry keeps the requested latitude exactly.
        assertEquals(39.92280, list.get(0).getLatitude(), 0.0);
        // Second comes the POI itself, and the list holds nothing more.
        assertEquals("poi-palace", list.get(1).getId());
        assertEquals(2, list.size());
    }

    @Test
    public void aPointWithNothingAroundItEndsTheLoading() {
        LocationAddressViewModel model = new LocationAddressViewModel();

        // No stub POI lies near this point.
        model.requestPoiAddress(1000, 31.2304, 121.4737);
        idle();

        DataWrapper<List<AddressInfo>> result = model.getPoiAddressLiveData().getValue();
        // COMPLETE is a singleton object, so the status is compared by identity. An empty search
        // still ends the loading state.
        assertSame(COMPLETE.INSTANCE, result.getStatus());
    }
}
