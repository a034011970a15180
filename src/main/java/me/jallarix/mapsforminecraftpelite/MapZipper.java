/*
 * Packs a folder tree into a zip archive, unpacks archives into a folder, and reads the top folder
 * name back from an archive's first entry. zip stores each regular file under a name that starts
 * with a slash and the source folder's name, which is the form getRootFolderName expects. The
 * public methods report I/O failures by printing the stack trace and returning false or null
 * instead of throwing.
 */
package me.jallarix.mapsforminecraftpelite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MapZipper {

    /**
     * extractAll runs on the calling thread because setRunInThread(false) makes it block, so the
     * progress monitor already holds the final result when it is read. Zip4j uses 0 as its success
     * code. A ZipException gives false.
     */
    public boolean unzip(File fileToUnzip, File destinationFolder) {
        boolean success = false;

        try {
            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(fileToUnzip);
            zipFile.setRunInThread(false);
            zipFile.extractAll(destinationFolder.getAbsolutePath());
            success = zipFile.getProgressMonitor().getResult() == 0;
        } catch (net.lingala.zip4j.exception.ZipException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Every regular file below sourceFolder is collected first and then written one by one.
     * Directories are not stored as entries, so empty folders are left out of the archive. Returns
     * true once the stream is closed and false after an IOException.
     */
    public Boolean zip(File sourceFolder, File destinationZipFile) {
        ArrayList<File> filesToZip = new ArrayList<>();
        collectFiles(sourceFolder, filesToZip);

        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutputStream = null;

        try {
            final int BUFFER = 4096;
            fileOutputStream = new FileOutputStream(destinationZipFile);
            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            for (File fileToZip : filesToZip) {
                // entry names are relative to the source folder's parent, so they start with the folder's name
                ZipEntry zipEntry = new ZipEntry(fileToZip.getAbsolutePath().split(java.util.regex.Pattern.quote(sourceFolder.getParent()))[1]);
                // For sourceFolder /sdcard/games/World, the parent /sdcard/games is quoted so its
                // characters match literally. Splitting /sdcard/games/World/db/a.ldb on it gives
                // an empty piece and "/World/db/a.ldb", and the second piece becomes the entry
                // name.
                zipOutputStream.putNextEntry(zipEntry);

                FileInputStream fileInputStream = new FileInputStream(fileToZip);
                try {
                    byte[] buffer = new byte[BUFFER];
                    int len;
                    // read returns how many bytes it actually filled, so only len bytes are
                    // written. The buffer holds up to BUFFER bytes per pass.
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        zipOutputStream.write(buffer, 0, len);
                    }

                    // Each entry is closed before the next putNextEntry starts a new one.
                    zipOutputStream.closeEntry();
                } finally {
                    fileInputStream.close();
                }
            }

            // Closing finishes the archive by writing the zip's central directory. The finally
            // block closes both streams again on every path, including after an exception.
            zipOutputStream.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Reads only the first entry and returns the text between its first character and the next
     * slash, e.g. "/World/level.dat" gives "World". Returns null on IOException or when the zip
     * has no entry.
     */
    public String getRootFolderName(File zipFile) {
        InputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            fileInputStream = new FileInputStream(zipFile);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));

            ZipEntry zipEntry = zipInputStream.getNextEntry();
            if (zipEntry == null) {
                return null;
            }
            // Relies on the name form that zip writes: a leading slash, the folder name, then
            // another slash. indexOf starts at 1 so that it skips the leading slash.
            return zipEntry
                    .getName()
                    .substring(1, zipEntry.getName().indexOf("/", 1));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Depth-first walk that adds every non-directory file below folder to files. folder must be an
     * existing directory, because File.listFiles returns null otherwise.
     */
    private void collectFiles(File folder, List<File> files) {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                collectFiles(file, files);
            } else {
                files.add(file);
            }
        }
    }
}
