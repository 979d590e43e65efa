/*
 * Bottom menu bar for a public account, built from a PAFunctionConfig: each primary title becomes
 * an equal-width button, and buttons with secondary items open a popup list while the others open
 * a browser page directly. setConfig must run after inflation, because it fills the menu container
 * found in onFinishInflate and supplies the context and inflater that onClick uses. Button tags
 * carry the routing: an Integer tag is the primary index whose secondary entries are looked up
 * through getSecondaryContentIndex, and a String tag is the URL, with the title stored under a
 * keyed tag. Popup showing and dismissal are reported through onAlphaChanged, and the keyboard
 * icon forwards its click to the listener.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.common.gmacs.parse.pubcontact.PAFunctionConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 公众号底部菜单.
 * <p>
 * 创建类的实例后, 要调用两个函数, setConfig, setPublicAccountMenuListener
 */
public class PublicAccountMenu extends LinearLayout implements View.OnClickListener {
    /**
     * Set by the one-argument constructor and by setConfig; the inflating constructors leave it
     * for setConfig.
     */
    private Context context;
    private PAFunctionConfig config;
    private LayoutInflater inflater;
    /**
     * One popup reused for every primary button; each click replaces its content, width and
     * listeners.
     */
    private PopupWindow popupWindow = new PopupWindow();
    private PublicAccountMenuListener listener;

    private LinearLayout menuLayout;

