/*
 * Contract for one link in a chain that resolves a method result either by cache key or by key and
 * hash field, and passes clear requests with a delay down the links.
 */
package net.torlevo.cache.chain;

import java.util.List;
import java.util.Optional;

import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.bean.ClearItem;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 缓存调用链接口
 */
public interface CacheChain {
    
    Optional<Object> doCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey) throws Throwable;
    
    Optional<Object> doCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField)
            throws Throwable;
    
    void doCacheClear(ProceedingJoinPoint pjp, List<ClearItem> clearItems, int delay);
    
}
