/*
 * Cache handle that stores serialized values in Redis through a RedisTemplate with String keys and
 * byte[] values. Reads check the annotation's strategy, fetch bytes with a plain get or a hash
 * get, and deserialize them against the intercepted method's generic return type. Writes check the
 * strategy, whether a value is present and cacheEmptyValue, then serialize and store with an
 * optional expiry in seconds. Each Redis call is wrapped so that a failure is logged and becomes a
 * miss or a skipped write instead of an exception.
 */
package net.torlevo.cache.handle;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.bean.ClearItem;
import net.torlevo.cache.enums.CacheStrategy;
import net.torlevo.cache.enums.ClearType;
import net.torlevo.cache.enums.SerializeType;

import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.util.CollectionUtils;

public final class RedisCacheHandle extends AbstractCacheHandle {
    private static final Logger log = LoggerFactory.getLogger(RedisCacheHandle.class);

    private RedisTemplate<String, byte[]> redisTemplate;
    /**
     * Used only to turn keys into UTF-8 bytes for the raw DEL command.
     */
    private RedisSerializer<String> keySerializer = new StringRedisSerializer();

    public RedisCacheHandle(RedisTemplate<String, byte[]> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public Optional<Object> readCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey) throws Throwable {
        // A disallowed strategy returns null, which the chain treats as a miss and answers from
        // the next link.
        if (!allowReadCache(cacheObject.strategy())) {
            return null;
        }
        // The generic return type lets serializers rebuild parameterized results.
        Type returnType = getMethodReturnType(pjp);
        return readCache(cacheKey, cacheObject.serializeType(), returnType);
    }

