/*
 * Shows one exception's message and stack trace in two text views. createIntent packs both strings
 * as extras under fixed keys, and onCreate reads them back after inflating the layout. The
 * activity is therefore meant to be started with an intent built by createIntent.
 */
package com.dortefen.rn.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dortefen.rn.R;

/**
 * 异常页面
 *
 */

public class WubaRNExceptionDetialActivity extends FragmentActivity {
    private String title;
    private String detail;
    private static final String TITLE_EXTRA = "title";
    private static final String DETAIL_EXTRA = "detail";

    public static Intent createIntent(Context context, String title, String detail) {
        Intent intent = new Intent(context, WubaRNExceptionDetialActivity.class);
        intent.putExtra(TITLE_EXTRA, title);
        intent.putExtra(DETAIL_EXTRA, detail);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_exception_detail_activity);
        // Missing extras come back as null, which a TextView shows as empty text.
        title = getIntent().getStringExtra(TITLE_EXTRA);
        detail = getIntent().getStringExtra(DETAIL_EXTRA);
        TextView titleTv = findViewById(R.id.layout_exception_detail_activity_key_msg_tv);
        titleTv.setText(title);
        TextView detailTv = findViewById(R.id.layout_exception_detail_activity_detail_msg_tv);
        detailTv.setText(detail);
    }
}
