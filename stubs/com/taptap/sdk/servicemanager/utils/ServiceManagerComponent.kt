// Stands in for the platform SDK core's service registry (outside code that can't be had).
package com.taptap.sdk.servicemanager.utils

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty

/**
 * Resolves an interface to the first implementation listed in META-INF/services/<interface>;
 * one instance per interface.
 */
object ServiceManagerComponent {

    private val services = ConcurrentHashMap<Class<*>, Any>()

    @PublishedApi
    internal fun <T : Any> find(type: Class<T>): T? {
        val service = services[type]
            ?: ServiceLoader.load(type, type.classLoader).firstOrNull()?.let { services.putIfAbsent(type, it) ?: it }
        return service?.let { type.cast(it) }
    }

    inline fun <reified T : Any> inject(): ReadOnlyProperty<Any?, T> = ReadOnlyProperty { _, _ ->
        find(T::class.java) ?: throw IllegalStateException("no implementation registered for ${T::class.java.name}")
    }

    inline fun <reified T : Any> injectOrNull(): ReadOnlyProperty<Any?, T?> = ReadOnlyProperty { _, _ ->
        find(T::class.java)
    }
}