    @Override
    public void writeCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey, Optional<Object> value) throws Throwable {
        // The value is the Optional from the next link; an empty one is stored only when
        // cacheEmptyValue is true.
        if (!cacheWriteable(value, cacheObject.strategy(), cacheObject.cacheEmptyValue())) {
            return;
        }
        Type returnType = getMethodReturnType(pjp);
        // orElse(null) passes an empty result to the serializer as null. If that yields no bytes,
        // the store is skipped.
        writeCache(cacheKey, value.orElse(null), cacheObject.expire(), cacheObject.serializeType(), returnType);
    }

    @Override
    public Optional<Object> readCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField) throws Throwable {
        if (!allowReadCache(cacheMap.strategy())) {
            return null;
        }
        Type returnType = getMethodReturnType(pjp);
        return readCache(cacheKey, cacheField, cacheMap.serializeType(), returnType);
    }

    @Override
    public void writeCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField, Optional<Object> value) throws Throwable {
        if (!cacheWriteable(value, cacheMap.strategy(), cacheMap.cacheEmptyValue())) {
            return;
        }
        Type returnType = getMethodReturnType(pjp);
        writeCache(cacheKey, cacheField, value.orElse(null), cacheMap.expire(), cacheMap.serializeType(), returnType);
    }

    @Override
    public void cacheClear(ProceedingJoinPoint pjp, List<ClearItem> clearItems, int delay) {
        // Groups the items by clear type. A type with no items maps to null, and each clear helper
        // checks for that.
        Map<ClearType, List<ClearItem>> clearItemGroup = clearItems.stream().collect(Collectors.groupingBy(item -> item.getClearType()));
        // Hash fields are removed before whole keys, and KEY and KEYS items are treated the same
        // way.
        clearMapItemCache(clearItemGroup.get(ClearType.HASH_ITEM));
        clearObjectCache(clearItemGroup.get(ClearType.KEY), delay);
        clearObjectCache(clearItemGroup.get(ClearType.KEYS), delay);
    }

    /**
     * 写入缓存前判断值
     */
    private boolean cacheWriteable(Optional<Object> value, CacheStrategy strategy, boolean cacheEmpty) {
        if (Objects.isNull(value)) {
            return false;
        }
        if (!allowWriteCache(strategy)) {
            return false;
        }
        // Example: a method that returns null yields Optional.empty(). With cacheEmptyValue false
        // nothing is written, so the next call runs the method again.
        if (!value.isPresent() && !cacheEmpty) {
            return false;
        }
        return true;
    }

    /**
     * 获取key键缓值
     *
     * @param type    序列化方式
     */
    private <T> Optional<T> readCache(String key, SerializeType type, Type returnType) {
        try {
            log.debug("redis cache get Object key:{}", key);
            byte[] data = redisTemplate.boundValueOps(key).get();
            // A missing key reads as null bytes and is reported as a miss, not as an empty value.
            if (Objects.isNull(data)) {
                return null;
            }
            // If the deserializer returns Optional.empty(), that is a hit, and the chain returns
            // it without calling the method.
            return deserialize(data, type, returnType);
        } catch (Exception e) {
            // Any Redis or deserialization error is logged and becomes a miss, so the method still
            // runs.
            log.error("redis readCache Exception: key:{}, Cause:{}", key, e.getMessage());
            return null;
        }
    }

    /**
     * 写入Object缓存
     *
     * @param type   序列化方式
     */
    private <T> void writeCache(String key, T value, int expire, SerializeType type, Type returnType) {
        try {
            log.debug("redis cache set Object key:{}, expire:{}", key, expire);
            byte[] data = serialize(value, type, returnType);
            if (Objects.isNull(data)) {
                return;
            }
            // An expire of 0 or less stores the value with no TTL. Otherwise expire is in seconds,
            // so 60 keeps the entry for one minute.
            if (expire <= 0) {
                redisTemplate.opsForValue().set(key, data);
                return;
            }
            redisTemplate.opsForValue().set(key, data, expire, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("redis writeCache Exception: key:{}, Cause:{}", key, e.getMessage());
        }
    }

    /**
     * map操作 key->filed 取值
     *
     * @param type    序列化方式
     */
    private <T> Optional<T> readCache(String key, String field, SerializeType type, Type returnType) {
        try {
            log.debug("redis cache get Object key:{}, field:{}", key, field);
            // Hash values come back as Object and are cast to the byte[] that the serializers
            // wrote.
            byte[] data = (byte[]) redisTemplate.opsForHash().get(key, field);
            if (Objects.isNull(data)) {
                return null;
            }
            return deserialize(data, type, returnType);
        } catch (Exception e) {
            log.error("redis readCache Exception: key:{}, field:{}, Cause:{}", key, field, e.getMessage());
            return null;
        }
    }

    /**
     * 写入Map缓存
     *
     * @param type   序列化方式
     */
    private <T> void writeCache(String key, String field, T value, int expire, SerializeType type,
                                Type returnType) {
        try {
            log.debug("redis cache set Map key:{}, field:{}, expire:{}", key, field, expire);
            byte[] data = serialize(value, type, returnType);
            if (Objects.isNull(data)) {
                return;
            }
            redisTemplate.opsForHash().put(key, field, data);
            // The TTL applies to the whole hash key, so each field write resets the expiry for
            // every field under that key.
            if (expire > 0) {
                redisTemplate.expire(key, expire, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            log.error("redis writeCache Exception: key:{}, field:{}, Cause:{}", key, field, e.getMessage());
        }
    }

    /**
     * 删除map缓存
     */
    private void clearMapItemCache(Collection<ClearItem> clearItems) {
        try {
            log.debug("redis clearMapItemCache clearItems:{}", clearItems);
            if (Objects.isNull(clearItems)) {
                return;
            }
            for (ClearItem item : clearItems) {
                // One HDEL per item; an error stops the loop, leaves later items in place and only
                // logs.
                redisTemplate.opsForHash().delete(item.getKey(), item.getField());
            }
        } catch (Throwable e) {
            log.error("redis clearMapItemCache Exception: key:{}, Cause:{}", clearItems, e);
        }
    }

    /**
     * 删除key缓存
     */
    private void clearObjectCache(List<ClearItem> clearItems, int delay) {
        // Set before the try so the catch block can log the keys.
        Set<String> keys = new HashSet<>();
        try {
            log.debug("redis clearObjectCache clearItems:{}", clearItems);
            if (Objects.isNull(clearItems)) {
                return;
            }
            // Duplicate keys collapse in the set, so each key is deleted or expired once.
            keys = clearItems.stream().map(item -> item.getKey()).collect(Collectors.toSet());
            if (keys.isEmpty()) {
                return;
            }
            // A delay of 0 or less removes all keys at once in a single DEL.
            if (delay <= 0) {
                delete(keys);
                return;
            }
            for (String key : keys) {
                // Otherwise each key gets a TTL of delay milliseconds, so 500 lets readers still
                // see the old value for half a second before Redis drops it. Keys that do not
                // exist stay absent.
                redisTemplate.expire(key, delay, TimeUnit.MILLISECONDS);
            }
        } catch (Throwable e) {
            log.error("redis clearObjectCache Exception: key:{}, Cause:{}", keys, e.getMessage());
        }
    }

    /**
     * 批量删除key
     */
    private Long delete(Collection<String> keys) {
        // Empty input returns 0 without contacting Redis.
        if (CollectionUtils.isEmpty(keys)) {
            return 0L;
        }
        byte[][] rawKeys = rawKeys(keys);
        // Sends one DEL with every key through the connection, with the native connection exposed
        // to the callback; the result is the number of keys Redis removed.
        return redisTemplate.execute((RedisCallback<Long>) connection -> connection.del(rawKeys), true);
    }

    /**
     * 将一组 String key防止有特殊字符转换为 byte[]
     *
     * @param keys must not be {@literal null}.
     */
    private byte[][] rawKeys(Collection<String> keys) {
        // The array size matches the collection, and i fills the slots in iteration order.
        final byte[][] rawKeys = new byte[keys.size()][];
        int i = 0;
        for (String key : keys) {
            rawKeys[i++] = keySerializer.serialize(key);
        }
        return rawKeys;
    }
}
