// Part of the stand-in for the Play services app on the device (a host, see README): Play services'
// clients are interfaces; a stand-in client answers the one member that the project calls.
package stubs.playservices

import java.lang.reflect.Proxy

internal inline fun <reified T> playServicesClient(
    member: String,
    crossinline answer: (Array<Any?>) -> Any?,
): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
    if (method.name == member) answer(args ?: emptyArray())
    else throw UnsupportedOperationException("${method.name} is not played by the stand-in")
} as T
