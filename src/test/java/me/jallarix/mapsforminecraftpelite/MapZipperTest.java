/*
 * Checks MapZipper on a real temporary world folder whose name contains a space. zip must store
 * the files under the folder's own name, and getRootFolderName must read that name back from the
 * archive. unzip into another folder must then recreate the same bytes under that name, including
 * a file inside a subfolder.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapZipperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipKeepsTheFolderNameAndUnzipRestoresTheFiles() throws Exception {
        File world = tmp.newFolder("maps", "Sky World");
        new File(world, "db").mkdir();
        Files.write(new File(world, "level.dat").toPath(), new byte[]{8, 0, 1, 2});
        Files.write(new File(world, "db/000001.ldb").toPath(), "ldb".getBytes());
        File zip = new File(tmp.getRoot(), "world.zip");
        MapZipper zipper = new MapZipper();

        assertTrue(zipper.zip(world, zip));
        assertEquals("Sky World", zipper.getRootFolderName(zip));

        File out = tmp.newFolder("out");
        assertTrue(zipper.unzip(zip, out));
        assertArrayEquals(new byte[]{8, 0, 1, 2}, Files.readAllBytes(new File(out, "Sky World/level.dat").toPath()));
        assertArrayEquals("ldb".getBytes(), Files.readAllBytes(new File(out, "Sky World/db/000001.ldb").toPath()));
    }
}
