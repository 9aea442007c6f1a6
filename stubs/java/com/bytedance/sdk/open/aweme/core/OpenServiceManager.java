// Stand-in for the short-video open SDK's OpenServiceManager: services registered by interface.
package com.bytedance.sdk.open.aweme.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenServiceManager {
    private static final OpenServiceManager INST = new OpenServiceManager();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static OpenServiceManager getInst() {
        return INST;
    }

    public <T> void registerService(Class<T> type, T service) {
        services.put(type, service);
    }

    /** The registered implementation, or null. */
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
