/*
 * Marks a method whose whole result is cached under one key. The key is built from the common or
 * replacement prefix, this prefix and the evaluated key expression. The cache chain receives the
 * annotation with its Redis, thread and global strategies, expiry and serialization settings.
 * Serialization defaults to JSON here.
 */
package net.torlevo.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.torlevo.cache.enums.CacheStrategy;
import net.torlevo.cache.enums.SerializeType;

/**
 * 值缓存注解
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheObject {

    // Sits between the common or replacement prefix and the evaluated key.
    public String prefix() default "";
    /**
     * 缓存到redis key值
     */
    public String key();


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
     * redis缓存数据过期时间，默认使用系统默认值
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
    public SerializeType serializeType() default SerializeType.JSON;
}
