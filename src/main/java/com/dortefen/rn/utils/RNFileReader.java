package com.dortefen.rn.utils;

import com.dortefen.rn.common.log.WubaRNLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a bundle file (config.json, INFO, manifest.json, a bundle) as UTF-8 text.
 */
public class RNFileReader {

    /**
     * "" when the file is null, missing or unreadable.
     */
    public String readContent(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            WubaRNLogger.e(e);
            return "";
        }
    }
}
