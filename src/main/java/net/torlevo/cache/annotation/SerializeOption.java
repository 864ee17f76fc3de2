/*
 * Meta-annotation pairing a serialization type with an example class.
 */
package net.torlevo.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.torlevo.cache.enums.SerializeType;

/**
 * The ANNOTATION_TYPE target means it can only be placed on annotation declarations, and runtime
 * retention keeps it readable by reflection.
 */
@Target({ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SerializeOption {

    /**
     * 序列化方式
     */
    public SerializeType type() default SerializeType.SERIALIZABLE;

    /**
     * 要序列化的示范类
     */
    public Class<?> clazz() default Object.class;
}
