package com.dortefen.mis.router.apt;

import com.valmevio.imagepickerimpl.providers.ImageBase64SaveProvider;
import com.valmevio.imagepickerimpl.providers.ImageGalleryProvider;
import com.valmevio.imagepickerimpl.providers.SelectImageProvider;
import com.valmevio.imagepickerimpl.providers.SelectUserImageProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class ImagepickerimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://kit/selectPicture", SelectImageProvider.class);
        // The circle-picture key maps to SelectUserImageProvider rather than SelectImageProvider,
        // so the two selection keys reach different classes.
        map.put("college://kit/selectCirclePicture", SelectUserImageProvider.class);
        map.put("college://kit/openImageGallery",ImageGalleryProvider.class);
        map.put("college://picture/saveBase64Image", ImageBase64SaveProvider.class);
    }
}
