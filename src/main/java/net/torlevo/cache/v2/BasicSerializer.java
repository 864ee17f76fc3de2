package net.torlevo.cache.v2;

import com.google.common.collect.Maps;

import java.util.Map;

public interface BasicSerializer {
    Map<Class<?>, Integer> VERSION_MAP = Maps.newConcurrentMap();

    default int getVersion(Class<?> clazz) {

        return 0;
    }
}
