package net.torlevo.cache.enums;

/**
 * 缓存处理策略枚举
 */
public enum CacheStrategy {
    /* 优先从缓存获取,没有结果再访问数据源，并回写至缓存 */
    READ_WRITE,

    /* 优先从缓存获取,不写缓存 */
    READ_ONLY,

    /* 不从缓存获取,直接访问数据源，结果更新到缓存 */
    WRITE_ONLY,

    /* 本地实例内存缓存，小部分变化不频繁的数据可以用，实例重启重新缓存(不推荐使用) */
    @Deprecated
    MEMORY_CACHE_ONLY,

    /* 不缓存 */
    NONE;
}
