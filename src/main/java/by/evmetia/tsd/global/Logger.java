/*
 * Builds a log4j logger that writes to a size-limited terminal.log in the logs directory from
 * Dirs. The root configuration is applied again on every call.
 */
package by.evmetia.tsd.global;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

/**
 * Getting logger
 */
public abstract class Logger {

    public static org.apache.log4j.Logger getLogger(final Class className) {
        final LogConfigurator logConfigurator = new LogConfigurator();
        org.apache.log4j.Logger logger = null;
        try {
            final Dirs dirs = Dirs.getInstance();
            // Without a logs directory the file name is used as a bare relative name.
            if (dirs == null || dirs.logs == null) {
                logConfigurator.setFileName("terminal.log");
            } else {
                logConfigurator.setFileName(dirs.logs + "terminal.log");
            }
            logConfigurator.setRootLevel(Level.ALL);
            logConfigurator.setLevel("org.apache", Level.ALL);
            logConfigurator.setUseFileAppender(true);
            logConfigurator.setFilePattern("%d %-5p [%c{2}::%M:%L]: %m%n");
            // The file rolls over at 5 MiB and keeps one backup, so at most about 10 MiB stays on
            // disk.
            logConfigurator.setMaxFileSize(1024 * 1024 * 5);
            logConfigurator.setMaxBackupSize(1);
            logConfigurator.setImmediateFlush(true);
            logConfigurator.configure();
            // Named by the simple class name. Any exception during setup is printed, and null is
            // returned to the caller.
            logger = org.apache.log4j.Logger.getLogger(className.getSimpleName());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return logger;
    }
}
