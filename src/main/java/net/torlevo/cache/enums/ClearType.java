package net.torlevo.cache.enums;

/**
 * Tells RedisCacheHandle.cacheClear which delete path each item takes.
 */
public enum ClearType {
    /* key 方式清除 */
    KEY,

    /* hash map item 方式清除 */
    HASH_ITEM,

    /* 多个key清除 */
    KEYS;
}
