/*
 * Unpacks a zip archive into target directories and packs a list of files into a flat zip archive.
 * unZip sends entries whose parent folder is named images, in any case, to a separate images
 * directory and an entry named lic to the app files directory. All other entries go under the
 * output directory, and each target path passes through newFile. Unpacking failures are caught,
 * and their message is kept in errorString. zip lets IOException propagate.
 */
package by.evmetia.tsd.global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {
    public ZipEntry zipEntry;
    public String errorString = "";

    /**
     * Resolves the entry name against the base and compares canonical paths. For example, base
     * /data/out with entry ../x resolves to /data/x, which lacks the /data/out/ prefix and throws.
     * The trailing separator also rejects a sibling such as /data/outside.
     */
    public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return destFile;
    }

    public boolean unZip(String archive, String outputDir, String imagesDir) {
        try {
            final int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];

            ZipInputStream zis = new ZipInputStream(new FileInputStream(archive));
            try {
            for (zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
                File workFile = new File(outputDir);
                String name = zipEntry.getName();
                File f = new File(name);
                // Only the immediate parent folder name is checked. The full entry name is still
                // resolved under imagesDir, so x/images/a.jpg becomes imagesDir/x/images/a.jpg.
                if((f.getParentFile() != null) && f.getParentFile().getName().equalsIgnoreCase("images")) {
                    workFile = new File(imagesDir);
                } else if(name.equalsIgnoreCase("lic")){
                    workFile = new File(Dirs.getInstance().files);
                }
                workFile = newFile(workFile, zipEntry);
                if (zipEntry.isDirectory()) {
                    workFile.mkdirs();
                    continue;
                }
                // Creates the parent folders for entries nested in folders that have no directory
                // entry of their own.
                workFile.getParentFile().mkdirs();

                FileOutputStream fos = new FileOutputStream(workFile);
                try {
                    for (int len = zis.read(buffer); len > 0; len = zis.read(buffer)) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                }
            }
            zis.closeEntry();
            } finally {
            zis.close();
            }
        } catch (IOException ex) {
            // Returns false on the first failure; files written before it stay on disk.
            errorString = ex.getMessage();
            return false;
        }
        return true;
    }

    public void zip(String[] files, String zipFile) throws IOException {
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[2048];

            for (String file : files) {

                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, 2048);

                String fullFileName = new File(file).getAbsolutePath();
                // Only the part after the last slash becomes the entry name, so the archive is
                // flat. Two inputs with the same file name make putNextEntry throw.
                String fileName = fullFileName.substring(fullFileName.lastIndexOf("/") + 1);
                int count;

                try {
                    zipEntry = new ZipEntry(fileName);
                    out.putNextEntry(zipEntry);
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }
}
