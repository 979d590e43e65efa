/*
 * Debug screen routed at "/rn/debug" that shows DebugPageAdapter pages in a ViewPager2 with a
 * zoom-out page transformer and a TabLayout bound to it. initView finds both views and initData
 * then attaches the adapter and the tab titles, so initView has to run before initData or initData
 * dereferences null views.
 */
package com.valmevio.collegernimpl.kit.activities;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.valmevio.basekit.kit.basekit.BaseActivity;
import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.kit.adapter.DebugPageAdapter;
import com.valmevio.collegernimpl.kit.view.ZoomOutPageTransformer;
import com.dortefen.mobile.annotation.Route;

@Route(path = "/rn/debug")
public class CollegeDebugActivity extends BaseActivity {

    private DebugPageAdapter pageAdapter;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    @Override
    public int getLayoutId() {
        return R.layout.rn_activity_debug_page;
    }

    @Override
    public void initData() {
        pageAdapter = new DebugPageAdapter(this);
        viewPager.setAdapter(pageAdapter);

        // The mediator creates one tab per adapter page and asks onConfigureTab for its title.
        new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        // Position 0 is the release debugging page and position 1 the local one;
                        // any other position keeps an untitled tab.
                        switch (position) {
                            case 0:
                                tab.setText("Release调试页面");
                                break;
                            case 1:
                                tab.setText("本地调试页面");
                                break;
                        }
                    }
                }).attach();

    }


    @Override
    public void initListeners() {

    }

    @Override
    public void initView() {
        viewPager = findViewById(R.id.rn_vp_debug_page);
        tabLayout = findViewById(R.id.rn_tl_debug);
        // Set before the adapter is attached in initData.
        viewPager.setPageTransformer(new ZoomOutPageTransformer());
    }

    @Override
    public void initViewModel() {

    }
}
