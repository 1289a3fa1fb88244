// Stand-in for the message factory of the module com.e1c.g5i18n.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Creates instances of {@link Localizable} interfaces.
 */
public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    /**
     * Creates messages whose every method formats its {@link DefaultString} with the call's
     * arguments.
     *
     * @param <T>   interface type
     * @param clazz interface of messages
     * @return messages instance
     */
    public static <T> T create(final Class<T> clazz) {
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz},
            (proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(),
                args == null ? new Object[0] : args)));
    }
}
