/*
 * Holds a per-thread cache map from key to Optional, where a hash-style entry stores a field map
 * inside its Optional. The get and set methods do not consult the switches themselves. Callers
 * check cacheReadable, which needs the static threadCacheSwitch plus a ThreadCacheInfo for the
 * thread, and cacheWriteable, which also needs info.hasSpace(). The expected order is
 * openThreadCacheSwitch once, setThreadCacheSwitch(true) per unit of work, then the get and set
 * calls, then remove and removeThreadCacheSwitch. Each method that adds or removes keys reports
 * the map's key count to ThreadCacheInfo through setCurrentSize, and redisCacheHold makes both
 * checks return true.
 */
package net.torlevo.cache;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.torlevo.cache.bean.ClearItem;
import net.torlevo.cache.bean.ThreadCacheInfo;
import net.torlevo.cache.enums.ClearType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于ThreadLocal机制, 现实业务堆栈范围内的线程cache(同次请求共享一份数据)
 *
 *
 */
public class ThreadCacheHolder {

    private static final Logger logger = LoggerFactory.getLogger(ThreadCacheHolder.class);

    /**
     * Created lazily by the set methods. A null from get means a miss, while an empty Optional
     * means the absence was cached.
     */
    private static final ThreadLocal<Map<String, Optional<Object>>> threadCache = new ThreadLocal<>();

    @Deprecated
    private static boolean redisCacheHold = false;

    /**
     * Static and shared by all threads, and the only shown code that changes it sets it to true.
     */
    private static boolean threadCacheSwitch = false;

    private static final ThreadLocal<ThreadCacheInfo> threadCacheSwitchInfo = new ThreadLocal<>();

    /**
     * This is the key limit used when setThreadCacheSwitch is called without a size.
     */
    private static final Integer MAX_CACHE_SIZE = 500;

    public static boolean cacheReadable() {
        if (redisCacheHold) {
            return true;
        }
        if (!threadCacheSwitch) {
            return false;
        }
        ThreadCacheInfo info = threadCacheSwitchInfo.get();
        // Reading stays allowed even when the cache is full.
        return Objects.nonNull(info);
    }

    public static boolean cacheWriteable() {
        if (redisCacheHold) {
            return true;
        }
        if (!threadCacheSwitch) {
            return false;
        }
        ThreadCacheInfo info = threadCacheSwitchInfo.get();
        if (Objects.isNull(info)) {
            return false;
        }
        // hasSpace works from the size reported by setCurrentSize, which counts top-level keys
        // only, so fields added inside hash entries do not use up space.
        return info.hasSpace();
    }

    public static void openRedisCacheHold() {
        redisCacheHold = true;
    }

    public static void openThreadCacheSwitch() {
        threadCacheSwitch = true;
    }

    /**
     * This returns the live map, not a copy, and it is null if nothing has been stored on this
     * thread.
     */
    public static Map<String, Optional<Object>> get() {
        return threadCache.get();
    }

    public static void remove() {
        threadCache.remove();
    }

    /**
     * 设置threadCache设置开关
     *
     * @param open
     */
    public static void setThreadCacheSwitch(boolean open) {
        setThreadCacheSwitch(open, MAX_CACHE_SIZE);
    }

    /**
     * 设置threadCache设置开关
     *
     * @param open
     * @param maxSize
     */
    public static void setThreadCacheSwitch(boolean open, int maxSize) {

        if (open) {
            // A new ThreadCacheInfo is created each time, so the size it tracks starts again from
            // the new info's initial state.
            threadCacheSwitchInfo.set(new ThreadCacheInfo(maxSize));
        } else {
            // Closing removes the info, which turns both checks off unless redisCacheHold is set.
            // Data already cached stays in threadCache.
            threadCacheSwitchInfo.remove();
        }
    }

    public static void removeThreadCacheSwitch() {
        threadCacheSwitchInfo.remove();
    }

    /**
     * 简单key cache取
     *
     * @param key
     * @return
     */
    public static Optional<Object> get(String key) {
        logger.debug("threadCache get data key:{}", key);
        Map<String, Optional<Object>> threadCacheMap = threadCache.get();
        if (Objects.isNull(threadCacheMap)) {
            return null;
        }
        return threadCacheMap.get(key);
    }

