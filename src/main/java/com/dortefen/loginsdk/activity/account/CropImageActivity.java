/*
 * onCreate picks an output file and starts the camera or the gallery. onActivityResult takes the
 * returned image, passes it through process, and finishes with the resulting uri. The output file
 * survives recreation through the saved state, because the camera writes into it and process may
 * overwrite it with the crop. If starting the picker fails, or reading or cropping the image
 * fails, the page answers RESULT_FIRST_USER; a cancelled picker answers RESULT_CANCELED.
 */
package com.dortefen.loginsdk.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.dortefen.loginsdk.utils.FileUtils;
import com.dortefen.loginsdk.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes a photo (soucceType 1) or picks one from the gallery (0); with need-crop it is cut to a
 * centered square of crop-size pixels. Answers RESULT_OK with the image file's uri under
 * MediaStore.EXTRA_OUTPUT.
 */
public class CropImageActivity extends Activity {
    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_CAMERA = 2;
    private File output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // recreated while the camera or gallery is up: its result comes to this page
            output = (File) savedInstanceState.getSerializable("output");
            return;
        }
        // The name carries a timestamp and the file sits in the SDK's image directory, so repeated
        // captures get separate files.
        output = new File(FileUtils.getDirectory(this, "image"), "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            if (getIntent().getIntExtra("soucceType", 0) == 1) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera receives a content uri for the output file through the FileProvider
                // authority package name + ".fileprovider". If that provider is not declared,
                // getUriForFile throws and the catch below ends the page with RESULT_FIRST_USER.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", output));
                startActivityForResult(intent, REQUEST_CAMERA);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK);
            }
        } catch (Exception e) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // A gallery pick returns its own uri in data. For the camera, or for a pick that returns
        // no data, the image is read from the output file.
        Uri source = requestCode == REQUEST_PICK && data != null ? data.getData() : Uri.fromFile(output);
        Uri result = process(source);
        Intent answer = new Intent();
        answer.putExtra(MediaStore.EXTRA_OUTPUT, result);
        // A null uri from process becomes RESULT_FIRST_USER; the answer intent still carries the
        // null extra.
        setResult(result != null ? RESULT_OK : RESULT_FIRST_USER, answer);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("output", output);
    }

    private Uri process(Uri source) {
        if (source == null) {
            return null;
        }
        // Without need-crop the source uri is returned unchanged; for a gallery pick that is the
        // picker's uri, not the output file.
        if (!getIntent().getBooleanExtra("need-crop", false)) {
            return source;
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            // Worked example: a 4000x3000 image gives side 3000 and offsets x=(4000-3000)/2=500,
            // y=0. That 3000x3000 square is then scaled to crop-size, 400x400 by default.
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            int size = getIntent().getIntExtra("crop-size", 400);
            Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
            out = new FileOutputStream(output);
            // The crop overwrites the output file, even when the camera wrote the source into that
            // same file; the source has already been fully decoded by this point.
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(output);
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

}