    public PublicAccountMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PublicAccountMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublicAccountMenu(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onClick(final View v) {
        // Views without a tag are ignored.
        Object object = v.getTag();
        if (null == object) {
            return;
        }
        if (object instanceof Integer) {
            LinearLayout popView = (LinearLayout) inflater.inflate(R.layout.gmacs_public_account_menuitem, null);
            // 找出该菜单下最长的子菜单标题
            ArrayList<Integer> contentIndex = config.getSecondaryContentIndex().get((int) object);
            int contentIndexNum = contentIndex.size();
            int index = 0;
            int length = 0;
            // Finds the longest secondary title by character count; the strict comparison keeps
            // the first on ties, e.g. titles "ab","abcd","wxyz" give index 1.
            for (int i = 0; i < contentIndexNum; i++) {
                int txt = config.getSecondaryTitle().get(contentIndex.get(i)).length();
                if (length < txt) {
                    length = txt;
                    index = i;
                }
            }
            // An item view is inflated only to borrow its TextPaint, so measurement uses the same
            // text style as the popup rows.
            TextView txt = (TextView) (inflater.inflate(R.layout.gmacs_public_account_menuitem_layout, null).findViewById(R
                    .id.tv_public_account_menuitem));
            TextPaint pt = txt.getPaint();
            // Pixel width of the longest title plus 20dp of padding, rounded up.
            int maxLength = (int) Math.ceil(pt.measureText(config.getSecondaryTitle().get(contentIndex.get(index)))
                    + GmacsUtils.dipToPixel(20));
            popupWindow.setContentView(popView);
            // The popup is never narrower than the button it opens from.
            if (maxLength <= v.getWidth()) {
                popupWindow.setWidth(v.getWidth());
            } else {
                popupWindow.setWidth(maxLength);
            }
            popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            // 设置PopupWindow可获得焦点
            popupWindow.setFocusable(true);
            // 设置PopupWindow可触摸
            popupWindow.setTouchable(true);
            // 设置背景, 使点击外部区域或Back键可关闭PopupWindow
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.gmacs_bg_tab_bottom_normal));
            // Restores full alpha on dismissal, pairing with the 0.975 reported when the popup
            // opens.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (null != listener) {
                        listener.onAlphaChanged(1.0f);
                    }
                }
            });
            ListView listView = (ListView) popView.findViewById(R.id.lv_public_account_menuitem_layout);
            ListViewAdapter adapter = new ListViewAdapter((int) object);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    try {
                        popupWindow.dismiss();
                        // The row position is mapped through the clicked button's content index to
                        // its title and URL; a missing browser class is only printed.
                        Intent intent = new Intent(context, Class.forName(GmacsUiUtil.getBrowserClassName()));
                        intent.putExtra("extra_title",
                                config.getSecondaryTitle().get(
                                        config.getSecondaryContentIndex().get((Integer) v.getTag())
                                                .get(position)));
                        intent.putExtra("extra_url",
                                config.getSecondaryUrl().get(
                                        config.getSecondaryContentIndex().get((Integer) v.getTag())
                                                .get(position)));
                        context.startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            // x is measured from the right edge: (button count - 1 - index) slots, each a button
            // width plus 0.5dp. Example: 3 buttons of width 300, index 0, gives 2 slots left of
            // the right edge. y lifts the popup above the button by its height plus 1.
            if (hasNavigationBar(context)) {
                // 有虚拟导航栏时, 弹窗位置上移导航栏的高度
                popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT,
                        (config.getPrimaryTitle().size() - 1 - (int) object) *
                                (v.getWidth() + GmacsUtils.dipToPixel(0.5f)),
                        v.getHeight() + getResources().getDimensionPixelSize(getResources()
                                .getIdentifier("navigation_bar_height",
                                        "dimen", "android")) + 1);
            } else {
                popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT,
                        (config.getPrimaryTitle().size() - 1 - (int) object) *
                                (v.getWidth() + GmacsUtils.dipToPixel(0.5f)),
                        v.getHeight() + 1);
            }
            if (null != listener) {
                listener.onAlphaChanged(0.975f);
            }
        } else if (object instanceof String) {
            // Leaf button: the tag is the URL and the title comes from the keyed tag set in
            // buildMenu.
            try {
                Intent intent = new Intent(context, Class.forName(GmacsUiUtil.getBrowserClassName()));
                intent.putExtra("extra_title", (String) v.getTag(R.id.btn_public_account_menu_item));
                intent.putExtra("extra_url", (String) object);
                context.startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 底部控件设置
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain the keyboard icon and the menu container, or later
        // calls fail.
        ImageView tab = (ImageView) findViewById(R.id.iv_public_account_keyboard_up);
        menuLayout = (LinearLayout) findViewById(R.id.ll_public_account_menu);

        // 设置“按键盘”点击事件监听
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onKeyboardClick(v);
                }
            }
        });
    }

    /**
     * 使用Menu之前的初始化函数
     *
     * @param context 父页面
     * @param config  要渲染的Config
     * @return 不需要菜单时返回true, 否则返回false
     */
    public boolean setConfig(Context context, PAFunctionConfig config) {
        this.context = context;
        this.config = config;
        inflater = LayoutInflater.from(context);
        // buildMenu runs before the null check; with a null config it does nothing, so existing
        // buttons stay.
        buildMenu();
        // Returns true when there is no config or no primary titles, i.e. no menu is needed.
        if (null == config || config.getPrimaryTitle().size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setPublicAccountMenuListener(PublicAccountMenuListener listener) {
        this.listener = listener;
    }

    private static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;

        Resources rs = context.getResources();

        // Starts from the framework's config_showNavigationBar bool; if that resource is absent
        // the default is false.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) { // if has Navigation Bar
            hasNavigationBar = rs.getBoolean(id);
        }

        // The hidden SystemProperties class is read by reflection; "1" forces false, "0" forces
        // true, any other value keeps the resource result, and a failure is printed and also keeps
        // it.
        try { // check for hidden, virtual keys
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", new Class[]{String.class});
            String navBarOverride = (String) method.invoke(systemPropertiesClass, "qemu.hw.mainkeys");

            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasNavigationBar;
    }

    private void buildMenu() {
        if (null != config) {
            // Clears previous buttons so calling setConfig again rebuilds rather than appends.
            menuLayout.removeAllViews();
            int size = config.getPrimaryTitle().size();
            for (int i = 0; i < size; i++) {
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.gmacs_public_account_menu_item, null);
                ImageView spinner = (ImageView) layout.findViewById(R.id.spinner_public_account_menu_item);
                Button item = (Button) layout.findViewById(R.id.btn_public_account_menu_item);
                item.setOnClickListener(this);
                SparseArray<ArrayList<Integer>> secondaryContentIndex = config.getSecondaryContentIndex();
                // A primary item is a leaf when its secondary list is missing, empty or starts
                // with -1; a leaf gets its URL as tag, its title under the keyed tag, and no
                // spinner.
                if (secondaryContentIndex.get(i) == null || secondaryContentIndex.get(i).size() == 0 ||
                        secondaryContentIndex.get(i).get(0) == -1) {
                    item.setTag(config.getPrimaryUrl().get(i));
                    item.setTag(R.id.btn_public_account_menu_item, config.getPrimaryTitle().get(i));
                    spinner.setVisibility(View.GONE);
                } else {
                    // Items with secondary entries are tagged with their Integer index, which
                    // onClick uses to pick the popup rows.
                    item.setTag(Integer.valueOf(i));
                    spinner.setVisibility(View.VISIBLE);
                }
                item.setText(config.getPrimaryTitle().get(i));
                // Weight 1.0 gives every button the same width, which the popup x offset in
                // onClick depends on.
                menuLayout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
    }

    public interface PublicAccountMenuListener {
        /**
         * 透明度改变时通知
         */
        void onAlphaChanged(float alpha);

        /**
         * "按键盘"点击事件发生时通知
         */
        void onKeyboardClick(View view);
    }

    /**
     * Lists the secondary entries of one primary item, in content-index order.
     */
    private class ListViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int menuIndex;
        private ViewHolder holder;

        ListViewAdapter(int menuIndex) {
            super();
            this.menuIndex = menuIndex;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count equals the number of indexes stored for this menu.
            return config.getSecondaryContentIndex().get(menuIndex).size();
        }

        @Override
        public Object getItem(int position) {
            // Returns a two-element array: title at 0, URL at 1.
            String[] strings = new String[2];
            strings[0] = config.getSecondaryTitle().get(config.getSecondaryContentIndex().get(menuIndex).get(position));
            strings[1] = config.getSecondaryUrl().get(config.getSecondaryContentIndex().get(menuIndex).get(position));
            return strings;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row's holder from its tag, so only new rows are inflated.
            holder = null;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.gmacs_public_account_menuitem_layout, null);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.tv_public_account_menuitem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String[] item = (String[]) getItem(position);
            holder.titleView.setText(item[0]);
            // The row text is tagged with its URL; the item click handler in onClick reads the URL
            // from the config instead.
            holder.titleView.setTag(item[1]);
            return convertView;
        }

        private final class ViewHolder {
            private TextView titleView;
        }
    }
}
