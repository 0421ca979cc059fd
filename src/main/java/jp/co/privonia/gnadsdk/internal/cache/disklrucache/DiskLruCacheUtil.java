/*
 * Holds the US-ASCII charset for the cache package. The private constructor blocks instances.
 */
package jp.co.privonia.gnadsdk.internal.cache.disklrucache;

import java.nio.charset.Charset;

final class DiskLruCacheUtil {
    static final Charset CHARSET = Charset.forName("US-ASCII");

    private DiskLruCacheUtil() {
    }
}
