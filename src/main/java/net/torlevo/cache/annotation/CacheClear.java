/*
 * Marks a method whose listed key expressions are evaluated, prefixed and deleted after the method
 * returns.
 */
package net.torlevo.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 通过key删除缓存
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheClear {
    public String prefix() default "";

    /**
     * @return 待删除的key
     */
    public String[] keys();

    // Passed as-is to the cache chain's clear call.
    public int delay() default 0;

    public boolean isReplaceCommonPrefix() default false;

    public String replaceCommonPrefix() default "";
}
