/*
 * Reads a whole file into boxed bytes and writes a byte array out as a whole file.
 */
package me.jallarix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FileUtils {

    public static Byte[] readBytes(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        // Each byte is boxed into the list, which starts with room for 8192 and grows as needed;
        // an empty file yields an empty array.
        ArrayList<Byte> bytes = new ArrayList<>(8192);
        try {
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                for (int i = 0; i < bytesRead; i++) {
                    bytes.add(buffer[i]);
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        Byte[] returnBytes = new Byte[bytes.size()];
        bytes.toArray(returnBytes);
        return returnBytes;
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        // Opening without append truncates an existing file, so its old contents are gone even if
        // the write then fails.
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(bytes, 0, bytes.length);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

}
