/*
 * Groups several clear targets applied after one method call.
 */
package net.torlevo.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 一次执行清除多个动态key
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CachesClear {

    // KEYS entries expand to one item per collection element; others yield one.
    CacheClearItem[] value() default {};

    public int delay() default 0;

}
