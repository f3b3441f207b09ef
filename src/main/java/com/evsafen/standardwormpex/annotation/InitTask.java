/*
 * Names a static method by owner, name and parameter types and calls it by reflection on demand,
 * resolving the Method again on every invoke.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 被注解标记的静态方法, 由{@link AnnotationFinder#getProvidedMethods(Class)}提供
 * <p>
 * toString()为"类名.方法名(参数类型)"的形式
 */
public class InitTask<R> {
    private final Class<?> owner;
    private final String methodName;
    private final Class<?>[] parameterTypes;

    public InitTask(Class<?> owner, String methodName, Class<?>... parameterTypes) {
        this.owner = owner;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    /**
     * 调用方法, 多余的参数被忽略; 方法抛出的异常原样抛出
     */
    @SuppressWarnings("unchecked")
    public R invoke(Object... args) {
        // Missing arguments stay null: for parameters (Context, int) called with one argument, the
        // int gets null and Method.invoke throws IllegalArgumentException, which escapes
        // unwrapped.
        Object[] params = new Object[parameterTypes.length];
        // Passing a null array instead of arguments throws NullPointerException here.
        System.arraycopy(args, 0, params, 0, Math.min(args.length, params.length));
        try {
            Method method = owner.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return (R) method.invoke(null, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unchecked throwables from the target are rethrown as they are; checked ones are
            // wrapped in IllegalStateException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            // Lookup and access failures carry the signature from toString as their message.
            throw new IllegalStateException(toString(), e);
        }
    }

    @Override
    public String toString() {
        // Produces for example "a.b.C.init(android.content.Context,int)"; primitive types print as
        // their keyword.
        StringBuilder builder = new StringBuilder(owner.getName()).append('.').append(methodName).append('(');
        for (int i = 0; i < parameterTypes.length; i++) {
            builder.append(i == 0 ? "" : ",").append(parameterTypes[i].getName());
        }
        return builder.append(')').toString();
    }
}
