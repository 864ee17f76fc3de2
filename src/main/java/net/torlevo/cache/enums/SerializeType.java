/*
 * Selects which serializer encodes cached bytes. The static helpers compare with equals, so a null
 * argument gives false instead of throwing.
 */
package net.torlevo.cache.enums;

public enum SerializeType {
    /* 表示使用JDK Serializable序列化,纯POJO对象, 可反序列化成对象, 序列化结果占用空间最大 */
    SERIALIZABLE,

    /* 表示使用JSON Serializable序列化, 可反序列化成对象, 序列化结果占用空间中等 */
    JSON,

    /* 表示使用Protostuff Serializable序列化,纯POJO对象,可反序列化成对象, 序列化结果占用空间最小 */
    PROTO;

    public static final boolean isSerializable(SerializeType type) {
        return SerializeType.SERIALIZABLE.equals(type);
    }

    public static final boolean isJson(SerializeType type) {
        return SerializeType.JSON.equals(type);
    }

    public static final boolean isProto(SerializeType type) {
        return SerializeType.PROTO.equals(type);
    }
}
