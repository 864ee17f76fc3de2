/*
 * Keeps one process-wide Guava cache that lets repeated requests share loaded values, each wrapped
 * in a DelayOptional holding a logical expiry time, an access counter and the Optional data. After
 * the logical expiry, get hands null to exactly one caller through a compare-and-set on the
 * counter, so that caller reloads while the others keep receiving the old data until the next set.
 * With the seconds-based initCacheSetting, Guava keeps entries for expireSeconds plus
 * delayExpireSeconds, which leaves room for that stale period. A thread-local switch tells callers
 * whether to read or write the cache. Hash-style entries hold a synchronized map of fields under
 * one key.
 */
package net.torlevo.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.torlevo.cache.bean.DelayOptional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于google guava 本地cache, 实现超时时间内重复请求的全局cache(相当于重复请求共享一份数据)
 *
 */
public class GlobalCacheHolder {

    private static final Logger logger = LoggerFactory.getLogger(GlobalCacheHolder.class);

    private static final Integer DEFAULT_MAX_SIZE = 10_000;

    /**
     * The default Guava lifetime matches expireSeconds below, so under the defaults the logical
     * and physical expiry fall at about the same moment.
     */
    private static final Integer DEFAULT_EXPIRE_TIME_MINUTES = 1;

    private static Cache<String, DelayOptional<Optional<Object>>> cache;

    static {
        cache = CacheBuilder.newBuilder()
                .maximumSize(DEFAULT_MAX_SIZE)
                .expireAfterWrite(DEFAULT_EXPIRE_TIME_MINUTES, TimeUnit.MINUTES).build();
    }

    private static final ThreadLocal<Boolean> cacheSwitch = new ThreadLocal<>();

    /**
     * Sixty seconds by default, kept in step with the static cache. It is read by set to compute
     * each entry's logical expiry.
     */
    private static Integer expireSeconds = DEFAULT_EXPIRE_TIME_MINUTES * 60;

    private static Integer delayExpireSeconds;

