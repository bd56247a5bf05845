/*
 * Unpacks every file entry of a zip archive into a single folder. Each file keeps only its base
 * name, and directory entries are skipped.
 */
package lorvano.updateforchromium.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Decompress {

    //Descomprime cada archivo del zip en la carpeta, sin las carpetas del zip
    public static void unzipMyZip(String zipFile, String folder) throws IOException {
        // try-with-resources closes the archive even when one entry fails; a file that is not a
        // zip makes the ZipFile constructor throw, as RulesTest expects.
        try (ZipFile zip = new ZipFile(zipFile)) {
            byte data[] = new byte[4096];
            int count;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory())
                    continue;
                try (InputStream input = zip.getInputStream(entry);
                     OutputStream output = new FileOutputStream(new File(folder, new File(entry.getName()).getName()))) {
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                }
            }
        }
    }
}
