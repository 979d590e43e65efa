package com.valmevio.imagepickerapi.routerpath;

public class ImagePickerServicePath {
    public static final String SCHEME = "college://";

    public static final String SELECT_PICTURE_PATH = SCHEME + "kit/selectPicture";

    public static final String SELECT_CIRCLE_PICTURE_PATH = SCHEME + "kit/selectCirclePicture";

    public static final String OPEN_IMAGE_GALLERY_PATH = SCHEME + "kit/openImageGallery";

    public static final String SAVE_BASE64_IMAGE_PATH = SCHEME+"picture/saveBase64Image";

}
