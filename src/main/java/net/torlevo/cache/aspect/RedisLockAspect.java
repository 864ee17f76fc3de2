/*
 * Wraps methods carrying the lock annotation so they run only when the lock helper reports that
 * the lock was acquired.
 */
package net.torlevo.cache.aspect;

import net.torlevo.cache.RedisLockHelper;
import net.torlevo.cache.annotation.RedisLock;
import net.torlevo.cache.exception.LockException;
import net.torlevo.cache.util.SpelUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class RedisLockAspect {

    private RedisLockHelper redisLockHelper;

    public RedisLockAspect(RedisLockHelper redisLockHelper) {
        this.redisLockHelper = redisLockHelper;
    }

    @Around("@annotation(redisLock)")
    public Object lock(ProceedingJoinPoint pjp, RedisLock redisLock) throws Throwable {
        // The prefix, "LOCK:" by default, is concatenated directly before the evaluated key.
        String key = redisLock.prefix() + SpelUtil.parseSpel(pjp, redisLock.key(), String.class);
        return redisLockHelper.lockAction(isLock -> {
            // A failed acquisition throws LockException and the method is never called; on success
            // the method's result is returned through the helper.
            if (!isLock) {
                throw new LockException("lock fail, key:" + key);
            }
            return pjp.proceed();
        }, key, redisLock.expire());
    }
}
