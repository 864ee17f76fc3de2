/*
 * Marks a method that runs only while holding a Redis lock named by prefix plus evaluated key.
 */
package net.torlevo.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 通过key加redis锁
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisLock {

    /**
     * 锁key的前缀
     */
    public String prefix() default "LOCK:";

    /**
     *  key的值
     */
    public String key();


    // Handed unchanged to the lock helper.
    public long expire() default 1L;
}
