/*
 * Encodes values as fastjson UTF-8 bytes inside a versioned OptionalCache; decoding returns null
 * on a version mismatch and otherwise wraps the data in an Optional.
 */
package net.torlevo.cache.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.torlevo.cache.bean.OptionalCache;

public class JsonSerializer implements Serializer {

    @Override
    public <T> byte[] serialize(T value, Type clazz) {
        OptionalCache<T> optionalCache = new OptionalCache<>(value);
        optionalCache.setVersion(getVersion(clazz));
        return JSON.toJSONBytes(optionalCache);
    }

    @Override
    public <T> Optional<T> deserialize(byte[] data, Type clazz) {
        // toJSONBytes 以 UTF-8 编码输出
        OptionalCache<T> optionalCache = JSON.parseObject(new String(data, StandardCharsets.UTF_8), new TypeReference<OptionalCache<T>>(clazz) {});
        int version = getVersion(clazz);
        if (version != optionalCache.getVersion()) {
            return null;
        }
        return Optional.ofNullable(optionalCache.getData());
    }
}