    /**
     * 初始化设置Guava配置
     *
     * @param maxSize
     * @param expireTime
     * @param timeUnit
     */
    public static void initCacheSetting(Integer maxSize, Integer expireTime, TimeUnit timeUnit) {
        // toSeconds truncates, so 1500 milliseconds becomes 1 second of logical expiry while Guava
        // still keeps the entry for 1500 ms.
        GlobalCacheHolder.expireSeconds = (int) timeUnit.toSeconds(expireTime);
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expireTime, timeUnit)
                .build();
    }

    /**
     * 初始化设置Guava配置
     *
     * @param maxSize
     * @param expireSeconds
     * @param delayExpireSeconds 必填，keep alive时长
     */
    public static void initCacheSetting(Integer maxSize, Integer expireSeconds, Integer delayExpireSeconds) {
        GlobalCacheHolder.expireSeconds = expireSeconds;
        GlobalCacheHolder.delayExpireSeconds = delayExpireSeconds;
        // For example, 60 and 30 give a logical expiry 60 s after a put, while Guava keeps the
        // entry for 90 s, leaving 30 s in which stale data can be served during a reload.
        Integer expireTime = expireSeconds + delayExpireSeconds;
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expireTime, TimeUnit.SECONDS)
                .build();
    }
    /**
     * 设置global cache拦截请求开关
     *
     * @param value
     */
    public static void setGlobalCacheThreadSwith(boolean value) {
        cacheSwitch.set(value);
    }

    /**
     * A thread-local value stays with its thread until removed, so pooled threads carry the switch
     * into their next task unless this is called.
     */
    public static void removeGlobalCacheThreadSwitch() {
        cacheSwitch.remove();
    }

    public static boolean cacheReadable() {
        Boolean switchValue = cacheSwitch.get();
        // An unset switch counts as off, and cacheWriteable below applies the same rule.
        if (Objects.isNull(switchValue)) {
            return false;
        } else {
            return switchValue;
        }
    }

    public static boolean cacheWriteable() {
        Boolean switchValue = cacheSwitch.get();
        if (Objects.isNull(switchValue)) {
            return false;
        } else {
            return switchValue;
        }
    }

    /**
     * 简单key cache的取
     *
     * @param key
     * @return
     */
    public static Optional<Object> get(String key) {
        DelayOptional<Optional<Object>> data = cache.getIfPresent(key);
        if (Objects.isNull(data)) {
            // A null result means a miss and is kept apart from Optional.empty(), which is a
            // cached absence.
            return null;
        }
        // Zero means no caller has claimed the reload yet. Once one has, later callers skip this
        // block and get the stale data.
        if (data.getAccess().get() < 1) {
            if (System.currentTimeMillis() > data.getExpireTime()) {
                // 客户端让解决穿透的请求去取数据
                if (data.getAccess().compareAndSet(0, 1)) {
                    return null;
                }
            }
        }
        return data.getData();
    }

    /**
     * 简单key cache的放
     *
     * @param key
     * @param value
     */
    public static void set(String key, Optional<Object> value) {
        // Each put resets the access counter and the logical expiry.
        cache.put(key, new DelayOptional<>(System.currentTimeMillis() + expireSeconds * 1000, new AtomicInteger(0), value));
    }

    /**
     * map类型数据取, hash内的某字段
     *
     * @param key
     * @param field
     * @return
     */
    public static Optional<Object> get(String key, String field) {
        // A null here includes the one-time reload signal from get, so a field read can also claim
        // the reload for the whole key.
        Optional<Object> cacheValueOptional = get(key);
        if (Objects.isNull(cacheValueOptional)) {
            return cacheValueOptional;
        }
        Object cacheValue = cacheValueOptional.orElse(null);
        // An empty Optional stored under the key counts as a miss for every field.
        if (Objects.isNull(cacheValue)) {
            return null;
        }
        if (!(cacheValue instanceof Map)) {
            logger.error("global has cache data and type error, key={}, field={}", key, field);
            return null;
        }
        Map<Object, Optional<Object>> cacheValueMap = (Map<Object, Optional<Object>>) cacheValue;
        Optional<Object> fieldCacheValueOptional = cacheValueMap.get(field);
        if (Objects.isNull(fieldCacheValueOptional)) {
            return null;
        }
        return fieldCacheValueOptional;
    }

    /**
     * map类型数据放，hash内的某字段
     *
     * @param key
     * @param field
     * @param value
     */
    public static synchronized void set(String key, String field, Optional<Object> value) {
        // A null from get, including the stale-reload signal, makes this store a fresh empty map
        // under the key, so fields cached there before are dropped. Field writes are serialised
        // here, and the map is synchronised for the readers of the shared entry.
        Optional<Object> cacheValueOptional = get(key);
        if (Objects.isNull(cacheValueOptional) || Objects.isNull(cacheValueOptional.orElse(null))) {
            Map<String, Optional<Object>> cacheValueMap = Collections.synchronizedMap(new HashMap<>());
            cacheValueOptional = Optional.ofNullable(cacheValueMap);
            set(key, cacheValueOptional);
        }
        Object cacheValue = cacheValueOptional.orElse(null);
        if (Objects.isNull(cacheValue)) {
            return;
        }
        if (!(cacheValue instanceof Map)) {
            logger.error("global has cache data and type error, key={}, field={}", key, field);
            return;
        }
        Map<Object, Optional<Object>> cacheValueMap = (Map<Object, Optional<Object>>) cacheValue;
        // This changes the shared map in place without calling set, so the entry's logical expiry
        // and access counter are not refreshed.
        cacheValueMap.put(field, value);
    }

    /**
     * 清空cache
     */
    public static void remove() {
        // This clears entries for every thread in the process, not just the caller's.
        cache.invalidateAll();
    }

    /**
     * 清空指定key的cache
     *
     * @param keys
     */
    public static void remove(Collection<String> keys) {
        logger.debug("global remove keys:{}", keys);
        if (Objects.isNull(keys)) {
            return;
        }
        cache.invalidateAll(keys);
    }
}
