package com.norvarix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Makes the files a test needs under the code's fixed /sdcard paths, and removes them with every
 * folder it had to make, leaving what was there before.
 */
public class SdcardFiles {
    private final Deque<File> created = new ArrayDeque<>();

    /** Marks a path (and its missing folders) that the code under test may make, for removal. */
    public File claim(String path) {
        File f = new File(path);
        // Missing parents are pushed deepest first, so iteration makes them top down; removeAll
        // pops the file before its folders and each folder before its parent.
        Deque<File> missing = new ArrayDeque<>();
        for (File p = f.getParentFile(); p != null && !p.exists(); p = p.getParentFile()) {
            missing.push(p);
        }
        for (File p : missing) {
            p.mkdir();
            created.push(p);
        }
        // A file already there is not recorded and survives removeAll, though make still
        // overwrites its contents.
        if (!f.exists()) {
            created.push(f);
        }
        return f;
    }

    public File make(String path, byte[] data) throws IOException {
        File f = claim(path);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    public File make(String path, String text) throws IOException {
        return make(path, text.getBytes("UTF-8"));
    }

    public void removeAll() {
        while (!created.isEmpty()) {
            delete(created.pop());
        }
    }

    /**
     * Contents go first, since the code under test may fill a claimed folder; listFiles gives null
     * for a plain file.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
