/*
 * A RelativeLayout that inflates a keypad layout, keeps its GridView, and builds twelve key maps
 * in phone keypad order. Both are exposed through getters, and no adapter is attached here, so
 * binding the list to the grid is left to the caller.
 */
package com.dortefen.android.wrtckit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.dortefen.android.wrtckit.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DialKeyView extends RelativeLayout {
    private GridView gridView;
    private ArrayList<Map<String, String>> keyList = new ArrayList<Map<String, String>>();

    public DialKeyView(Context context) {
        this(context, null);
    }

    public DialKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with a null parent so the returned view is the layout's own root, which is then
        // added as the only child.
        View view = View.inflate(context, R.layout.wrtc_dial_key_view, null);
        gridView = (GridView) view.findViewById(R.id.gv_keyboard);
        initKeys();
        addView(view);
    }

    private void initKeys() {
        // Letters for keys 2 to 9, read at index i - 2.
        String[] value = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        // Positions 1 to 12 produce 1 to 9, then "*", 0 and "#". Each map holds a "name" label and
        // a "letter" sub-label; the sub-label is empty for 1, "*" and "#", and is "+" for 0.
        for (int i = 1; i <= 12; i++) {
            Map<String, String> map = new HashMap<String, String>();
            if (i == 1) {
                map.put("name", String.valueOf(i));
                map.put("letter", "");
            } else if (i < 10) {
                map.put("name", String.valueOf(i));
                // For example, i = 7 reads value[5], which is "PQRS".
                map.put("letter", value[i - 2]);
            } else if (i == 10) {
                map.put("name", "*");
                map.put("letter", "");
            } else if (i == 11) {
                map.put("name", String.valueOf(0));
                map.put("letter", "+");
            } else if (i == 12) {
                map.put("name", "#");
                map.put("letter", "");
            }
            keyList.add(map);
        }
    }

    public GridView getGridView() {
        return gridView;
    }

    public ArrayList<Map<String, String>> getValueList() {
        // Returns the internal list itself, so any change the caller makes alters this view's
        // data.
        return keyList;
    }
}
