/*
 * Keeps downloaded media in a disk LRU cache under the app cache directory, keyed by an MD5 hash
 * of the URL. init opens the single process-wide cache once, and it must have succeeded before the
 * other methods are used. putToDisk streams a body into an entry, containsKeyDiskCache checks for
 * it, and getFilePathDiskCache gives the stored file's path. init, putToDisk, containsKeyDiskCache
 * and clearCache synchronize on the class. clearCache deletes every entry and reopens an empty
 * cache in the same directory.
 */
package jp.co.privonia.gnadsdk.internal.cache;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * 動画ファイルのディスクキャッシュ(アプリのキャッシュディレクトリ)
 */
public class GNSCacheService {

    private static final String TAG = "GNSCacheService";

    /** キャッシュの上限 (100MB) */
    private static final long CACHE_SIZE = 100L * 1024 * 1024;

    private static DiskLruCache diskLruCache;

    public static synchronized void init(Context context) {
        if (diskLruCache != null) {
            return;
        }
        try {
            // Uses app version 1 and one value per entry. Once stored data passes CACHE_SIZE, the
            // library evicts the least recently used entries. If opening fails, the field stays
            // null and a later init tries again.
            diskLruCache = DiskLruCache.open(new File(context.getCacheDir(), "gns_media"), 1, 1, CACHE_SIZE);
        } catch (IOException e) {
            GNAdLogger.getInstance().debug_e(TAG, "init failed " + e.getMessage());
        }
    }

    public static long getCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * URLの内容をキャッシュに書き込む
     *
     * @return 書き込めた場合true
     */
    public static synchronized boolean putToDisk(String url, InputStream in) {
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another editor holds the same key, and that is reported as a
            // failed write.
            editor = diskLruCache.edit(keyOf(url));
            if (editor == null) {
                return false;
            }
            // The try-with-resources closes the stream before commit, so the whole body is flushed
            // into the entry file first.
            try (OutputStream out = editor.newOutputStream(0)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            // Commit publishes the entry. The input stream is left open for the caller.
            editor.commit();
            return true;
        } catch (IOException e) {
            GNAdLogger.getInstance().debug_e(TAG, "putToDisk failed " + e.getMessage());
            try {
                if (editor != null) {
                    // Abort discards a partly written value so no half file becomes readable. An
                    // error while aborting is ignored because false is returned anyway.
                    editor.abort();
                }
            } catch (IOException ignore) {
            }
            return false;
        }
    }

    public static synchronized boolean containsKeyDiskCache(String url) {
        // The snapshot is closed at once, since only its presence matters.
        try (DiskLruCache.Snapshot snapshot = diskLruCache.get(keyOf(url))) {
            return snapshot != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return キャッシュされたファイルの絶対パス
     */
    public static String getFilePathDiskCache(String url) {
        // Builds the path without touching the cache. Value 0 of a key is stored as key.0 in the
        // cache directory, so the file is there only if that entry was committed and not evicted.
        return new File(diskLruCache.getDirectory(), keyOf(url) + ".0").getAbsolutePath();
    }

    public static synchronized void clearCache() {
        try {
            File directory = diskLruCache.getDirectory();
            // delete closes the cache and removes its files, so the instance must be reopened
            // before any further use.
            diskLruCache.delete();
            diskLruCache = DiskLruCache.open(directory, 1, 1, CACHE_SIZE);
        } catch (IOException e) {
            GNAdLogger.getInstance().debug_e(TAG, "clearCache failed " + e.getMessage());
        }
    }

    /**
     * DiskLruCacheのキー([a-z0-9_-]{1,64})としてURLのMD5を使う
     */
    private static String keyOf(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the 16-byte digest as a positive number, and %032x
            // pads it to 32 lowercase hex digits. A digest starting with byte 0x0a still yields a
            // key beginning with 0a, not a.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
