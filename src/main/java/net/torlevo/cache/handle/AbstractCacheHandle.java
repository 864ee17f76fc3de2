/*
 * Shared helpers for cache handles. Strategy checks decide whether a layer may be read or written,
 * another helper looks up the intercepted method's generic return type, and a dispatcher picks one
 * of three serializers by SerializeType. Subclasses fetch bytes from their store and pass them,
 * with the return type, to deserialize. Values go through serialize before they are stored.
 */
package net.torlevo.cache.handle;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import net.torlevo.cache.enums.CacheStrategy;
import net.torlevo.cache.enums.SerializeType;
import net.torlevo.cache.v2.JdkSerializer;
import net.torlevo.cache.v2.JsonSerializer;
import net.torlevo.cache.v2.ProtoSerializer;
import net.torlevo.cache.v2.Serializer;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCacheHandle implements CacheHandle {
    private static final Logger log = LoggerFactory.getLogger(AbstractCacheHandle.class);

    /**
     * The serializers are static, so every handle instance shares one of each.
     */
    private static final Serializer jdkSerializer = new JdkSerializer();
    private static final Serializer jsonSerializer = new JsonSerializer();
    private static final Serializer protoSerializer = new ProtoSerializer();

    /**
     * Only READ_WRITE and READ_ONLY allow reads; WRITE_ONLY, NONE, MEMORY_CACHE_ONLY and null all
     * give false.
     */
    protected boolean allowReadCache(CacheStrategy cacheStrategy) {
        return Objects.equals(CacheStrategy.READ_WRITE, cacheStrategy)
                || Objects.equals(CacheStrategy.READ_ONLY, cacheStrategy);
    }

    /**
     * Only READ_WRITE and WRITE_ONLY allow writes, so READ_ONLY layers are read but never filled.
     */
    protected boolean allowWriteCache(CacheStrategy cacheStrategy) {
        return Objects.equals(CacheStrategy.READ_WRITE, cacheStrategy)
                || Objects.equals(CacheStrategy.WRITE_ONLY, cacheStrategy);
    }

    /**
     * Returns null when the join point's signature is not a method signature. The generic type
     * keeps parameters such as List<String>, so the serializers can rebuild them.
     */
    protected Type getMethodReturnType(ProceedingJoinPoint pjp) {
        Type returnType = null;
        if (pjp.getSignature() instanceof MethodSignature) {
            MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
            returnType = methodSignature.getMethod().getGenericReturnType();
        }
        return returnType;
    }

    protected <T> Optional<T> deserialize(byte[] data, SerializeType type, Type returnType) {
        Optional<T> optionalValue = null;
        // A null type throws NullPointerException at this switch.
        switch (type) {
            case SERIALIZABLE:
                optionalValue = jdkSerializer.deserialize(data, returnType);
                break;

            case JSON:
                optionalValue = jsonSerializer.deserialize(data, returnType);
                break;

            case PROTO:
                optionalValue = protoSerializer.deserialize(data, returnType);
                break;

            // The three constants all have cases, so this branch is not reached; it would leave
            // the result null, which readers treat as a miss.
            default:
                log.error("cache data deserialize fail, unknow SerializeType:{}", type);
                break;
        }
        return optionalValue;
    }

    /**
     * A null result here makes the Redis writers skip the store.
     */
    protected <T> byte[] serialize(T value, SerializeType type, Type returnType) {
        byte[] data = null;
        switch (type) {
            case SERIALIZABLE:
                data = jdkSerializer.serialize(value, returnType);
                break;

            case JSON:
                data = jsonSerializer.serialize(value, returnType);
                break;

            case PROTO:
                data = protoSerializer.serialize(value, returnType);
                break;

            default:
                log.error("cache data serialize fail, unknow SerializeType:{}", type);
                break;
        }
        return data;
    }
}
