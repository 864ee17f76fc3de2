package net.torlevo.cache.v2;

import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public interface BasicSerializer {
    Map<Class<?>, Integer> VERSION_MAP = Maps.newConcurrentMap();

    default int getVersion(Class<?> clazz) {

        return 0;
    }

    /**
     * The version of the data type's class, e.g. List for List<String>.
     */
    default int getVersion(Type type) {
        return getVersion(TypeToken.of(type).getRawType());
    }
}
