/*
 * Shows a QR code for the "msg" intent extra by encoding it to a bitmap on a background thread and
 * handing the bitmap back to the ImageView.
 */
package com.dortefen.college.scanner.impl.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valmevio.scanimpl.R;
import com.dortefen.wuxian.qrcodesdk.core.QRCodeEncoder;

public class Test extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);
        final ImageView imageView = findViewById(R.id.img);
        // Nothing checks for a missing extra, so a null msg goes straight to the encoder.
        final String msg = getIntent().getStringExtra("msg");
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(msg, 180);
                // post queues the runnable on the UI thread, the only thread allowed to change the
                // view.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });

            }
        }.start();
    }

}
