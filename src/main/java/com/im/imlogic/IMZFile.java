/*
 * Wraps one ZipOutputStream through a fixed order of calls: open creates the target file, addFile
 * and addPath append entries, close finishes it, and remove also deletes the file. mZip is
 * non-null exactly while the zip is open, and every open or add call checks it first, so a call
 * made out of order returns a negative code instead of throwing. mFile stays set after close so
 * remove can still delete the output. I/O failures come back as negative codes.
 */
package com.im.imlogic;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes one zip file: open, add directories and files, close. Entry names never start with "/",
 * so the prefix "/IM/logs/" stores a file as "IM/logs/name".
 */
public class IMZFile {
    /**
     * The output file; it is set only after a successful open and kept after close so remove can
     * delete it.
     */
    private File            mFile;
    private ZipOutputStream mZip;

    /**
     * Opens path for writing. With create, a file already at path is replaced
     * and missing parent directories are made; without it, path must be free and its parent must
     * exist. Returns 0, or -1 for an empty path, -2 when already open, -3 when path is taken, -4
     * when the parent is missing, -5 when the file cannot be created.
     */
    public int open(String path, boolean create) {
        if (path == null || path.isEmpty()) {
            return -1;
        }
        if (mZip != null) {
            return -2;
        }
        File file = new File(path);
        // An existing path fails unless create is set, the path is a regular file and the delete
        // works; an existing directory always fails with -3.
        if (file.exists() && !(create && file.isFile() && file.delete())) {
            return -3;
        }
        // getAbsoluteFile gives a bare name such as "a.zip" a parent, the working directory, so
        // the parent check still applies to it.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !(create && parent.mkdirs())) {
            return -4;
        }
        try {
            // FileOutputStream reports a file it cannot create as FileNotFoundException, which is
            // an IOException, hence -5.
            mZip = new ZipOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            return -5;
        }
        mFile = file;
        return 0;
    }

    /**
     * Adds every file under the directory srcPath that filter accepts (null: all) as dstPrefix +
     * its path relative to srcPath, descending at most maxDepth levels (0: no limit). Returns the
     * number of files added, or -1 when not open, -2 when srcPath is not a directory.
     */
    public int addPath(String srcPath, FileFilter filter, String dstPrefix, int maxDepth) {
        if (mZip == null) {
            return -1;
        }
        File dir = srcPath == null ? null : new File(srcPath);
        if (dir == null || !dir.isDirectory()) {
            return -2;
        }
        // The prefix always ends in exactly one added slash unless it is empty: "IM/logs" becomes
        // "IM/logs/".
        String prefix = dstPrefix == null ? "" : dstPrefix;
        if (!prefix.isEmpty() && !prefix.endsWith("/")) {
            prefix += "/";
        }
        return addTree(dir, filter, prefix, 1, maxDepth);
    }

    /**
     * depth is the level of dir, starting at 1 for the srcPath directory itself.
     */
    private int addTree(File dir, FileFilter filter, String prefix, int depth, int maxDepth) {
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read, and that subtree then adds
        // nothing.
        if (children == null) {
            return 0;
        }
        int added = 0;
        for (File child : children) {
            if (child.isDirectory()) {
                // With maxDepth 1 the top directory is at depth 1 and 1 < 1 fails, so only its own
                // files are added; with maxDepth 2, files one folder down are added too.
                if (maxDepth <= 0 || depth < maxDepth) {
                    added += addTree(child, filter, prefix + child.getName() + "/", depth + 1, maxDepth);
                }
            } else if ((filter == null || filter.accept(child)) && addFile(child.getPath(), prefix + child.getName()) == 0) {
                added++;
            }
        }
        return added;
    }

    /**
     * Adds the file srcPath as entryName (its own name when empty). Returns 0, or -1 when not open,
     * -2 when srcPath is not a file (or is this zip), -3 when it cannot be read or the name is taken.
     */
    public int addFile(String srcPath, String entryName) {
        if (mZip == null) {
            return -1;
        }
        File src = srcPath == null ? null : new File(srcPath);
        // Refusing the zip's own path keeps a zip written inside srcPath from being read into
        // itself.
        if (src == null || !src.isFile() || src.getAbsoluteFile().equals(mFile.getAbsoluteFile())) {
            return -2;
        }
        String name = (entryName == null || entryName.isEmpty()) ? src.getName() : entryName;
        // Leading slashes are removed one by one: "//IM/x" becomes "IM/x".
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        try (InputStream in = new FileInputStream(src)) {
            // A name already used in this zip makes putNextEntry throw ZipException, which is an
            // IOException and so returns -3.
            mZip.putNextEntry(new ZipEntry(name));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                mZip.write(buffer, 0, n);
            }
            mZip.closeEntry();
            return 0;
        } catch (IOException e) {
            return -3;
        }
    }

    /** Finishes the zip. Returns 0, or -1 when not open, -2 when it cannot be written. */
    public int close() {
        if (mZip == null) {
            return -1;
        }
        try {
            mZip.close();
            return 0;
        } catch (IOException e) {
            return -2;
        } finally {
            // mZip is cleared even when close fails, so the instance can be opened again; mFile is
            // kept.
            mZip = null;
        }
    }

    /** Closes the zip if open and deletes the file it wrote. */
    public void remove() {
        // A -1 from close, returned when the zip is not open, is ignored here.
        close();
        if (mFile != null) {
            mFile.delete();
            mFile = null;
        }
    }
}
