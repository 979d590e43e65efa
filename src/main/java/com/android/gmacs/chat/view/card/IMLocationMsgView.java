/*
 * Renders a location message as a card with its address over a map picture. The picture is not
 * taken from the message. getLocationBitmap paints it once into a static bitmap that every card
 * reuses. releaseLocationBitmapCache recycles it, and the next card that needs it paints a fresh
 * one.
 */
package com.android.gmacs.chat.view.card;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.utils.GmacsUtils;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMLocationMsg;

import java.util.ArrayList;

/**
 * Location message card: the address over a map picture with a pin. The picture is drawn once and
 * shared by all location cards until the chat screen releases it.
 */
public class IMLocationMsgView extends IMMessageView {

    /**
     * Shared by all instances. It is null until first drawn and again after release, and it is
     * read and written only by the two synchronized static methods.
     */
    private static Bitmap locationBitmap;

    private TextView addressView;
    private ImageView mapView;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent, int maxWidth) {
        if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_content_right_location, parent, false);
        } else {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_content_left_location, parent, false);
        }
        addressView = (TextView) view.findViewById(R.id.tv_address);
        mapView = (ImageView) view.findViewById(R.id.iv_map);
        return view;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        // The message must be an IMLocationMsg; any other kind fails here with a
        // ClassCastException.
        IMLocationMsg locationMsg = (IMLocationMsg) this.imMessage;
        addressView.setText(locationMsg.mAddress);
        mapView.setImageBitmap(getLocationBitmap());
    }

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        return getLongClickActions(imMessage);
    }

    /**
     * Synchronized on the class, like releaseLocationBitmapCache, so creating and releasing the
     * picture do not interleave. Worked example for a 400×200 px picture: the first line runs from
     * (0,120) to (400,80), the second from (120,0) to (160,200), and the pin is centred at
     * (200,100).
     */
    private static synchronized Bitmap getLocationBitmap() {
        if (locationBitmap == null) {
            int width = GmacsUtils.dipToPixel(200);
            int height = GmacsUtils.dipToPixel(100);
            locationBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(locationBitmap);
            canvas.drawColor(Color.parseColor("#E8F0E0"));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#FFFFFF"));
            paint.setStrokeWidth(GmacsUtils.dipToPixel(6));
            canvas.drawLine(0, height * 0.6f, width, height * 0.4f, paint);
            canvas.drawLine(width * 0.3f, 0, width * 0.4f, height, paint);
            paint.setColor(Color.parseColor("#FF552E"));
            canvas.drawCircle(width / 2f, height / 2f, GmacsUtils.dipToPixel(8), paint);
        }
        return locationBitmap;
    }

    /**
     * Frees the shared map picture (when the chat screen closes).
     */
    public static synchronized void releaseLocationBitmapCache() {
        // Recycling frees the pixels at once. Nulling the field makes the next getLocationBitmap
        // paint a new picture instead of returning the recycled one.
        if (locationBitmap != null) {
            locationBitmap.recycle();
            locationBitmap = null;
        }
    }
}
