/*
 * Contract for one cache store behind a chain link. As DefaultCacheChain uses it, a null read
 * means a miss, an Optional read is a hit even when empty, and writes receive the Optional
 * produced further down the chain. Clears take the items to remove and a delay.
 */
package net.torlevo.cache.handle;

import java.util.List;
import java.util.Optional;

import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.bean.ClearItem;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 缓存执行对象，参考责任链模式
 */
public interface CacheHandle {
    
    Optional<Object> readCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey) throws Throwable;
    
    void writeCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey, Optional<Object> value)
            throws Throwable;
    
    Optional<Object> readCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField)
            throws Throwable;
    
    void writeCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField,
            Optional<Object> value) throws Throwable;
    
    /**
     * 缓存清理
     */
    void cacheClear(ProceedingJoinPoint pjp, List<ClearItem> clearItems, int delay);
    
}
