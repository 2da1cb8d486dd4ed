package net.evravia.taerra;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/** Test doubles of host interfaces: each named method answers through its function, any other throws. */
public final class Fakes {

    private Fakes() {
    }

    public static <T> T of(final Class<T> type, final Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            final Function<Object[], Object> answer = answers.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException(method.getName());
            }
            return answer.apply(args);
        }));
    }
}
