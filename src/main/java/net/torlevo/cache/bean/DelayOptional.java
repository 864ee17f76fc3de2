/*
 * Lombok-generated mutable bean pairing a data value with a long expireTime and an AtomicInteger
 * access counter, with a builder and both constructors.
 */
package net.torlevo.cache.bean;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DelayOptional<T> {
    private long expireTime;
    private AtomicInteger access;
    private T data;
}
