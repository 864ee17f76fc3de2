/*
 * Each link asks its CacheHandle first. A null answer is a miss, while an empty Optional counts as
 * a hit. On a miss the call goes to the next link, and the value that comes back is written into
 * this link's handle before it is returned. Clears run at this link and then go on down the whole
 * chain.
 */
package net.torlevo.cache.chain;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.bean.ClearItem;
import net.torlevo.cache.handle.CacheHandle;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 默认的缓存获取执行对象，一层未命中则向下传递，所有缓存未命中最后调用实际方法（ActualMethodCacheChain）获取最新值
 */
public class DefaultCacheChain implements CacheChain {
    
    protected CacheHandle cacheHandle;
    
    protected CacheChain nextCacheChain;
    
    protected DefaultCacheChain(CacheHandle cacheHandle, CacheChain nextCacheChain) {
        this.cacheHandle = cacheHandle;
        this.nextCacheChain = nextCacheChain;
    }
    
    @Override
    public Optional<Object> doCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey)
            throws Throwable {
        Optional<Object> value = cacheHandle.readCache(pjp, cacheObject, cacheKey);
        // Null, not an empty Optional, signals a miss, so a cached empty result stops the walk
        // here.
        if (Objects.nonNull(value)) {
            return value;
        }
        // With no next link, the miss is returned as null to the caller.
        if (Objects.isNull(nextCacheChain)) {
            return value;
        }
        value = nextCacheChain.doCache(pjp, cacheObject, cacheKey);
        // Write-back happens on the way back up. For example, if the outer link misses and the
        // inner link hits, only the outer handle is written, with the inner value.
        cacheHandle.writeCache(pjp, cacheObject, cacheKey, value);
        return value;
    }
    
    @Override
    public Optional<Object> doCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField)
            throws Throwable {
        Optional<Object> value = cacheHandle.readCache(pjp, cacheMap, cacheKey, cacheField);
        if (Objects.nonNull(value)) {
            return value;
        }
        if (Objects.isNull(nextCacheChain)) {
            return value;
        }
        value = nextCacheChain.doCache(pjp, cacheMap, cacheKey, cacheField);
        cacheHandle.writeCache(pjp, cacheMap, cacheKey, cacheField, value);
        return value;
    }
    
    @Override
    public void doCacheClear(ProceedingJoinPoint pjp, List<ClearItem> clearItems, int delay) {
        // Clears run from the outermost handle inwards and end at ActualMethodCacheChain, which
        // does nothing.
        cacheHandle.cacheClear(pjp, clearItems, delay);
        if (Objects.isNull(nextCacheChain)) {
            return;
        }
        nextCacheChain.doCacheClear(pjp, clearItems, delay);
    }
    
}
