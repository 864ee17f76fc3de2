package net.torlevo.cache;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * 基于redis SET NX 的分布式锁
 */
public class RedisLockHelper {

    // Deletes the key only while it still holds this caller's value.
    private static final RedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    private RedisTemplate<String, byte[]> redisTemplate;

    public RedisLockHelper(RedisTemplate<String, byte[]> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Tries once to take the lock and calls the action with the outcome. A lock taken here is
     * released after the action, whatever it did.
     *
     * @param expire time-to-live of the lock in seconds, so RedisLock's default of 1 is one second
     */
    public <T> T lockAction(LockAction<T> action, String key, long expire) throws Throwable {
        byte[] value = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        boolean isLock = Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value, expire, TimeUnit.SECONDS));
        try {
            return action.doAction(isLock);
        } finally {
            if (isLock) {
                redisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(key), value);
            }
        }
    }

    @FunctionalInterface
    public interface LockAction<T> {
        T doAction(boolean isLock) throws Throwable;
    }
}
