/*
 * Decodes barcodes from camera frame bytes with one shared zxing MultiFormatReader. setEngineType
 * installs the decode hints, and processData decodes one frame, trying two binarizers in turn.
 * Both methods lock the reader, so a hint change never lands in the middle of a decode.
 */
package com.dortefen.wuxian.qrcodesdk.core;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The scan view with zxing as its decoder. Engine type ENGINE_ALL reads every format zxing knows,
 * ENGINE_QR (the default) QR codes only.
 */
public class QRCodeView extends BaseQRCodeView {
    public static final int ENGINE_ALL = 1;
    public static final int ENGINE_QR = 2;

    /**
     * decodeWithState uses the hints last set here, so all decoding goes through this one
     * instance.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setEngineType(ENGINE_QR);
    }

    public void setEngineType(int engineType) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // ENGINE_ALL allows every BarcodeFormat; any other value, not only ENGINE_QR, limits
        // decoding to QR_CODE.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, engineType == ENGINE_ALL
                ? EnumSet.allOf(BarcodeFormat.class) : Collections.singleton(BarcodeFormat.QR_CODE));
        synchronized (reader) {
            reader.setHints(hints);
        }
    }

    @Override
    protected String processData(byte[] data, int width, int height) {
        // Reads the first width*height bytes as a luminance plane covering the whole frame, with
        // no crop and no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        synchronized (reader) {
            try {
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                return result.getText();
            } catch (Exception e) {
                // A frame the hybrid binarizer cannot read gets a second try with the
                // global-histogram binarizer; null comes back only when both fail.
                try {
                    Result result = reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
                    return result.getText();
                } catch (Exception e2) {
                    return null;
                }
            } finally {
                // Runs after either return and clears the reader's state before the next frame.
                reader.reset();
            }
        }
    }
}
