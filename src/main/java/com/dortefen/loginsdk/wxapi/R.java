package com.dortefen.loginsdk.wxapi;

final public class R {
    private R() {
    }


    final public static class style {
        private style() {
        }

        final public static int WXAuth_Theme_Translucent = 2131886741;
    }
}
