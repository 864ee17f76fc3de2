package net.torlevo.cache.bean;

import net.torlevo.cache.enums.ClearType;

import lombok.Data;

/**
 * One key, or one field of a hash key, for the cache layers to clear.
 */
@Data
public class ClearItem {
    private final String key;
    private String field;
    private final ClearType clearType;
}
