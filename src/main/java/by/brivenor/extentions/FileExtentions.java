/*
 * File helpers for emptying a local directory tree, copying files locally or to and from SMB
 * shares through jcifs, and turning a byte count into a readable size string. Directory cleaning
 * recurses depth first, so each directory is emptied before its own delete is attempted.
 */
package by.brivenor.extentions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.io.IOUtils;

public class FileExtentions
{
    private void cleanDirectoryRecursive(final File dir)
    {
        // The directory passed in is kept; only its children go through the deleting recursion.
        if (dir.exists() && dir.isDirectory())
        {
            final File[] files = dir.listFiles();
            for (final File file : files)
            {
                cleanSubDirectoryRecursive(file);
            }
        }
    }

    public void cleanDirectoryRecursive(final String cPath)
    {
        cleanDirectoryRecursive(new File(cPath));
    }

    private void cleanSubDirectoryRecursive(final File dir)
    {
        if (dir.exists() && dir.isDirectory())
        {
            final File[] files = dir.listFiles();
            for (final File file : files)
            {
                cleanSubDirectoryRecursive(file);
            }
        }
        // Runs for files and directories alike, and only after the children are gone, because
        // File.delete fails on a non-empty directory.
        dir.delete();
    }

    public void copyFile(final File src, final File dst) throws IOException
    {
        try (final FileInputStream fis = new FileInputStream(src);
             final FileOutputStream fos = new FileOutputStream(dst, false))
        {
            final FileChannel source = fis.getChannel();
            final FileChannel destination = fos.getChannel();

            // Copies from offset zero through the source size in one channel transfer; the output
            // was opened without append, so any existing content is replaced.
            source.transferTo(0, source.size(), destination);
        }
    }

    public void copyFileFromSmb(final SmbFile src, final File dst) throws IOException
    {
        try (final SmbFileInputStream fis = new SmbFileInputStream(src);
             final FileOutputStream fos = new FileOutputStream(dst))
        {
            // The whole remote file is read into memory before it is written out.
            fos.write(IOUtils.toByteArray(fis));
        }
    }

    public void copyFileToSmb(final File src, final SmbFile dst) throws IOException
    {
        try (final FileInputStream fis = new FileInputStream(src);
             final SmbFileOutputStream fos = new SmbFileOutputStream(dst))
        {
            fos.write(IOUtils.toByteArray(fis));
        }
    }

    public String readableByteCount(final long bytes, final boolean si)
    {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the power of the unit: for 1536 bytes in binary mode, log(1536)/log(1024) is
        // about 1.06, so exp is 1, the prefix is Ki, and the result is 1.5 KiB.
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
