/*
 * Reads vertex and fragment shader sources from raw resources and passes them to
 * OpenGlUtils.loadProgram, which returns 0 if compiling or linking fails.
 */
package com.zenvelor.core.util;

import android.content.Context;

/**
 * 从raw资源读取着色器源码并编译链接为GL程序。
 */
public class ShaderHelper {

    /**
     * 返回程序id，编译或链接失败时返回0。需要当前线程持有GL上下文。
     */
    public static int getProgramByShaderId(Context context, int vertexShaderId, int fragmentShaderId) {
        String vertexSource = TextResReader.readTextFileFromRes(context, vertexShaderId);
        String fragmentSource = TextResReader.readTextFileFromRes(context, fragmentShaderId);
        return OpenGlUtils.loadProgram(vertexSource, fragmentSource);
    }
}
