/*
 * Keeps the tile cache directory under a size limit and removes cache files on request.
 * manageCacheFile resets mUsedCacheSpace, sums file sizes recursively into it, and if the total
 * exceeds 5 MiB deletes files oldest-modified first until the total is at or below the limit.
 * clearAllTileCache deletes every regular file found recursively. deleteCacheDir and
 * deleteCacheFile run the rm command as a separate process and wait for it to finish.
 */
package jp.syravia;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import jp.syravia.kodairabousai.Globals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheFileManager {
    private static final String LOG_TAG = CacheFileManager.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(CacheFileManager.class);
    private File CACHE_PATH_BASE = Globals.TILE_PATH_BASE;
    private long mUsedCacheSpace;

    /**
     * Collects regular files depth-first, recursing into every subdirectory, including ones that
     * calculateDirectorySize skips; a null from listFiles adds nothing.
     */
    private List<File> getDirectoryFileList(File dir) {
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File file : children) {
                if (file.isFile()) {
                    files.add(file);
                }
                if (file.isDirectory()) {
                    files.addAll(getDirectoryFileList(file));
                }
            }
        }
        return files;
    }

    /**
     * キャッシュ削除
     */
    public void manageCacheFile() {
        // 5 * 1024 * 1024 = 5,242,880 bytes.
        long CACHE_MAX_SPACE = 5 * 1024 * 1024;  // 5 Mbyte
        mUsedCacheSpace = 0;
        calculateDirectorySize(CACHE_PATH_BASE);

        synchronized (CACHE_PATH_BASE) {
            if (mUsedCacheSpace > CACHE_MAX_SPACE) {
                logger.info("Trimming tile cache from " + mUsedCacheSpace + " to " + CACHE_MAX_SPACE);
                List<File> fileList = getDirectoryFileList(CACHE_PATH_BASE);
                File[] files = fileList.toArray(new File[0]);
                // Ascending lastModified order puts the oldest files first, so they are deleted
                // first.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f1.lastModified()).compareTo(
                                f2.lastModified());
                    }
                });

                // delete oldest files first
                for (File file : files) {
                    // Checked before each deletion, so trimming stops as soon as the total reaches
                    // the limit; e.g. a total of 6,000,000 bytes with a 1,000,000-byte oldest file
                    // stops after that one delete, at 5,000,000.
                    if (mUsedCacheSpace <= CACHE_MAX_SPACE) {
                        break;
                    }
                    long len = file.length();
                    // The length is read before deleting, and only a successful delete lowers the
                    // running total.
                    if (file.delete()) {
                        mUsedCacheSpace -= len;
                        logger.debug(file.getPath());
                    }
                }
                logger.info("Finished trimming tile cache");
            }
        }
    }

    /**
     * Deletes files only; directories, now empty, are left in place.
     */
    public void clearAllTileCache() {
        logger.info("Clear all tile caches");
        List<File> fileList = getDirectoryFileList(CACHE_PATH_BASE);
        File[] files = fileList.toArray(new File[0]);

        // delete all files
        for (File file : files) {
            if (file.delete()) {
                logger.debug(file.getPath());
            }
        }
        logger.info("Finished clearing all tile caches");
    }

    private void calculateDirectorySize(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File file : children) {
                if (file.isFile()) {
                    mUsedCacheSpace += file.length();
                }

                // Skips subdirectories whose canonical parent is not this directory, so linked
                // directories are not counted twice or walked in a loop.
                if (file.isDirectory() && !isSymbolicDirectoryLink(dir, file)) {
                    calculateDirectorySize(file);
                }
            }
        }
    }

    /**
     * True when the file's canonical parent differs from the parent's canonical path, or when
     * resolving either path throws.
     */
    private boolean isSymbolicDirectoryLink(File parentDir, File file) {
        try {
            String parentDirPath = parentDir.getCanonicalPath();
            String canonicalFileParentPath = file.getCanonicalFile().getParent();
            return !parentDirPath.equals(canonicalFileParentPath);
        } catch (IOException ignored) {
            return true;
        } catch (NoSuchElementException ignored) {
            return true;
        }
    }

    public void deleteCacheDir(Context context, String filePath) {
        Runtime rt = Runtime.getRuntime();
        String rmDirCommand = "rm -R " + filePath;
        logger.debug(rmDirCommand);
        try {
            // Waits for the removal to end, then releases the process and its streams.
            Process process = rt.exec(new String[]{"rm", "-R", filePath});
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException e) {
            // Failures are only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    public void deleteCacheFile(Context context, String filePath) {
        Runtime rt = Runtime.getRuntime();
        String rmDirCommand = "rm " + filePath;
        logger.debug(rmDirCommand);
        try {
            // Without -R, rm removes only a single file, not a directory tree.
            Process process = rt.exec(new String[]{"rm", filePath});
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

}
