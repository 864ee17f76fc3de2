/*
 * Unchecked exception for lock failures; its toString returns fixed text that leaves out the
 * message.
 */
package net.torlevo.cache.exception;

/**
 * 加锁相关异常
 */
public class LockException extends RuntimeException {

    public LockException(String msg) {
        super(msg);
    }

    @Override
    public String toString() {
        return "LockException()";
    }
}
