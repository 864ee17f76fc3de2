/*
 * Marks a method whose result is cached as one field of a hash. The key and field expressions are
 * evaluated against the arguments, and the annotation itself is handed to the cache chain with its
 * strategies, expiry and serialization settings. Unlike the value annotation, serialization
 * defaults to SERIALIZABLE.
 */
package net.torlevo.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.torlevo.cache.enums.CacheStrategy;
import net.torlevo.cache.enums.SerializeType;

/**
 * hash类型值缓存注解
 * 一个hash key作为一个缓存单位，所有缓存对应的key一致，
 * 仅缓存不同的field
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheMap {

    // Placed after the common prefix (or the replacement prefix when enabled) and before the
    // evaluated key.
    public String prefix() default "";

    /**
     * redis类型为hash，key的值
     */
    public String key();

    /**
     * redis类型为hash，field的值
     */
    public String field();

    /**
     * redis缓存策略
     */
    public CacheStrategy strategy() default CacheStrategy.READ_WRITE;

    /**
     * 线程级缓存策略
     */
    public CacheStrategy threadCacheStrategy() default CacheStrategy.NONE;

    /**
     * 全局级缓存策略
     */
    public CacheStrategy globalCacheStrategy() default CacheStrategy.NONE;

    /**
     * redis中数据过期时间，默认使用系统默认值
     */
    public int expire() default -1;

    /**
     * 是否缓存空字符串( 只针对redis缓存 )
     */
    public boolean cacheEmptyValue() default false;

    /**
     * 是否作为线程缓存
     */
    @Deprecated
    public boolean threadHold() default false;

    /**
     * 是否作为全局缓存
     */
    @Deprecated
    public boolean globalHold() default false;

    /**
     * 是否替换全局公共前缀
     */
    public boolean isReplaceCommonPrefix() default false;

    /**
     * 全局替换的缓存前缀，如果不设置则不替换
     */
    public String replaceCommonPrefix() default "";

    /**
     * 缓存序列化实现方式
     */
    public SerializeType serializeType() default SerializeType.SERIALIZABLE;

}
