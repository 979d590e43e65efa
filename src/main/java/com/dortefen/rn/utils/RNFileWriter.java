/*
 * Writes a string to a file as UTF-8 and reports success as a boolean.
 */
package com.dortefen.rn.utils;

import com.dortefen.rn.common.log.WubaRNLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes text (INFO files) into a bundle file, replacing what it held.
 */
public class RNFileWriter {

    public boolean write(String content, File file) {
        if (content == null || file == null) {
            return false;
        }
        try {
            // Files.write with no options creates the file, or truncates it first; an IOException
            // is logged and gives false.
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            WubaRNLogger.e(e);
            return false;
        }
    }
}