    /**
     * hash生cache取
     *
     * @param key
     * @param field
     * @return
     */
    public static Optional<Object> get(String key, String field) {
        logger.debug("threadCache get data key:{}, field:{}", key, field);
        Map<String, Optional<Object>> threadCacheMap = threadCache.get();
        if (Objects.isNull(threadCacheMap)) {
            return null;
        }
        Optional<Object> cacheValueOptional = threadCacheMap.get(key);
        if (Objects.isNull(cacheValueOptional)) {
            return null;
        }
        Object cacheValue = cacheValueOptional.orElse(null);
        // As in the global holder, an empty Optional under the key counts as a miss for any field.
        if (Objects.isNull(cacheValue)) {
            return null;
        }
        if (!(cacheValue instanceof Map)) {
            logger.error("thread has cache data and type error, key={}, field={}", key, field);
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
     * 简单key cache存
     *
     * @param key
     * @param value
     */
    public static void set(String key, Optional<Object> value) {
        logger.debug("threadCache set data key:{}, value:{}", key, value);
        Map<String, Optional<Object>> threadCacheMap = threadCache.get();
        if (Objects.isNull(threadCacheMap)) {
            threadCacheMap = new HashMap<>();
            threadCache.set(threadCacheMap);
        }
        threadCacheMap.put(key, value);
        // Overwriting an existing key leaves the size unchanged, so only new keys move the count
        // toward the limit.
        setCurrentSize(threadCacheMap.size());
    }

    /**
     * hash生cache存
     *
     * @param key
     * @param map
     */
    public static void setMap(String key, Optional<Map<Object, Optional<Object>>> map) {
        logger.debug("threadCache set Map key:{}, value:{}", key, map);
        Map<String, Optional<Object>> threadCacheMap = threadCache.get();
        if (Objects.isNull(threadCacheMap)) {
            threadCacheMap = new HashMap<>();
            threadCache.set(threadCacheMap);
        }
        // A null argument still leaves an empty map set up for the thread, but stores nothing.
        if (Objects.isNull(map)) {
            return;
        }
        // The value is wrapped again as Optional<Object> to fit the map type, and an empty input
        // stays empty.
        Optional<Object> value = Optional.ofNullable(map.orElse(null));
        threadCacheMap.put(key, value);
        setCurrentSize(threadCacheMap.size());
    }

    /**
     * hash生cache存
     *
     * @param key
     * @param field
     * @param value
     */
    public static void set(String key, String field, Optional<Object> value) {
        logger.debug("threadCache set Map key:{}, field:{}, value:{}", key, field, value);
        Map<String, Optional<Object>> threadCacheMap = threadCache.get();
        if (Objects.isNull(threadCacheMap)) {
            threadCacheMap = new HashMap<>();
            threadCache.set(threadCacheMap);
        }
        Optional<Object> cacheValueOptional = threadCacheMap.get(key);
        // A missing key or a cached empty value is replaced by a new plain HashMap, which needs no
        // synchronization because only this thread sees it.
        if (Objects.isNull(cacheValueOptional) || Objects.isNull(cacheValueOptional.orElse(null))) {
            Map<String, Optional<Object>> cacheValueMap = new HashMap<>();
            cacheValueOptional = Optional.ofNullable(cacheValueMap);
            threadCacheMap.put(key, cacheValueOptional);
            setCurrentSize(threadCacheMap.size());
        }
        Object cacheValue = cacheValueOptional.orElse(null);
        if (Objects.isNull(cacheValue)) {
            return;
        }
        if (!(cacheValue instanceof Map)) {
            logger.error("thread has cache data and type error, key={}, field={}", key, field);
            return;
        }
        Map<Object, Optional<Object>> cacheValueMap = (Map<Object, Optional<Object>>) cacheValue;
        // Adding a field does not call setCurrentSize, because only the number of top-level keys
        // is tracked.
        cacheValueMap.put(field, value);
    }

    /**
     * 简单key cache删
     *
     * @param keys
     */
    public static void remove(Collection<String> keys) {
        logger.debug("threadCache remove keys:{}", keys);
        if (Objects.isNull(keys)) {
            return;
        }
        Map<String, Optional<Object>> threadCacheMap = threadCache.get();
        if (Objects.isNull(threadCacheMap)) {
            return;
        }
        for (String key : keys) {
            threadCacheMap.remove(key);
        }
        // The size is reported once, after all removals.
        setCurrentSize(threadCacheMap.size());
    }

    /**
     * hash cache删除
     *
     * @param key
     * @param fields
     */
    public static void remove(String key, Collection<String> fields) {
        logger.debug("threadCache remove key:{}, fields:{}", key, fields);
        if (Objects.isNull(key) || Objects.isNull(fields) || fields.isEmpty()) {
            return;
        }
        Map<String, Optional<Object>> threadCacheMap = threadCache.get();
        if (Objects.isNull(threadCacheMap)) {
            return;
        }
        Optional<Object> cacheValueOptional = threadCacheMap.get(key);
        // A missing key reaches removeMapItems as null and is ignored there.
        removeMapItems(cacheValueOptional, fields);
    }

    /**
     * 根据key, hash cache删除统一
     *
     * @param clearItems
     */
    public static void removeByClearItems(Collection<ClearItem> clearItems) {
        logger.debug("threadCache remove clearItems:{}", clearItems);
        if (Objects.isNull(clearItems) || clearItems.isEmpty()) {
            return;
        }
        Map<String, Optional<Object>> threadCacheMap = threadCache.get();
        if (Objects.isNull(threadCacheMap)) {
            return;
        }
        for (ClearItem item : clearItems) {
            // KEY drops the whole entry and HASH_ITEM drops a single field of a hash entry. Any
            // other clear type is skipped.
            if (Objects.equals(ClearType.KEY, item.getClearType())) {
                threadCacheMap.remove(item.getKey());
            } else if (Objects.equals(ClearType.HASH_ITEM, item.getClearType())) {
                Optional<Object> cacheValueOptional = threadCacheMap.get(item.getKey());
                removeMapItems(cacheValueOptional, Arrays.asList(item.getField()));
            }
        }
        setCurrentSize(threadCacheMap.size());
    }

    private static void removeMapItems(Optional<Object> cacheValueOptional, Collection<String> fields) {
        if (Objects.isNull(cacheValueOptional) || Objects.isNull(fields) || fields.isEmpty()) {
            return;
        }
        Object cacheValue = cacheValueOptional.orElse(null);
        if (Objects.isNull(cacheValue)) {
            return;
        }
        // A plain value stored under the key is logged and left untouched.
        if (!(cacheValue instanceof Map)) {
            logger.error("thread has cache data type error");
            return;
        }
        Map<Object, Optional<Object>> cacheValueMap = (Map<Object, Optional<Object>>) cacheValue;
        for (String field : fields) {
            cacheValueMap.remove(field);
        }
    }

    private static void setCurrentSize(int size) {
        ThreadCacheInfo info = threadCacheSwitchInfo.get();
        // With no switch info on this thread, sizes are not tracked at all.
        if (Objects.isNull(info)) {
            return;
        }
        info.setCurrentSize(size);
    }
}
