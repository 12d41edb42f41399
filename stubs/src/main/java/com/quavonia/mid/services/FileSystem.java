// Stand-in for the MID Server's file system service (com.quavonia.mid.services.FileSystem): work files live
// under the directory named by the system property mid.work.dir (default "work").
package com.quavonia.mid.services;

import java.io.File;

public class FileSystem {

    private static final String WORK_DIR_PROPERTY = "mid.work.dir";

    private static final FileSystem fFileSystem = new FileSystem();

    private FileSystem() {
    }

    public static FileSystem get() {
        return fFileSystem;
    }

    /** The file work-dir/dir/name; its parent folder is created if missing. */
    public File getWorkFile(String dir, String name) {
        File folder = new File(System.getProperty(WORK_DIR_PROPERTY, "work"), dir);
        folder.mkdirs();
        return new File(folder, name);
    }
}
