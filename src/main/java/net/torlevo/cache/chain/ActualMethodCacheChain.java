/*
 * Last link of every cache chain: it reads and writes no cache and runs the intercepted method
 * instead, wrapping the result in an Optional.
 */
package net.torlevo.cache.chain;

import java.util.List;
import java.util.Optional;

import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.bean.ClearItem;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 实际的方法调用链对象
 */
public final class ActualMethodCacheChain extends DefaultCacheChain {
    
    public ActualMethodCacheChain() {
        // It has no handle and no next link, so every inherited method that would use them is
        // overridden here.
        super(null, null);
    }
    
    @Override
    public Optional<Object> doCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey)
            throws Throwable {
        // A null method result becomes Optional.empty(), never null, so the link above sees a
        // result and still runs its write step.
        return Optional.ofNullable(pjp.proceed());
    }
    
    @Override
    public Optional<Object> doCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField)
            throws Throwable {
        return Optional.ofNullable(pjp.proceed());
    }
    
    @Override
    public void doCacheClear(ProceedingJoinPoint pjp, List<ClearItem> clearItems, int delay) {}
}
