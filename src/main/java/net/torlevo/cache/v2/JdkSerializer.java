/*
 * Stores values through standard Java object serialization, wrapping each in an OptionalCache that
 * carries a version from getVersion for the declared type. On read, a version different from the
 * current one, or any failure, yields null, while a stored null data value comes back as an empty
 * Optional.
 */
package net.torlevo.cache.v2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.Optional;

import net.torlevo.cache.bean.OptionalCache;

public class JdkSerializer implements Serializer {

    @Override
    public <T> byte[] serialize(T value, Type clazz) {
        try(ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(bos)){
            OptionalCache<T> optionalCache = new OptionalCache<>(value);
            // A null value skips setVersion, so its wrapper keeps whatever version OptionalCache
            // starts with.
            if (null != value) {
                optionalCache.setVersion(getVersion(clazz));
            }
            oos.writeObject(optionalCache);
            return bos.toByteArray();
        } catch (IOException e) {
            LOGGER.error("deserialize to bytes Exception", e);
        }
        // Null is returned only when writing the object stream throws.
        return null;
    }

    @Override
    public <T> Optional<T> deserialize(byte[] data, Type clazz) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data); ObjectInputStream ois = new ObjectInputStream(bis)) {
            // 强转成OptionalCache包装类
            OptionalCache<T> optionalCache = (OptionalCache<T>) ois.readObject();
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
