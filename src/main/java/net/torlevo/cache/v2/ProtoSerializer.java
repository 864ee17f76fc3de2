/*
 * Encodes values with protostuff using a runtime schema for the OptionalCache wrapper, which is
 * versioned by getVersion for the declared type. Decoding merges the bytes into a fresh wrapper.
 * It returns null on a version mismatch or any exception, and otherwise wraps the data in an
 * Optional.
 */
package net.torlevo.cache.v2;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.lang.reflect.Type;
import java.util.Optional;

import net.torlevo.cache.bean.OptionalCache;

public class ProtoSerializer implements Serializer {

    @Override
    public <T> byte[] serialize(T value, Type clazz) {
        OptionalCache<T> optionalCache = new OptionalCache<>();
        // A new buffer is allocated on each call and cleared in finally, so no buffer is shared
        // between calls.
        LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
        try {
            Schema<OptionalCache> schema = RuntimeSchema.getSchema(OptionalCache.class);
            optionalCache.setVersion(getVersion(clazz));
            optionalCache.setData(value);
            return ProtostuffIOUtil.toByteArray(optionalCache, schema, buffer);
        } catch (Exception e) {
            LOGGER.error("deserialize to bytes Exception", e);
        } finally {
            if (null != buffer) {
                buffer.clear();
            }
        }
        return null;
    }

    @Override
    public <T> Optional<T> deserialize(byte[] data, Type clazz) {
        try {
            OptionalCache<T> optionalCache = new OptionalCache<>();
            Schema<OptionalCache> schema = RuntimeSchema.getSchema(OptionalCache.class);
            // mergeFrom fills the empty wrapper in place; fields absent from the bytes keep the
            // wrapper's defaults.
            ProtostuffIOUtil.mergeFrom(data, optionalCache, schema);
            int version = getVersion(clazz);
            if (version != optionalCache.getVersion()) {
                return null;
            }
            return Optional.ofNullable(optionalCache.getData());
        } catch (Exception e) {
            LOGGER.error("deserialize to Object Exception", e);
        }
        return null;
    }
}
