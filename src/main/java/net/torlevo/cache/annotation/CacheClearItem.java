/*
 * One clear target of a multi-clear annotation; its key and optional hash field are expressions
 * evaluated against the intercepted method's arguments.
 */
package net.torlevo.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.torlevo.cache.enums.ClearType;

/**
 * 由多个参数来决定清除的key
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheClearItem {
    /**
     * 缓存到redis key前缀
     */
    public String prefix() default "";


    /**
     * 清理的key
     * 若为hash类型，则此参数指向redis key
     * @return 待删除的key
     */
    public String key();

    /**
     * 清理的field
     */
    public String field() default "";

    /**
     * 清理的key类型
     */
    public ClearType clearType();

    // Only read for KEYS clears: the parameter name whose collection value is iterated to build
    // one key per element.
    public String keyIterator() default "";

    // Name under which each element is bound while the key is evaluated.
    public String iteratorAlias() default "";

    public boolean isReplaceCommonPrefix() default false;

    public String replaceCommonPrefix() default "";
}
