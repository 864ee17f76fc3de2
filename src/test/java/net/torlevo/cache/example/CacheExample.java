/*
 * Shows the library in a plain Spring application: Config builds a Lettuce connection from system
 * properties, a RedisTemplate with string keys and byte-array values, and the two aspects over
 * that template, and main calls an annotated UserService for each id given on the command line.
 * Before the calls main turns the thread and global cache switches on, as a request filter would,
 * and turns them off in a finally block. The run counts printed at the end show which calls
 * reached the real methods. CacheAspectTest reuses Config and PREFIX.
 */
package net.torlevo.cache.example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.torlevo.cache.GlobalCacheHolder;
import net.torlevo.cache.RedisLockHelper;
import net.torlevo.cache.ThreadCacheHolder;
import net.torlevo.cache.annotation.CacheClear;
import net.torlevo.cache.annotation.CacheClearItem;
import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.annotation.CachesClear;
import net.torlevo.cache.annotation.RedisLock;
import net.torlevo.cache.aspect.RedisCacheAspect;
import net.torlevo.cache.aspect.RedisLockAspect;
import net.torlevo.cache.enums.CacheStrategy;
import net.torlevo.cache.enums.ClearType;
import net.torlevo.cache.exception.LockException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Plays a Spring application that uses the library: it wires the aspects as beans and calls an
 * annotated service. Needs Redis at redis.host:redis.port (default localhost:6379).
 */
public class CacheExample {

    /**
     * Handed to RedisCacheAspect; the tests build expected cache keys from it.
     */
    public static final String PREFIX = "example:";

    @Configuration
    @EnableAspectJAutoProxy
    public static class Config {
        @Bean
        public LettuceConnectionFactory redisConnectionFactory() {
            // -Dredis.host and -Dredis.port override localhost:6379.
            return new LettuceConnectionFactory(System.getProperty("redis.host", "localhost"),
                    Integer.getInteger("redis.port", 6379));
        }

        @Bean
        public RedisTemplate<String, byte[]> redisTemplate(RedisConnectionFactory connectionFactory) {
            RedisTemplate<String, byte[]> redisTemplate = new RedisTemplate<>();
            redisTemplate.setConnectionFactory(connectionFactory);
            // String serializers keep keys and hash fields readable, so patterns such as "*" + id
            // + "*" match them.
            redisTemplate.setKeySerializer(RedisSerializer.string());
            redisTemplate.setHashKeySerializer(RedisSerializer.string());
            // Values stay raw bytes, the type the template and both aspects are declared with.
            redisTemplate.setValueSerializer(RedisSerializer.byteArray());
            redisTemplate.setHashValueSerializer(RedisSerializer.byteArray());
            return redisTemplate;
        }

        @Bean
        public RedisCacheAspect redisCacheAspect(RedisTemplate<String, byte[]> redisTemplate) {
            return new RedisCacheAspect(PREFIX, redisTemplate);
        }

        @Bean
        public RedisLockAspect redisLockAspect(RedisTemplate<String, byte[]> redisTemplate) {
            // The lock aspect gets its own helper over the same template, so locks and caches
            // share one Redis.
            return new RedisLockAspect(new RedisLockHelper(redisTemplate));
        }
    }

    public static class UserService {
        /**
         * TreeMap so the final printout lists methods in name order.
         */
        private final Map<String, Integer> runs = new TreeMap<>();

        /**
         * Redis, thread and global layers all on for this method.
         */
        @CacheObject(prefix = "user:", key = "#id", expire = 60,
                threadCacheStrategy = CacheStrategy.READ_WRITE, globalCacheStrategy = CacheStrategy.READ_WRITE)
        public String findUser(String id) {
            return ran("findUser", "user " + id);
        }

        /**
         * 'all' is a SpEL string literal, so every role lives in one hash with a field per id.
         */
        @CacheMap(prefix = "role:", key = "'all'", field = "#id", expire = 60)
        public String findRole(String id) {
            return ran("findRole", "role of " + id);
        }

        @CacheClear(prefix = "user:", keys = "#id")
        public void updateUser(String id) {
            ran("updateUser", null);
        }

        /**
         * Clears both the user key and the id's field of the shared role hash.
         */
        @CachesClear({@CacheClearItem(prefix = "user:", key = "#id", clearType = ClearType.KEY),
                @CacheClearItem(prefix = "role:", key = "'all'", field = "#id", clearType = ClearType.HASH_ITEM)})
        public void deleteUser(String id) {
            ran("deleteUser", null);
        }

        @RedisLock(key = "#id", expire = 5)
        public String pay(String id) {
            return ran("pay", "paid " + id);
        }

        public Map<String, Integer> runs() {
            return runs;
        }

        private String ran(String method, String result) {
            runs.merge(method, 1, Integer::sum);
            return result;
        }
    }

    public static void main(String[] args) {
        // Falls back to id "42" when no arguments are given.
        List<String> ids = Arrays.asList(args.length > 0 ? args : new String[] {"42"});
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class, UserService.class)) {
            UserService service = context.getBean(UserService.class);
            RedisTemplate<String, byte[]> redisTemplate = context.getBean(RedisTemplate.class);
            // What a request filter does when a request starts
            ThreadCacheHolder.openThreadCacheSwitch();
            // Opening and then enabling are both done, as in the tests.
            ThreadCacheHolder.setThreadCacheSwitch(true);
            GlobalCacheHolder.setGlobalCacheThreadSwith(true);
            try {
                for (String id : ids) {
                    // Clears anything left from an earlier run, so the first findUser reaches the
                    // real method.
                    service.deleteUser(id);
                    System.out.println("findUser(" + id + "): " + service.findUser(id));
                    System.out.println("findUser(" + id + ") again: " + service.findUser(id));
                    System.out.println("findRole(" + id + "): " + service.findRole(id));
                    System.out.println("findRole(" + id + ") again: " + service.findRole(id));
                    service.updateUser(id);
                    System.out.println("findUser(" + id + ") after updateUser: " + service.findUser(id));
                    System.out.println("pay(" + id + "): " + service.pay(id));
                    // Occupies the id's lock key with a foreign value, so the next pay throws
                    // LockException.
                    redisTemplate.opsForValue().set("LOCK:" + id, "elsewhere".getBytes());
                    try {
                        service.pay(id);
                    } catch (LockException e) {
                        System.out.println("pay(" + id + ") while LOCK:" + id + " is taken: " + e.getMessage());
                    } finally {
                        // Deleted in finally so later runs for this id can lock again.
                        redisTemplate.delete("LOCK:" + id);
                    }
                }
            } finally {
                // ... and when it ends
                ThreadCacheHolder.remove();
                ThreadCacheHolder.removeThreadCacheSwitch();
                GlobalCacheHolder.removeGlobalCacheThreadSwitch();
            }
            // Counts show how many calls each method actually ran, the rest having been served by
            // a cache.
            System.out.println("real method runs: " + service.runs());
        }
    }
}
