/*
 * Both methods take over the stream they receive: try-with-resources closes it when they finish
 * and also when reading or writing throws.
 */
package com.drarania.analyze.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole streams as text, and closes them.
 */
public class IOUtil {

    public static String inputStream2String(InputStream inputStream) throws IOException {
        return inputStream2String(inputStream, "UTF-8");
    }

    /**
     * Bytes are gathered in 4096-byte chunks and decoded only at the end, so a multi-byte
     * character split across chunks still decodes correctly. An unknown charset name throws
     * UnsupportedEncodingException, which is an IOException.
     */
    public static String inputStream2String(InputStream inputStream, String charsetName) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString(charsetName);
        }
    }

    public static void stringToOutputStream(String text, OutputStream outputStream) throws IOException {
        try (OutputStream out = outputStream) {
            // Always UTF-8, matching the default of the one-argument read.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
