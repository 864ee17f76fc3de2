/*
 * Concrete cache aspect backed by a RedisTemplate with byte-array values, wiring a Redis, a thread
 * and a global cache handle into the chain.
 */
package net.torlevo.cache.aspect;

import net.torlevo.cache.chain.DefaultCacheChainBuilder;
import net.torlevo.cache.handle.GlobalCacheHandle;
import net.torlevo.cache.handle.RedisCacheHandle;
import net.torlevo.cache.handle.ThreadCacheHandle;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.data.redis.core.RedisTemplate;

@Aspect
public class RedisCacheAspect extends AbstractCacheAspect {
    /**
     * Delegates with a null prefix, which the base turns into no common prefix.
     */
    public RedisCacheAspect(RedisTemplate<String,byte[]> redisTemplate) {
        this(null, redisTemplate);
    }

    public RedisCacheAspect(String prefix, RedisTemplate<String,byte[]> redisTemplate) {
        super(prefix);
        // Handles are added Redis first, then thread, then global.
        cacheChain = new DefaultCacheChainBuilder()
                .addCacheHandle(new RedisCacheHandle(redisTemplate))
                .addCacheHandle(new ThreadCacheHandle())
                .addCacheHandle(new GlobalCacheHandle()).build();
    }
}
