/*
 * Builds level.dat images in memory and checks LevelNameEditor.replaceLevelName against them. A
 * successful rewrite must equal, byte for byte, a file built with the new name. A file whose key
 * or following tag header is not found must return false and stay unchanged.
 */
package me.jallarix.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LevelNameEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** level.dat: 8-byte header (version, body length; int32 LE), then the LE NBT body. */
    private static byte[] levelDat(String name) {
        return levelDat(name, 0);
    }

    /** pad: zero bytes added at the end of the body. */
    private static byte[] levelDat(String name, int pad) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // NBT compound tag (0x0A) with an empty name; the NBT lengths here are little-endian
        // shorts.
        body.write(0x0A); body.write(0); body.write(0);
        // String tag (0x08) whose name is the 9-byte key.
        body.write(0x08); body.write(9); body.write(0);
        body.write("LevelName".getBytes(), 0, 9);
        byte[] nameBytes = name.getBytes();
        // The name length is written as one low byte followed by a zero, so names can be up to 255
        // bytes.
        body.write(nameBytes.length); body.write(0);
        body.write(nameBytes, 0, nameBytes.length);
        // An int tag (0x03) with a 19-byte (0x13) name; these three bytes are what the editor must
        // find after the name.
        body.write(0x03); body.write(0x13); body.write(0);
        body.write("LimitedWorldOriginX".getBytes(), 0, 19);
        body.write(new byte[]{0x10, 0x20, 0x30, 0x40, 0x00}, 0, 5);
        body.write(new byte[pad], 0, pad);
        byte[] b = body.toByteArray();
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        // Header: version 8, then the body length taken from its two low bytes, so bodies can be
        // up to 65535 bytes.
        dat.write(new byte[]{8, 0, 0, 0, (byte) b.length, (byte) (b.length >> 8), 0, 0}, 0, 8);
        dat.write(b, 0, b.length);
        return dat.toByteArray();
    }

    private File file(byte[] bytes) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void replacesTheNameAndItsLengthsWithALongerShorterNonAsciiOrEmptyName() throws Exception {
        String[][] cases = {{"Old", "My Longer World"}, {"A long old name", "Short"}, {"Old", "Wörld Ünder"}, {"Old", ""}};
        for (String[] c : cases) {
            File f = file(levelDat(c[0]));
            assertTrue(LevelNameEditor.replaceLevelName(f, c[1]));
            // The name's length, the header's body length and the bytes after the name all as in a file
            // written with the new name.
            assertArrayEquals(c[1], levelDat(c[1]), Files.readAllBytes(f.toPath()));
        }
        // A body of 252 bytes grows to 264: the length's carry reaches header byte 5.
        File f = file(levelDat("Old", 205));
        assertTrue(LevelNameEditor.replaceLevelName(f, "My Longer World"));
        assertArrayEquals(levelDat("My Longer World", 205), Files.readAllBytes(f.toPath()));
    }

    @Test
    public void missingKeyOrTerminatorLeavesTheFileUntouched() throws Exception {
        byte[] noKey = levelDat("World");
        noKey[14] = 'l'; // "LevelName" -> "levelName"
        byte[] noTerminator = levelDat("World");
        noTerminator[31] = 0x14; // 0x03 0x13 0x00 -> 0x03 0x14 0x00
        // A lone 0x03 as the final byte looks like the start of a terminator with nothing after
        // it; the editor must still return false.
        byte[] endsLikeATerminator = noTerminator.clone();
        endsLikeATerminator[endsLikeATerminator.length - 1] = 0x03;
        for (byte[] bytes : new byte[][]{noKey, noTerminator, endsLikeATerminator}) {
            File f = file(bytes);
            assertFalse(LevelNameEditor.replaceLevelName(f, "New name"));
            assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
        }
    }
}
