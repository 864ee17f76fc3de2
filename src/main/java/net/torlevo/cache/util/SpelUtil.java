/*
 * Evaluates SpEL expressions against a method call's arguments, exposing each argument as a
 * variable named after its parameter (#name), or taking names and values from a map. Every
 * single-expression overload wraps the string in a one-element list, calls its collection
 * counterpart and returns the first result or null. The join-point overloads resolve the Method,
 * switching to the target class's method when the signature is declared on an interface. They then
 * pass it with the arguments to the Method-based path. The parser and parameter-name discoverer
 * are static instances reused by all calls.
 */
package net.torlevo.cache.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpelUtil {

    private static final Logger log = LoggerFactory.getLogger(SpelUtil.class);

    private static final ExpressionParser parser = new SpelExpressionParser();

    private static final LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();

    /**
     * 使用SpEL解析缓存监控表达式，获取对应的值
     *
     * @param joinPoint 切面信息
     * @param spel SpEL表达式
     * @return 值，SpEL表达式为空或解析失败，返回null
     */
    public static <T> T parseSpel(ProceedingJoinPoint joinPoint, String spel, Class<T> clazz) {
        // 表达式为空
        if (Objects.isNull(spel)) {
            return null;
        }
        Collection<T> resultList = parseSpel(joinPoint, Arrays.asList(spel), clazz);
        // Because the collection overload drops null results and swallows exceptions, this returns
        // null both when the expression yields null and when evaluation fails.
        return resultList.stream().findFirst().orElse(null);
    }

    /**
     * 使用SpEL解析缓存监控表达式，获取对应的值
     *
     * @param joinPoint 切面信息
     * @param spels SpEL表达式
     * @return 值，SpEL表达式为空或解析失败，返回空集合
     */
    public static <T> Collection<T> parseSpel(ProceedingJoinPoint joinPoint, Collection<String> spels, Class<T> clazz) {
        Object[] args = joinPoint.getArgs();
        Method method = getMethod(joinPoint);
        return parseSpel(method, args, spels, clazz);
    }

    /**
     *
     * 根据切面信息 获取对应的方法
     * @param joinPoint 切面信息
     * @return 目标方法，声明在接口上时取实现类中的方法
     */
    private static Method getMethod(ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        // Interface methods have no local variable table to read parameter names from, so the
        // target class's declared method with the same name and parameter types is looked up; a
        // missing match becomes an unchecked RuntimeException.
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
     * 使用SpEL解析缓存监控表达式，获取对应的值
     *
     * @param method 来源方法
     * @param arguments 参数数组
     * @param spel SpEL表达式
     * @return 值，SpEL表达式为空或解析失败，返回null
     */
    public static <T> T parseSpel(Method method, Object[] arguments, String spel, Class<T> clazz) {
        // 表达式为空
        if (Objects.isNull(spel)) {
            return null;
        }
        Collection<T> resultList = parseSpel(method, arguments, Arrays.asList(spel), clazz);
        return resultList.stream().findFirst().orElse(null);
    }

    /**
     * 使用SpEL解析缓存监控表达式，获取对应的值
     *
     * @param method 来源方法
     * @param arguments 参数数组
     * @param spels SpEL表达式
     * @return 值，SpEL表达式为空或解析失败，返回空集合
     */
    public static <T> Collection<T> parseSpel(Method method, Object[] arguments, Collection<String> spels, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        // Null or empty input returns an empty mutable list without inspecting the method or
        // building a context.
        if (Objects.isNull(spels) || spels.isEmpty()) {
            return result;
        }
        try {
            // 使用LocalVariable 获取参数名
            final String[] params = discoverer.getParameterNames(method);
            // 初始化参数上下文
            final EvaluationContext context = new StandardEvaluationContext();
            // Names and values are paired by position, so arguments needs at least as many
            // elements as there are parameters; for foo(String id) called with "7", #id evaluates
            // to "7".
            for (int i = 0; i < params.length; i++) {
                context.setVariable(params[i], arguments[i]);
            }
            // 解析所有SpEL
            for (String spel : spels) {
                final Expression expression = parser.parseExpression(spel);
                T value = expression.getValue(context, clazz);
                // Null results are skipped, so the returned list can be shorter than spels and its
                // positions need not line up with the input expressions.
                if (Objects.nonNull(value)) {
                    result.add(value);
                } else {
                    log.warn("解析SpEL表达式结果为空：SpEL: {}", spels);
                }
            }
        } catch (Exception e) {
            log.error("解析SpEL表达式发生异常：SpEL: {} , Cause: {}", spels, e);
        }
        return result;
    }

    /**
     * 使用SpEL解析缓存监控表达式，获取对应的值
     *
     * @param argMap 参数名与参数值
     * @param spel SpEL表达式
     * @return 值，SpEL表达式为空或解析失败，返回null
     */
    public static <T> T parseSpel(Map<String, Object> argMap, String spel, Class<T> clazz) {
        // 表达式为空
        if (Objects.isNull(spel)) {
            return null;
        }
        Collection<T> resultList = parseSpel(argMap, Arrays.asList(spel), clazz);
        return resultList.stream().findFirst().orElse(null);
    }

    /**
     * 使用SpEL解析缓存监控表达式，获取对应的值
     *
     * @param argMap 参数名与参数值
     * @param spels SpEL表达式
     * @return 值，SpEL表达式为空或解析失败，返回空集合
     */
    public static <T> Collection<T> parseSpel(Map<String, Object> argMap, Collection<String> spels, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        if (Objects.isNull(spels) || spels.isEmpty()) {
            return result;
        }
        try {
            // 初始化参数上下文
            final EvaluationContext context = new StandardEvaluationContext();
            // Map keys become variable names directly, so a map holding id=7 lets the expression
            // #id read 7.
            for (Map.Entry<String, Object> entry : argMap.entrySet()) {
                context.setVariable(entry.getKey(), entry.getValue());
            }
            // 解析所有SpEL
            for (String spel : spels) {
                final Expression expression = parser.parseExpression(spel);
                T value = expression.getValue(context, clazz);
                if (Objects.nonNull(value)) {
                    result.add(value);
                } else {
                    log.warn("解析SpEL表达式结果为空：SpEL: {}", spels);
                }
            }
        } catch (Exception e) {
            log.error("解析SpEL表达式发生异常：SpEL: {} , Cause: {}", spels, e);
        }
        return result;
    }

}
