/*
 * Displays a QR code for the text in the msg extra, with up to three optional text lines and a
 * close button that finishes the activity. The encoding runs on a new background thread, and the
 * bitmap is handed back through the ImageView's post, so it is set on the main thread.
 */
package com.dortefen.college.scanner.impl.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valmevio.scanimpl.R;
import com.dortefen.wuxian.qrcodesdk.core.QRCodeEncoder;

/**
 * Shows the QR code of the "msg" extra under a title, a subtitle and a description (the extras of
 * the same names; an empty one is hidden).
 */
public class CreateQRCodeActivity extends AppCompatActivity {
    /**
     * Size passed to QRCodeEncoder for every generated code.
     */
    private static final int QR_SIZE = 600;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_qr);
        showText(R.id.qr_title, getIntent().getStringExtra("title"));
        showText(R.id.qr_subtitle, getIntent().getStringExtra("subtitle"));
        showText(R.id.qr_desc, getIntent().getStringExtra("desc"));
        findViewById(R.id.qr_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final ImageView qrImage = findViewById(R.id.qr_image);
        final String msg = getIntent().getStringExtra("msg");
        // Encoding stays off the main thread, so the layout appears before the code is ready.
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(msg, QR_SIZE);
                qrImage.post(new Runnable() {
                    @Override
                    public void run() {
                        qrImage.setImageBitmap(bitmap);
                    }
                });
            }
        }.start();
    }

    private void showText(int id, String text) {
        TextView view = findViewById(id);
        // A null or empty extra hides the view with GONE, so the layout closes up instead of
        // leaving a blank line.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }
}
