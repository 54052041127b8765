// Missing part of the vendored httpzoid library (third3.httpzoid), written for this project:
// the callback a request reports to. Small working replacement, used by util.HttpUtil.
package com.renvovel.knarfytrebil.player.third3.httpzoid;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the outcome of one request. Exactly one of success, error or failure is called, then
 * complete. T is the class the response body is read into.
 */
public abstract class ResponseHandler<T> {

    /** The body was read into T. */
    public void success(T data) {
    }

    /** The server answered with a non-2xx status, or a body that could not be read; message is the body. */
    public void error(String message, HttpResponse response) {
    }

    /** No answer: the connection failed. */
    public void failure(NetworkError error) {
    }

    /** Called last, after success, error or failure. */
    public void complete() {
    }

    /**
     * The type argument given for T by the subclass (e.g. Foo for new ResHandler&lt;Foo&gt;() {}),
     * or Object when it cannot be resolved.
     */
    public Type getResponseType() {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        Class<?> c = getClass();
        while (c != null && c != ResponseHandler.class) {
            Type sup = c.getGenericSuperclass();
            Class<?> raw;
            if (sup instanceof ParameterizedType) {
                ParameterizedType p = (ParameterizedType) sup;
                raw = (Class<?>) p.getRawType();
                TypeVariable<?>[] vars = raw.getTypeParameters();
                Type[] args = p.getActualTypeArguments();
                for (int i = 0; i < vars.length && i < args.length; i++) {
                    Type a = args[i];
                    while (a instanceof TypeVariable && bound.containsKey(a)) {
                        a = bound.get(a);
                    }
                    bound.put(vars[i], a);
                }
            } else {
                raw = c.getSuperclass();
            }
            c = raw;
        }
        Type t = bound.get(ResponseHandler.class.getTypeParameters()[0]);
        if (t == null || t instanceof TypeVariable) {
            return Object.class;
        }
        return t;
    }
}
