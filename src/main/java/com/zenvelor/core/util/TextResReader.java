/*
 * Reads a raw resource as text, line by line, and joins the lines with "\n". An IOException is
 * printed, and the text read up to that point is returned.
 */
package com.zenvelor.core.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextResReader {
    public static String readTextFileFromRes(Context context, int resId)
    {
        StringBuilder builder = new StringBuilder();
        InputStream stream = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try
        {
            stream = context.getResources().openRawResource(resId);
            // No charset is given, so the bytes are decoded with the platform default charset.
            reader = new InputStreamReader(stream);
            bufferedReader = new BufferedReader(reader);
            while (true)
            {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
                // readLine strips each line terminator, so one "\n" is added back after every
                // line: "a\r\nb" becomes "a\nb\n", and an empty resource gives "".
                builder.append("\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stream != null) {
                    stream.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }
}
