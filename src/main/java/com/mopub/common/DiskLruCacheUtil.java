package com.mopub.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Shared constants of the disk cache.
 */
class DiskLruCacheUtil {
    /** The cache journal's charset. */
    static final Charset US_ASCII = StandardCharsets.US_ASCII;
}
