/*
 * Intercepts methods carrying the cache annotations and turns their expression settings into
 * concrete Redis keys. Read advice builds a key (and a hash field) from the arguments and
 * delegates lookup and loading to the cache chain. Clear advice runs the method first, then builds
 * clear items and hands them to the chain with the annotation's delay. Every key is the common
 * prefix, or the annotation's replacement prefix when enabled, followed by the annotation prefix
 * and the evaluated expression. Subclasses must assign cacheChain before any advice runs.
 */
package net.torlevo.cache.aspect;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.torlevo.cache.annotation.CacheClear;
import net.torlevo.cache.annotation.CacheClearItem;
import net.torlevo.cache.annotation.CacheMap;
import net.torlevo.cache.annotation.CacheObject;
import net.torlevo.cache.annotation.CachesClear;
import net.torlevo.cache.bean.ClearItem;
import net.torlevo.cache.chain.CacheChain;
import net.torlevo.cache.enums.ClearType;
import net.torlevo.cache.util.SpelUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.util.CollectionUtils;

/**
 * 抽象缓存切面
 */
public abstract class AbstractCacheAspect {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractCacheAspect.class);

    /**
     * 缓存key前缀
     */
    private String prefix = "";

    /**
     * 方法参数名解析器
     */
    private LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();

    /**
     * 缓存责任链
     */
    protected CacheChain cacheChain;

    /**
     * A null prefix leaves the empty default, so keys then start with the annotation prefix.
     */
    public AbstractCacheAspect(String prefix) {
        if (!Objects.isNull(prefix)) {
            this.prefix = prefix;
        }
    }

    /**
     * 值缓存
     */
    @Around("@annotation(cacheObject)")
    public Object cacheObject(ProceedingJoinPoint pjp, CacheObject cacheObject) throws Throwable {
        String cacheKey = buildCacheKey(pjp, cacheObject, prefix);
        // The chain is given the join point, so any call to the real method happens inside it; an
        // empty Optional reaches the caller as null.
        Optional<Object> value = cacheChain.doCache(pjp, cacheObject, cacheKey);
        return value.orElse(null);
    }

    /**
     * hash成员缓存
     */
    @Around("@annotation(cacheMap)")
    public Object cacheMap(ProceedingJoinPoint pjp, CacheMap cacheMap) throws Throwable {
        Object[] args = pjp.getArgs();
        // Resolved to the implementation's method when the signature is declared on an interface.
        Method method = this.getMethod(pjp);

        String cacheKey = buildCacheKey(method, args, cacheMap, prefix);
        // The field goes through the same evaluation as the key, but gets no prefix.
        String cacheField = SpelUtil.parseSpel(method, args, cacheMap.field(), String.class);

        Optional<Object> value = cacheChain.doCache(pjp, cacheMap, cacheKey, cacheField);
        return value.orElse(null);
    }


    /**
     * 无条件缓存删除
     */
    @Around("@annotation(cacheClear)")
    public final Object cacheClear(ProceedingJoinPoint pjp, CacheClear cacheClear) throws Throwable {
        // The method runs first; if it throws, the exception propagates and nothing is cleared.
        Object retValue = pjp.proceed();
        Collection<String> keys = SpelUtil.parseSpel(pjp, Arrays.asList(cacheClear.keys()),String.class);
        List<ClearItem> clearList = buildClearItemList(keys, cacheClear, prefix);
        cacheChain.doCacheClear(pjp, clearList, cacheClear.delay());
        return retValue;
    }

    /**
     * 条件缓存删除
     */
    @Around(value = "@annotation(cachesClear)")
    public final Object cachesClear(ProceedingJoinPoint pjp, CachesClear cachesClear) throws Throwable {
        // The name-to-argument map is built before the call; it holds references to the argument
        // objects, not copies.
        Map<String,Object> argMap = getMethodParamMap(pjp);
        Object retValue = pjp.proceed();
        List<ClearItem> clearList = buildClearItemList(argMap, cachesClear, prefix);
        cacheChain.doCacheClear(pjp, clearList, cachesClear.delay());
        return retValue;
    }

    /**
     * 构建动态参数删除key
     */
    private List<ClearItem> buildClearItemList(Map<String,Object> argMap, CachesClear cachesClear, String prefix) {
        List<ClearItem> result = Lists.newArrayList();
        CacheClearItem[] cacheClearItems = cachesClear.value();
        if (Objects.isNull(cacheClearItems)) {
            return result;
        }

        // Items are produced in annotation order, with each KEYS entry expanded in place.
        for(CacheClearItem item : cacheClearItems) {
            if (Objects.equals(ClearType.KEYS, item.clearType())) {
                result.addAll(this.buildClearItemCollection(argMap, item));
            } else {
                ClearItem clearItem = buildClearItem(argMap, item);
                result.add(clearItem);
            }
        }
        return result;
    }

    private Map<String,Object> getMethodParamMap(ProceedingJoinPoint pjp) {
        Map<String, Object> argMap = Maps.newHashMap();
        Object[] args = pjp.getArgs();
        Method method = getMethod(pjp);
        // Names come from the class file's local variable table, so expressions must use the
        // declared parameter names and the class needs that debug information.
        String[] params = discoverer.getParameterNames(method);
        for (int i = 0; i < params.length; i++) {
            argMap.put(params[i], args[i]);
        }
        return argMap;
    }

    private Method getMethod(ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        // For interface-declared signatures, a method with the same name and parameter types is
        // looked up among the target class's own declared methods. A method that is only inherited
        // from a superclass is not found, and the lookup fails as a RuntimeException.
        if (method.getDeclaringClass().isInterface()) {
            try {
                method = joinPoint.getTarget().getClass().getDeclaredMethod(joinPoint.getSignature().getName(), method.getParameterTypes());
            } catch (SecurityException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        return method;
    }

    /**
     * 构建值缓存key
     */
    private String buildCacheKey(ProceedingJoinPoint pjp, CacheObject cacheObject, String prefix) {
        // Example: common prefix "app:", annotation prefix "user:" and a key evaluating to "42"
        // give "app:user:42"; with replacement enabled and set to "tmp:", the result is
        // "tmp:user:42".
        StringBuilder cacheKey = new StringBuilder().append(cacheObject.isReplaceCommonPrefix() ?  cacheObject.replaceCommonPrefix() : prefix)
                .append(cacheObject.prefix()).append(SpelUtil.parseSpel(pjp, cacheObject.key(), String.class));
        return cacheKey.toString();
    }

    /**
     * 构建hash缓存key
     */
    private String buildCacheKey(Method method, Object[] args, CacheMap cacheMap, String prefix) {
        // Same composition as the value key, but evaluated from an explicit method and argument
        // array.
        StringBuilder cacheKey = new StringBuilder().append(cacheMap.isReplaceCommonPrefix() ? cacheMap.replaceCommonPrefix() : prefix)
                .append(cacheMap.prefix()).append(SpelUtil.parseSpel(method, args, cacheMap.key(), String.class));
        return cacheKey.toString();
    }

    private List<ClearItem> buildClearItemList(Collection<String> keys, CacheClear cacheClear, String prefix) {
        List<ClearItem> result = Lists.newArrayList();
        // 所有key共用的缓存前缀
        StringBuffer commonPrefix = new StringBuffer().append(cacheClear.isReplaceCommonPrefix() ? cacheClear.replaceCommonPrefix() : prefix)
                .append(cacheClear.prefix());
        // The prefix is assembled once and reused, and every key becomes a plain KEY item.
        for (String item : keys) {
            ClearItem clearItem = new ClearItem(commonPrefix.toString() + item, ClearType.KEY);
            result.add(clearItem);
        }
        return result;
    }

    private ClearItem buildClearItem(Map<String, Object> argMap, CacheClearItem item) {
        StringBuffer cacheKey = new StringBuffer();
        cacheKey.append(item.isReplaceCommonPrefix() ? item.replaceCommonPrefix() : prefix)
                .append(item.prefix())
                .append(SpelUtil.parseSpel(argMap, item.key(), String.class));

        ClearItem clearItem = new ClearItem(cacheKey.toString(), item.clearType());
        // Only HASH_ITEM clears get a field; for other types the field setting is ignored.
        if (Objects.equals(ClearType.HASH_ITEM, item.clearType())) {
            String cacheField = SpelUtil.parseSpel(argMap, item.field(), String.class);
            clearItem.setField(cacheField);
        }
        return clearItem;
    }

    private Collection<ClearItem> buildClearItemCollection(Map<String, Object> argMap, CacheClearItem item) {
        // Results go into a HashSet, so items that ClearItem considers equal are kept once.
        Collection<ClearItem> result = Sets.newHashSet();
        // The named argument must be a Collection or null; anything else fails the cast.
        Collection<Object> collection =  (Collection<Object>)argMap.get(item.keyIterator());
        // A null or empty collection yields no items.
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }
        for (Object alias : collection) {
            // The alias is written into the shared argument map, so it stays bound to the last
            // element afterwards, and later entries of the same annotation see it.
            argMap.put(item.iteratorAlias(), alias);
            // Example: keyIterator names a parameter holding two ids, so two items are built, each
            // from the key expression evaluated with the alias bound to one id.
            ClearItem clearItem = buildClearItem(argMap, item);
            result.add(clearItem);
        }

        return result;
    }

}
