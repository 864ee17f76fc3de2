package net.torlevo.cache.bean;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Per-thread cache switch info: the size limit and the size last reported.
 */
@RequiredArgsConstructor
public class ThreadCacheInfo {
    private final int maxSize;
    @Setter
    private int currentSize;

    public boolean hasSpace() {
        return currentSize < maxSize;
    }
}
