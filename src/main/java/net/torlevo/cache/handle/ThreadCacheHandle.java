/*
 * Serves the per-thread cache layer for both single-object and map-field cache annotations,
 * delegating storage to ThreadCacheHolder. Each read or write first passes a gate.
 * ThreadCacheHolder must report the thread cache readable or writable. Unless the annotation's
 * threadHold flag is set, the inherited allowReadCache or allowWriteCache check on the
 * annotation's thread cache strategy must also pass. Reads that fail the gate return null instead
 * of an Optional, and writes that fail it are dropped without error. Clearing removes the listed
 * items from the holder straight away.
 */
package net.torlevo.cache.handle;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.torlevo.cache.ThreadCacheHolder;
import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.bean.ClearItem;
import net.torlevo.cache.enums.CacheStrategy;

import org.aspectj.lang.ProceedingJoinPoint;

public final class ThreadCacheHandle extends AbstractCacheHandle {


	@Override
	public Optional<Object> readCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey) throws Throwable {
		// 检查当前线程缓存是否可读
		if (!threadCacheReadable(cacheObject.threadCacheStrategy(), cacheObject.threadHold())) {
			// Null, not an empty Optional, tells the caller that the thread cache was not
			// consulted at all.
			return null;
		}
		// 从ThreadCache中获取值
		return ThreadCacheHolder.get(cacheKey);
	}


	@Override
	public void writeCache(ProceedingJoinPoint pjp, CacheObject cacheObject, String cacheKey, Optional<Object> value) throws Throwable {
		// 检查当前线程缓存是否可写
		if (!threadCacheWriteable(value, cacheObject.threadCacheStrategy(), cacheObject.threadHold())) {
			return;
		}
		// 将值存放在ThreadCache中
		ThreadCacheHolder.set(cacheKey, value);
	}


	@Override
	public Optional<Object> readCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField) throws Throwable {
		// 检查当前线程缓存是否可读
		if (!threadCacheReadable(cacheMap.threadCacheStrategy(), cacheMap.threadHold())) {
			return null;
		}
		// 从ThreadCache中获取值
		return ThreadCacheHolder.get(cacheKey, cacheField);
	}


	@Override
	public void writeCache(ProceedingJoinPoint pjp, CacheMap cacheMap, String cacheKey, String cacheField, Optional<Object> value) throws Throwable {
		// 检查当前线程缓存是否可写
		if (!threadCacheWriteable(value, cacheMap.threadCacheStrategy(), cacheMap.threadHold())) {
			return;
		}
		// 将值存放在ThreadCache中
		ThreadCacheHolder.set(cacheKey, cacheField, value);
	}


	@Override
	public void cacheClear(ProceedingJoinPoint pjp, List<ClearItem> clearItems, final int delay) {
		// 从ThreadCache中移除指定缓存
		ThreadCacheHolder.removeByClearItems(clearItems);
	}


	/**
	 * 检查当前线程缓存是否可读
	 *
	 * @return true 可读，false 不可读
	 */
	private boolean threadCacheReadable(CacheStrategy strategy, boolean threadHold) {
		// 线程无缓存，不可读
		if (!ThreadCacheHolder.cacheReadable()) {
			return false;
		}
		// 不强制监控，且处于并发非读状态，不可读
		if (!threadHold && !allowReadCache(strategy)) {
			return false;
		}
		return true;
	}


	/**
	 * 检查当前线程缓存是否可写
	 *
	 * @param value 待写入值
	 * @return true 可写，false 不可写
	 */
	private boolean threadCacheWriteable(Object value, CacheStrategy strategy, boolean threadHold) {
		// A null Optional means there is nothing to store; an empty Optional passes this check and
		// is written.
		if (Objects.isNull(value)) {
			return false;
		}
		// 线程缓存未开启或已满，不可写
		if (!ThreadCacheHolder.cacheWriteable()) {
			return false;
		}
		// 不强制监控，且处于并发非写状态，不可写
		if (!threadHold && !allowWriteCache(strategy)) {
			return false;
		}
		return true;
	}


}
