/*
 * Finds three generated classes by reflection and calls their static getProvideList(Class) with an
 * annotation type, returning whatever list the generated class builds. Each getter resolves its
 * Method once and caches it in a static field. If the lookup fails the field stays null, so the
 * lookup is retried on the next call. Any lookup or invocation failure is printed and turned into
 * a null return, so callers must handle null as well as an empty list. The three getters share no
 * state and can be called in any order.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 注解查找器
 * <p>
 * 通过反射调用自动生成的Provide类
 * <p>
 * <p>
 * 先查找被注解标记的Class{@link #getProvidedClasses(Class)}{@link #getProvidedFields(Class)}
 * 方法被注解标记的具体方法的实现{@link #getProvidedMethods(Class)}
 */
public class AnnotationFinder {

    public static final String PROVIDE_CLASS_NAME = "com.evsafen.standardwormpex.generated.ProvideClass";
    public static final String PROVIDE_FIELD_NAME = "com.evsafen.standardwormpex.generated.ProvideField";
    public static final String PROVIDE_METHOD_NAME = "com.evsafen.standardwormpex.generated.ProvideMethod";

    public static final String PROVIDE_LIST_METHOD_NAME = "getProvideList";

    /**
     * One cached Method per generated class; null means not yet resolved or not found. Concurrent
     * first calls may each resolve it, which only repeats the same lookup.
     */
    private static Method classProvideMethod = null;
    private static Method fieldProvideMethod = null;
    private static Method methodProvideMethod = null;

    public static List<Class> getProvidedClasses(Class<? extends Annotation> annotationClass) {
        if (annotationClass == null) {
            // A null annotation type is rejected here instead of being passed to the generated
            // method.
            throw new NullPointerException("annotationClass不能为null");
        }
        if (classProvideMethod == null) {
            try {
                Class<?> provideClassCls = Class.forName(PROVIDE_CLASS_NAME);
                // Looked up as a public method taking one Class argument. The invoke below passes
                // a null receiver, which works only for a static method.
                classProvideMethod = provideClassCls.getMethod(PROVIDE_LIST_METHOD_NAME, Class.class);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if (classProvideMethod != null) {
            try {
                // Unchecked cast; the element types are whatever the generated class put in the
                // list.
                return (List<Class>) classProvideMethod.invoke(null, annotationClass);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // Wraps any exception thrown by getProvideList itself; it is printed and the
                // method returns null.
                e.printStackTrace();
            }
        }
        // Reached when the generated class or method is absent or the call failed.
        return null;
    }

    /**
     * Same flow as getProvidedClasses, against the field provider. R is chosen by the caller and
     * never checked, so a wrong R fails only when an element is used.
     */
    public static <R> List<R> getProvidedFields(Class<? extends Annotation> annotationClass) {
        if (annotationClass == null) {
            throw new NullPointerException("annotationClass不能为null");
        }
        if (fieldProvideMethod == null) {
            try {
                Class<?> provideClassCls = Class.forName(PROVIDE_FIELD_NAME);
                fieldProvideMethod = provideClassCls.getMethod(PROVIDE_LIST_METHOD_NAME, Class.class);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if (fieldProvideMethod != null) {
            try {
                return (List<R>) fieldProvideMethod.invoke(null, annotationClass);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static <R> List<InitTask<R>> getProvidedMethods(Class<? extends Annotation> annotationClass) {
        if (annotationClass == null) {
            throw new NullPointerException("annotationClass不能为null");
        }
        if (methodProvideMethod == null) {
            try {
                Class<?> provideClassCls = Class.forName(PROVIDE_METHOD_NAME);
                methodProvideMethod = provideClassCls.getMethod(PROVIDE_LIST_METHOD_NAME, Class.class);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if (methodProvideMethod != null) {
            try {
                // Each element is cast to InitTask<R> without a check; a mismatch shows up only
                // when a task is used.
                return (List<InitTask<R>>) methodProvideMethod.invoke(null, annotationClass);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
