package me.jallarix.util;

import java.io.File;
import java.io.IOException;

public class LevelNameEditor {

    private static final byte[] LEVEL_NAME_KEY = "LevelName".getBytes();
    private static final byte[] TERMINATOR_BYTES = {0x03, 0x13, 0x00};

    /**
     * Returns false, leaving the file untouched, when the key or the terminator is not found. The
     * file needs at least five bytes, since index 4 is read first. The new name must be at most
     * 127 bytes, or parseByte throws NumberFormatException.
     */
    public static boolean replaceLevelName(File levelDatFile, String newLevelName) throws IOException {
        byte[] existingBytes = toPrimitiveBytes(FileUtils.readBytes(levelDatFile));
        byte[] newLevelNameBytes = newLevelName.getBytes();
        byte existingFileLengthByte = existingBytes[4];
        int levelNameIndex = indexOfLevelName(existingBytes);
        if (levelNameIndex == -1) {
            return false;
        }
        int terminatorIndex = indexOfTerminator(existingBytes, levelNameIndex);
        if (terminatorIndex == -1) {
            return false;
        }
        // Example: "LevelName" at index 20 gives levelNameIndex 31. A terminator at 36 means an
        // existing name of 5 bytes.
        int existingLevelNameLength = terminatorIndex - levelNameIndex;
        // Bytes 4 to 7 hold the body's length, little-endian. It changes by the same amount.
        int newFileLength = ((existingFileLengthByte & 0xFF) | (existingBytes[5] & 0xFF) << 8 | (existingBytes[6] & 0xFF) << 16 | (existingBytes[7] & 0xFF) << 24) + newLevelNameBytes.length - existingLevelNameLength;
        // A 5-byte name replaced by 8 bytes grows the array by 3.
        byte[] newBytes = new byte[existingBytes.length + (newLevelNameBytes.length - existingLevelNameLength)];
        int originalIndex = 0;
        for (int i = 0; i < newBytes.length; i++) {
            if (i == levelNameIndex) {
                // Skips the old name in the source once, where the new one begins, even when the
                // new name is empty.
                originalIndex = originalIndex + existingLevelNameLength;
            }
            if (i >= 4 && i < 8) {
                // In the example above, a length of 40 becomes 43; a carry reaches the next byte.
                newBytes[i] = (byte) ((newFileLength >> (8 * (i - 4))) & 0xFF);
                originalIndex++;
            } else if (i == (levelNameIndex - 2)) {
                newBytes[i] = Byte.parseByte(Integer.toHexString(newLevelNameBytes.length), 16);
                originalIndex++;
            } else if (i >= levelNameIndex && i < (levelNameIndex + newLevelNameBytes.length)) {
                newBytes[i] = newLevelNameBytes[i - levelNameIndex];
            } else {
                newBytes[i] = existingBytes[originalIndex];
                originalIndex++;
            }
        }
        FileUtils.writeBytes(levelDatFile, newBytes);
        return true;
    }

    private static int indexOfLevelName(byte[] bytes) {
        int index = -1;
        for (int i = 0; i < bytes.length; i++) {
            if (index != -1) {
                break;
            }
            if (bytes[i] == LEVEL_NAME_KEY[0]) {
                if (matchesAt(LEVEL_NAME_KEY, bytes, i)) {
                    // Points past the key and the two bytes after it, where the name begins. Only
                    // the first match counts.
                    index = i + LEVEL_NAME_KEY.length + 2;
                }
            }
        }
        return index;
    }

    private static int indexOfTerminator(byte[] bytes, int offset) {
        int index = -1;
        for (int i = offset; i < bytes.length; i++) {
            if (index != -1) {
                break;
            }
            if (bytes[i] == TERMINATOR_BYTES[0]) {
                if (matchesAt(TERMINATOR_BYTES, bytes, i)) {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * An empty pattern never matches, and neither does one that runs past the end of data.
     */
    private static boolean matchesAt(byte[] source, byte[] data, int offset) {
        boolean matches = false;
        for (int i = 0, index = offset; i < source.length; i++, index++) {
            if (index >= data.length || source[i] != data[index]) {
                matches = false;
                break;
            }
            if (i == source.length - 1) {
                matches = true;
            }
        }
        return matches;
    }

    private static byte[] toPrimitiveBytes(Byte[] bytes) {
        byte[] primitiveBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            primitiveBytes[i] = bytes[i];
        }
        return primitiveBytes;
    }

}
