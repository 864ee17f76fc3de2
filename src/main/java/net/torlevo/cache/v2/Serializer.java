/*
 * Contract for turning cached values into bytes and back by declared type, with one logger shared
 * by implementations.
 */
package net.torlevo.cache.v2;

import java.lang.reflect.Type;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Serializer extends BasicSerializer{
    Logger LOGGER = LoggerFactory.getLogger(Serializer.class);

    <T> byte[] serialize(T value, Type clazz);

    <T> Optional<T> deserialize(byte[] data, Type clazz);

}
