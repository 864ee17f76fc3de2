/*
 * Builds the chain from the inside out. Each added handle wraps the previous link, so the last
 * handle added is read first, and ActualMethodCacheChain is always the final link.
 */
package net.torlevo.cache.chain;

import net.torlevo.cache.handle.CacheHandle;

/**
 * 默认缓存链条构造器
 */
public final class DefaultCacheChainBuilder {
    
    private DefaultCacheChain lastCacheChain = new ActualMethodCacheChain();
    
    public DefaultCacheChainBuilder addCacheHandle(CacheHandle cacheHandle) {
        lastCacheChain = new DefaultCacheChain(cacheHandle, lastCacheChain);
        return this;
    }
    
    public DefaultCacheChain build() {
        return lastCacheChain;
    }
    
}
