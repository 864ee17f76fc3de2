/*
 * Cache handle backed by GlobalCacheHolder and driven by the annotation's globalCacheStrategy and
 * globalHold settings. Reads and writes pass two checks: the holder itself must report readable or
 * writable, and then either globalHold is set or the strategy allows the operation. Object and map
 * caches share these checks and differ only in whether a field goes to the holder. Clearing
 * removes by key alone, whatever the clear type.
 */
package net.torlevo.cache.handle;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.torlevo.cache.GlobalCacheHolder;
import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.bean.ClearItem;
import net.torlevo.cache.enums.CacheStrategy;

import org.aspectj.lang.ProceedingJoinPoint;

public final class GlobalCacheHandle extends AbstractCacheHandle {

    @Override
    public Optional<Object> readCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey) throws Throwable {
        if (!globalCacheReadable(cacheObject.globalCacheStrategy(), cacheObject.globalHold())) {
            // Null makes the chain fall through to the next link.
            return null;
        }
        return GlobalCacheHolder.get(cacheKey);
    }

    @Override
    public void writeCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey, Optional<Object> value) throws Throwable {
        if (!globalCacheWriteable(value, cacheObject.globalCacheStrategy(), cacheObject.globalHold())) {
            return;
        }
        GlobalCacheHolder.set(cacheKey, value);
    }

    @Override
    public Optional<Object> readCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField) throws Throwable {
        if (!globalCacheReadable(cacheMap.globalCacheStrategy(), cacheMap.globalHold())) {
            return null;
        }
        return GlobalCacheHolder.get(cacheKey, cacheField);
    }

    @Override
    public void writeCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField, Optional<Object> value) throws Throwable {
        if (!globalCacheWriteable(value, cacheMap.globalCacheStrategy(), cacheMap.globalHold())) {
            return;
        }
        GlobalCacheHolder.set(cacheKey, cacheField, value);
    }

    @Override
    public void cacheClear(ProceedingJoinPoint pjp, List<ClearItem> clearItems, int delay) {
        if (Objects.isNull(clearItems) || clearItems.isEmpty()) {
            return;
        }
        // Only keys are collected, so a HASH_ITEM item loses its field and its whole key is
        // removed, and duplicate keys collapse in the set.
        Set<String> keys = clearItems.stream().map(item -> item.getKey()).collect(Collectors.toSet());
        GlobalCacheHolder.remove(keys);
    }

    /**
     * 判断缓存是否可读
     */
    private boolean globalCacheReadable(CacheStrategy strategy, boolean globalHold) {
        if (!GlobalCacheHolder.cacheReadable()) {
            return false;
        }
        // globalHold overrides the strategy: with globalHold true, even NONE is read as long as
        // the holder is readable.
        if (!globalHold && !allowReadCache(strategy)) {
            return false;
        }
        return true;
    }

    /**
     * 写入缓存前判断是否可写
     */
    private boolean globalCacheWriteable(Object value, CacheStrategy strategy, boolean globalHold) {
        // A null Optional is refused, but an empty Optional passes, so a method that returned null
        // is handed to the holder as empty.
        if (Objects.isNull(value)) {
            return false;
        }
        if (!GlobalCacheHolder.cacheWriteable()) {
            return false;
        }
        // Writes follow the same rule: globalHold true allows a write under READ_ONLY or NONE.
        if (!globalHold && !allowWriteCache(strategy)) {
            return false;
        }
        return true;
    }
}
