/*
 * Drives the cache and lock aspects end to end: a Spring context is built from the example's
 * configuration plus the annotated TestService, the tests call the service through its proxy, and
 * they check the effects both in Redis and in the service's per-method run counters. A run count
 * of 1 after two calls means the second call was served by a cache layer. Each test gets a fresh
 * id, and cleanup deletes every Redis key containing that id and clears the thread and global
 * holders. The last test replaces the global cache settings, so ordering keeps it at the end.
 */
package net.torlevo.cache;

import static net.torlevo.cache.example.CacheExample.PREFIX;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.torlevo.cache.annotation.CacheClear;
import net.torlevo.cache.annotation.CacheClearItem;
import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.annotation.CachesClear;
import net.torlevo.cache.annotation.RedisLock;
import net.torlevo.cache.enums.CacheStrategy;
import net.torlevo.cache.enums.ClearType;
import net.torlevo.cache.enums.SerializeType;
import net.torlevo.cache.example.CacheExample;
import net.torlevo.cache.exception.LockException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runs the aspects as the example application wires them, against the Redis at
 * redis.host:redis.port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CacheAspectTest {

    /**
     * Shared by all tests: built once in start and closed in stop.
     */
    private static AnnotationConfigApplicationContext context;
    private static RedisTemplate<String, byte[]> redis;
    private static TestService service;

    /**
     * Unique per test; every key a test writes contains it, which is what cleanUp matches on.
     */
    private String id;

    @BeforeAll
    static void start() {
        // TestService is registered as a bean so that the auto-proxying enabled in
        // CacheExample.Config wraps it with the aspects; an instance made with new would skip
        // them.
        context = new AnnotationConfigApplicationContext(CacheExample.Config.class, TestService.class);
        redis = context.getBean(RedisTemplate.class);
        service = context.getBean(TestService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void newId() {
        id = "test" + System.nanoTime();
        // The service is one singleton for all tests, so its counters must be cleared or earlier
        // tests' runs would add up.
        service.reset();
    }

    @AfterEach
    void cleanUp() {
        // The pattern catches prefixed cache keys, "other:" keys and "LOCK:" keys alike, as long
        // as they contain this test's id.
        redis.delete(redis.keys("*" + id + "*"));
        // Tests turn these switches on, and JUnit may run the next test on the same thread, so all
        // thread and global state is cleared here.
        ThreadCacheHolder.remove();
        ThreadCacheHolder.removeThreadCacheSwitch();
        GlobalCacheHolder.removeGlobalCacheThreadSwitch();
        GlobalCacheHolder.remove();
    }

    @Test
    void cacheObjectServesTheSecondCallFromRedis() {
        assertEquals("object-" + id, service.object(id));
        assertEquals("object-" + id, service.object(id));
        assertEquals(1, service.runs("object"));
        // Annotated expire is 60; getExpire reports seconds, so a live key gives 1 to 60.
        long ttl = redis.getExpire(PREFIX + "obj:" + id);
        assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
    }

    @Test
    void cacheMapStoresAHashField() {
        // key is the group and field is the id, so the hash is example:map:<id>g with field <id>.
        assertEquals("map-" + id, service.mapItem(id + "g", id));
        assertEquals("map-" + id, service.mapItem(id + "g", id));
        assertEquals(1, service.runs("map"));
        assertTrue(redis.opsForHash().hasKey(PREFIX + "map:" + id + "g", id));
    }

    @Test
    void eachSerializerRoundTripsThroughRedis() {
        // One method per serializer, each with its own prefix, so each writes a separate key.
        List<Function<String, Item>> methods = Arrays.asList(service::jsonItem, service::jdkItem, service::protoItem);
        for (Function<String, Item> method : methods) {
            // Counters are reset per method, so the check below means one real run for each
            // serializer.
            service.reset();
            Item first = method.apply(id);
            // Item's equals comes from @Data, so this compares the decoded value field by field.
            assertEquals(first, method.apply(id));
            assertEquals(1, service.runs("item"));
        }
        // "*item:*" matches the jsonitem:, jdkitem: and protoitem: keys, giving 3.
        assertEquals(3, redis.keys("*item:*" + id).size());
    }

    @Test
    void threadLayerServesTheSecondCall() {
        // The switch is opened and then turned on; the test expects both steps before the thread
        // layer stores anything.
        ThreadCacheHolder.openThreadCacheSwitch();
        ThreadCacheHolder.setThreadCacheSwitch(true);
        service.threadValue(id);
        service.threadValue(id);
        assertEquals(1, service.runs("thread"));
        // strategy NONE on threadValue means the hit came from the thread layer alone, with no
        // Redis key.
        assertFalse(redis.hasKey(PREFIX + "thread:" + id));
    }

    @Test
    void threadLayerStopsWritingWhenFull() {
        ThreadCacheHolder.openThreadCacheSwitch();
        // Limit of 1: id is stored and fills it; id+"b" runs twice because it can't be stored; the
        // final id call is a hit. Runs: 1, 2, 3, then none, so 3.
        ThreadCacheHolder.setThreadCacheSwitch(true, 1);
        service.threadValue(id);
        service.threadValue(id + "b");
        service.threadValue(id + "b");
        service.threadValue(id);
        assertEquals(3, service.runs("thread"));
    }

    @Test
    void globalLayerServesTheSecondCallWithDefaults() {
        // Switch off: this runs (1) and nothing is stored; with the switch on, the next call runs
        // (2) and the one after is a hit.
        service.globalValue(id); // the switch is off: nothing is written
        GlobalCacheHolder.setGlobalCacheThreadSwith(true);
        assertEquals("global-" + id, service.globalValue(id));
        assertEquals("global-" + id, service.globalValue(id));
        assertEquals(2, service.runs("global"));
    }

    @Test
    void globalCacheHolderKeepsFieldsWrittenByThreadsAtOnce() {
        // 100,000 fields under one key, written from parallel threads; any field lost to a race
        // would show up as null in the count.
        IntStream.range(0, 100_000).parallel().forEach(i -> GlobalCacheHolder.set(id, "f" + i, Optional.of(i)));
        assertEquals(0, IntStream.range(0, 100_000).filter(i -> GlobalCacheHolder.get(id, "f" + i) == null).count());
    }

    @Test
    void cacheClearDeletesOrDelaysOnlyAfterANormalReturn() {
        String key = PREFIX + "obj:" + id;
        service.object(id);
        // The method throws, so the clear must not happen and the key keeps most of its 60 s.
        assertThrows(IllegalStateException.class, () -> service.clearFailing(id));
        assertTrue(redis.getExpire(key) > 5);
        // delay is 5000, so the key is expected to be left with a ttl of at most 5000 ms instead
        // of deleted.
        service.clearLater(id);
        long ttl = redis.getExpire(key, TimeUnit.MILLISECONDS);
        assertTrue(ttl > 0 && ttl <= 5000, "ttl " + ttl);
        service.clear(id);
        assertFalse(redis.hasKey(key));
    }

    @Test
    void cachesClearHandlesKeyHashItemAndKeys() {
        String group = id + "g";
        service.object(id);
        service.object(id + "x");
        service.object(id + "y");
        service.mapItem(group, id);
        service.mapItem(group, id + "other");
        // Clears obj:<id> as a KEY, the <id> field of the group hash, and obj:<id>x and obj:<id>y
        // through the KEYS iterator; the hash's other field must stay.
        service.clearAll(id, group, Arrays.asList(id + "x", id + "y"));
        assertEquals(0, redis.countExistingKeys(Arrays.asList(PREFIX + "obj:" + id, PREFIX + "obj:" + id + "x", PREFIX + "obj:" + id + "y")));
        assertFalse(redis.opsForHash().hasKey(PREFIX + "map:" + group, id));
        assertTrue(redis.opsForHash().hasKey(PREFIX + "map:" + group, id + "other"));
    }

    @Test
    void redisLockHoldsTheKeyWhileTheMethodRuns() {
        // The body runs inside the locked method, so it sees LOCK:<id> while held; after return
        // the key is gone.
        assertEquals(true, service.locked(id, () -> redis.hasKey("LOCK:" + id)));
        assertFalse(redis.hasKey("LOCK:" + id));
    }

    @Test
    void redisLockLeavesAnotherCallersKeyAlone() {
        String key = "LOCK:" + id;
        // A key already present makes the lock attempt fail, so the call throws and the body never
        // runs.
        redis.opsForValue().set(key, "other".getBytes());
        assertThrows(LockException.class, () -> service.locked(id, () -> service.ran("locked", null)));
        assertEquals(0, service.runs("locked"));
        redis.delete(key);
        // the lock expires during the call and another caller takes it
        service.locked(id, () -> {
            redis.opsForValue().set(key, "other".getBytes());
            return null;
        });
        assertArrayEquals("other".getBytes(), redis.opsForValue().get(key));
    }

    @Test
    void readOnlyNeverWritesAndWriteOnlyNeverReads() {
        String key = PREFIX + "rw:" + id;
        // READ_ONLY with nothing cached runs the method but writes no key.
        service.readOnly(id);
        assertFalse(redis.hasKey(key));
        service.writeOnly(id);
        // WRITE_ONLY never reads, so both calls run; each writes the shared rw: key.
        service.writeOnly(id);
        assertEquals(2, service.runs("writeOnly"));
        // readOnly now finds writeOnly's value; its run count stays 1, from the first call.
        assertEquals("writeOnly-" + id, service.readOnly(id));
        assertEquals(1, service.runs("readOnly"));
    }

    @Test
    void nullResultIsCachedOnlyWithCacheEmptyValue() {
        // Without cacheEmptyValue a null result is not stored, so both calls run; with it, the
        // null is stored and the second call is a hit.
        assertNull(service.empty(id));
        assertNull(service.empty(id));
        assertNull(service.emptyCached(id));
        assertNull(service.emptyCached(id));
        assertEquals(2, service.runs("empty"));
        assertEquals(1, service.runs("emptyCached"));
    }

    @Test
    void replaceCommonPrefixTakesThePlaceOfTheAspectPrefix() {
        service.replacedPrefix(id);
        // replaceCommonPrefix stands in for the aspect's "example:" prefix, giving other:obj:<id>.
        assertTrue(redis.hasKey("other:obj:" + id));
    }

    @Test
    @Order(Integer.MAX_VALUE) // runs last: it replaces the global cache's default settings
    void globalCacheHolderReloadsOnceWhenStaleAndFollowsEachSetting() throws InterruptedException {
        // The sleep below is meant to outlast these settings' staleness; the test expects one null
        // from get while the entry reloads, then the old value again.
        GlobalCacheHolder.initCacheSetting(100, 1, 60);
        GlobalCacheHolder.set(id, Optional.of("old"));
        Thread.sleep(1100);
        assertNull(GlobalCacheHolder.get(id));
        assertEquals(Optional.of("old"), GlobalCacheHolder.get(id));
        // The TimeUnit overload is checked the same way: a fresh set is read back at once.
        GlobalCacheHolder.initCacheSetting(10_000, 1, TimeUnit.MINUTES);
        GlobalCacheHolder.set(id, Optional.of("new"));
        assertEquals(Optional.of("new"), GlobalCacheHolder.get(id));
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item implements Serializable {
        private String name;
        private int count;
    }

    public static class TestService {
        /**
         * A plain HashMap is enough because the tests call the service from one thread.
         */
        private final Map<String, Integer> runs = new HashMap<>();

        public void reset() {
            runs.clear();
        }

        public int runs(String method) {
            return runs.getOrDefault(method, 0);
        }

        /**
         * Counts a run and hands the result back, so each method records itself in one expression.
         */
        public <T> T ran(String method, T result) {
            runs.merge(method, 1, Integer::sum);
            return result;
        }

        @CacheObject(prefix = "obj:", key = "#id", expire = 60)
        public String object(String id) {
            return ran("object", "object-" + id);
        }

        @CacheMap(prefix = "map:", key = "#group", field = "#id", expire = 60)
        public String mapItem(String group, String id) {
            return ran("map", "map-" + id);
        }

        @CacheObject(prefix = "jsonitem:", key = "#id", expire = 60, serializeType = SerializeType.JSON)
        public Item jsonItem(String id) {
            return ran("item", new Item("json-" + id, 1));
        }

        @CacheObject(prefix = "jdkitem:", key = "#id", expire = 60, serializeType = SerializeType.SERIALIZABLE)
        public Item jdkItem(String id) {
            return ran("item", new Item("jdk-" + id, 2));
        }

        @CacheObject(prefix = "protoitem:", key = "#id", expire = 60, serializeType = SerializeType.PROTO)
        public Item protoItem(String id) {
            return ran("item", new Item("proto-" + id, 3));
        }

        /**
         * strategy NONE keeps Redis out, leaving the thread layer as the only cache.
         */
        @CacheObject(prefix = "thread:", key = "#id", strategy = CacheStrategy.NONE, threadCacheStrategy = CacheStrategy.READ_WRITE)
        public String threadValue(String id) {
            return ran("thread", "thread-" + id);
        }

        @CacheObject(prefix = "global:", key = "#id", strategy = CacheStrategy.NONE, globalCacheStrategy = CacheStrategy.READ_WRITE)
        public String globalValue(String id) {
            return ran("global", "global-" + id);
        }

        @CacheObject(prefix = "rw:", key = "#id", strategy = CacheStrategy.READ_ONLY)
        public String readOnly(String id) {
            return ran("readOnly", "readOnly-" + id);
        }

        /**
         * Same prefix and key as readOnly, so one method reads what the other writes.
         */
        @CacheObject(prefix = "rw:", key = "#id", expire = 60, strategy = CacheStrategy.WRITE_ONLY)
        public String writeOnly(String id) {
            return ran("writeOnly", "writeOnly-" + id);
        }

        @CacheObject(prefix = "empty:", key = "#id", expire = 60)
        public String empty(String id) {
            return ran("empty", null);
        }

        @CacheObject(prefix = "emptycached:", key = "#id", expire = 60, cacheEmptyValue = true)
        public String emptyCached(String id) {
            return ran("emptyCached", null);
        }

        @CacheObject(prefix = "obj:", key = "#id", expire = 60, isReplaceCommonPrefix = true, replaceCommonPrefix = "other:")
        public String replacedPrefix(String id) {
            return id;
        }

        @CacheClear(prefix = "obj:", keys = "#id")
        public void clear(String id) {
        }

        /**
         * delay is in milliseconds, matching the ttl check in
         * cacheClearDeletesOrDelaysOnlyAfterANormalReturn.
         */
        @CacheClear(prefix = "obj:", keys = "#id", delay = 5000)
        public void clearLater(String id) {
        }

        @CacheClear(prefix = "obj:", keys = "#id")
        public void clearFailing(String id) {
            throw new IllegalStateException("failed");
        }

        @CachesClear({@CacheClearItem(prefix = "obj:", key = "#id", clearType = ClearType.KEY),
                @CacheClearItem(prefix = "map:", key = "#group", field = "#id", clearType = ClearType.HASH_ITEM),
                @CacheClearItem(prefix = "obj:", key = "#each", clearType = ClearType.KEYS, keyIterator = "ids", iteratorAlias = "each")})
        public void clearAll(String id, String group, List<String> ids) {
        }

        /**
         * The lock key is "LOCK:" plus the id, with no aspect prefix; RedisLockHelper treats
         * expire as seconds, so 5 s.
         */
        @RedisLock(key = "#id", expire = 5)
        public Object locked(String id, Supplier<Object> body) {
            return body.get();
        }
    }
}
