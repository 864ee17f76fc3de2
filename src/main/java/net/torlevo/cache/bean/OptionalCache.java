package net.torlevo.cache.bean;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wraps a cached value with the version of its serialized form.
 */
@Data
@NoArgsConstructor
public class OptionalCache<T> implements Serializable {
    private int version;
    private T data;

    public OptionalCache(T data) {
        this.data = data;
    }
}
