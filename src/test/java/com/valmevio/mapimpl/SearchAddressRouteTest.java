package com.valmevio.mapimpl;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.valmevio.mapimpl.kit.activities.AddressInfoActivity;
import com.valmevio.mapimpl.kit.adapter.AddressListAdapter;
import com.valmevio.mapimpl.lib.model.AddressInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: college://map/searchAddress. */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressRouteTest extends MapRouteTestBase {

    /**
     * The provider is kept so the page's result can later go back to the same provider that
     * started the page.
     */
    private FakeActivityDelegate provider;

    private AddressInfoActivity openSearchPage() {
        provider = call("college://map/searchAddress", "{}");
        // This takes the next activity the host started for a result. If none was started it is
        // null, and the assertion below fails with an exception.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        assertEquals("SEARCH_ADDRESS", started.intent.getStringExtra("PAGE_TYPE"));
        // The page is built from the captured intent, so it gets the PAGE_TYPE the provider set.
        AddressInfoActivity page = Robolectric.buildActivity(AddressInfoActivity.class, started.intent).setup().get();
        idle();
        return page;
    }

    /**
     * The short addresses are collected in adapter order, so the assertions also check the order
     * of the results.
     */
    private static List<String> names(AddressListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (AddressInfo info : adapter.getData()) {
            names.add(info.getShortAddress());
        }
        return names;
    }

    @Test
    public void aKeywordListsTheSuggestionsAndAnEmptyOneKeepsThem() {
        AddressInfoActivity page = openSearchPage();
        EditText search = page.findViewById(R.id.map_et_poi_search);
        AddressListAdapter adapter = (AddressListAdapter) ((RecyclerView) page.findViewById(R.id.map_rv_suggest_list)).getAdapter();

        // Each setText triggers a search, and idle() lets its result reach the adapter.
        search.setText("博物");
        idle();
        assertEquals(List.of("中国国家博物馆", "故宫博物院"), names(adapter));
        // The second suggestion, the palace, carries its full address from the stub data.
        assertEquals("北京市东城区景山前街4号", adapter.getData().get(1).getAddress());

        // an emptied search bar sends no search: the last suggestions stay
        search.setText("");
        idle();
        assertEquals(List.of("中国国家博物馆", "故宫博物院"), names(adapter));

        // A keyword that matches nothing empties the list, unlike the empty keyword above.
        search.setText("no such place");
        idle();
        assertEquals(0, adapter.getData().size());
    }

    @Test
    public void aTappedSuggestionIsTheAnswer() {
        AddressInfoActivity page = openSearchPage();
        ((EditText) page.findViewById(R.id.map_et_poi_search)).setText("博物");
        idle();
        RecyclerView list = page.findViewById(R.id.map_rv_suggest_list);
        // The RecyclerView creates view holders only after measure and layout; without them,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1600);
        // Position 1 is 故宫博物院, going by the order checked in the test above.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        assertTrue(page.isFinishing());
        // the host hands the page's result to the provider, as the bridges do
        provider.onActivityResult(host, 10001, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The provider puts the chosen entry's shortAddress and address into the success map.
        assertEquals("故宫博物院", success.get("shortAddress"));
        assertEquals("北京市东城区景山前街4号", success.get("address"));
    }
}
