package com.valmevio.mapimpl;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.MapView;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.valmevio.mapimpl.kit.activities.AddressInfoActivity;
import com.valmevio.mapimpl.kit.adapter.AddressListAdapter;
import com.valmevio.mapimpl.lib.model.AddressInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: college://map/addAddress. */
@RunWith(RobolectricTestRunner.class)
public class AddAddressRouteTest extends MapRouteTestBase {

    /**
     * The object returned by call; it receives the page's result in pick and in the cancel test.
     */
    private FakeActivityDelegate provider;
    private AddressInfoActivity page;

    /**
     * Checks that the route asked for request code 10001 and page type ADD_ADDRESS, then builds
     * the page from that same intent, so anything the route put in it, such as the radius, reaches
     * the page.
     */
    private void open(String params) {
        provider = call("college://map/addAddress", params);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        assertEquals("ADD_ADDRESS", started.intent.getStringExtra("PAGE_TYPE"));
        page = Robolectric.buildActivity(AddressInfoActivity.class, started.intent).setup().get();
        // the map loads, the location comes, the map moves there and the list follows
        idleFor(1000);
    }

    private AddressListAdapter poiList() {
        // The cast fails if the POI list is given a different adapter type.
        return (AddressListAdapter) ((RecyclerView) page.findViewById(R.id.map_rv_poiList)).getAdapter();
    }

    /**
     * Short addresses in adapter order, so a whole list can be compared in one assertion.
     */
    private static List<String> names(AddressListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (AddressInfo info : adapter.getData()) {
            names.add(info.getShortAddress());
        }
        return names;
    }

    private void pick(int position) {
        RecyclerView list = page.findViewById(R.id.map_rv_poiList);
        // Lays the list out at a fixed 1080x1600 so that its rows have view holders to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Lets the click's work and the page's finish run before the result code and intent are
        // read.
        idle();
        // the host hands the page's result to the provider, as the bridges do
        provider.onActivityResult(host, 10001, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** Types into the page's search and picks the first suggestion; the map moves there. */
    private void searchAndPickTheFirstSuggestion(String text) {
        page.findViewById(R.id.map_et_searchAddress).performClick();
        idle();
        ((EditText) page.findViewById(R.id.map_et_poi_search)).setText(text);
        // Lets the suggestion search answer before the suggestion list is laid out.
        idle();
        RecyclerView suggestions = page.findViewById(R.id.map_rv_suggest_list);
        suggestions.measure(0, 0);
        suggestions.layout(0, 0, 1080, 1600);
        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Gives the map time to move to the suggestion and the POI list time to reload around it.
        idleFor(1000);
    }

    @Test
    public void listsTheAddressesAroundTheLocationAndReturnsThePickedOne() {
        open("{}");

        // The first entry is for the located point itself, as its coordinates below show; the POIs
        // around it follow.
        assertEquals(List.of("天安门附近", "天安门", "中国国家博物馆", "人民大会堂", "故宫博物院"), names(poiList()));
        AddressInfo here = poiList().getData().get(0);
        assertEquals(39.915119, here.getLatitude(), 1e-6);
        assertEquals(116.403963, here.getLongitude(), 1e-6);

        // Position 2 is the third name in the list above.
        pick(2);

        assertTrue(page.isFinishing());
        assertEquals("中国国家博物馆", success.get("shortAddress"));
        assertEquals("北京市东城区东长安街16号", success.get("address"));
        // The result carries the picked entry's short address, full address and coordinates.
        assertEquals(39.911015, (Double) success.get("latitude"), 1e-9);
    }

    @Test
    public void aPoiSearchMovesTheListToThePickedPlace() {
        open("{}");

        searchAndPickTheFirstSuggestion("中关村");

        // back on the map, around the searched place
        assertEquals(List.of("中关村广场附近", "中关村广场"), names(poiList()));
        pick(1);
        assertEquals("中关村广场", success.get("shortAddress"));
        assertEquals("北京市海淀区中关村大街", success.get("address"));
    }

    @Test
    public void theRadiusOfTheRequestBoundsTheList() {
        open("{\"radius\": 500}");

        // A radius of 500 keeps only the first two entries of the default list.
        assertEquals(List.of("天安门附近", "天安门"), names(poiList()));
    }

    @Test
    public void theLocateButtonFindsTheUserAgainAfterTheyCameBack() {
        provider = call("college://map/addAddress", "{}");
        // The controller is built here rather than in open, so the page can go through a pause,
        // stop and restart before the search.
        ActivityController<AddressInfoActivity> controller = Robolectric.buildActivity(AddressInfoActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        page = controller.get();
        idleFor(1000);
        // Runs the whole background-and-return cycle, so the locate button is tested on a page
        // that came back to the front.
        controller.pause().stop().restart().start().resume();
        // the map goes to a searched place, away from the user
        searchAndPickTheFirstSuggestion("中关村");
        MapView map = page.findViewById(R.id.map_baidu_map_view);
        // The list now starts at the searched place rather than at the user.
        assertEquals("中关村广场附近", names(poiList()).get(0));

        page.findViewById(R.id.map_iv_location_btn).performClick();
        idleFor(1000);

        // The map centre is back at the longitude of the first location fix.
        assertEquals(116.403963, map.getMap().getMapStatus().target.longitude, 1e-6);
        assertEquals("天安门附近", names(poiList()).get(0));
    }

    @Test
    public void aCancelledPageAnswersAFailure() {
        open("{}");
        page.onBackPressed();
        idle();

        // Sends a cancelled result with no data, as a host would after the back press; the
        // provider must answer with a failure and no success.
        provider.onActivityResult(host, 10001, Activity.RESULT_CANCELED, null);

        assertNull(success);
        assertTrue(failure.contains("没有数据返回"));
    }
}
