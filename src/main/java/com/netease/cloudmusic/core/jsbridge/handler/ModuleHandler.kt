/*
 * Base of a bridge module. getHandler is serialized on the module and runs onInit once, on the
 * first lookup. It then turns the class mapped to a method into a cached instance that carries the
 * module's and the method's names, and release drops those instances.
 */
package com.netease.cloudmusic.core.jsbridge.handler

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import java.lang.reflect.Modifier

/**
 * A bridge module: method name -> inner handler class, filled by initHandler. Handlers are made by
 * reflection on first use, with the constructor (dispatcher) for a nested class or (module,
 * dispatcher) for an inner one, and kept until release.
 */
abstract class ModuleHandler(protected val mDispatcher: JSBridgeDispatcher) {
    protected val mHandlerClassMap: MutableMap<String, Class<out InnerHandler>> = HashMap()
    private val handlers = HashMap<String, InnerHandler>()
    private var initialized = false

    /** The name the module is registered under. */
    var moduleName: String? = null

    abstract fun initHandler()

    protected open fun onInit() {
        initHandler()
    }

    open fun supportWebType(webType: WebType): Boolean = true

    @Synchronized
    fun getHandler(method: String): InnerHandler? {
        if (!initialized) {
            initialized = true
            onInit()
        }
        handlers[method]?.let { return it }
        val cls = mHandlerClassMap[method] ?: return null
        val outer = cls.enclosingClass
        // A Kotlin inner class compiles to a non-static nested class whose constructor takes the
        // outer instance first, as RpcModuleHandler.AddEventListenerHandler does.
        val handler = if (outer != null && !Modifier.isStatic(cls.modifiers)) {
            cls.getDeclaredConstructor(outer, JSBridgeDispatcher::class.java)
                .apply { isAccessible = true }
                .newInstance(this, mDispatcher)
        } else {
            cls.getDeclaredConstructor(JSBridgeDispatcher::class.java)
                .apply { isAccessible = true }
                .newInstance(mDispatcher)
        }
        handler.moduleName = moduleName
        handler.methodName = method
        handlers[method] = handler
        return handler
    }

    @Synchronized
    open fun release() {
        handlers.values.forEach { it.release() }
        // initialized stays true, so after release, lookups build fresh handlers from the same map
        // without running initHandler again.
        handlers.clear()
    }
}
