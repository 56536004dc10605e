/*
 * Routes remote calls by namespace and method name to handlers that are registered separately as
 * Call implementations. Each declared method names a Call interface class, and Call objects are
 * indexed by those interfaces. invoke finds the method first, then the Call registered for its
 * class, and passes both with the params to the method's invocation. Lookup happens on every
 * invocation, so calls and namespaces may be added in any order.
 */
package org.telegram.messenger

class RemoteMethods<T> {

    private val namespaces = mutableMapOf<String, Namespace<T>>()

    private val calls = hashMapOf<Class<*>, Call>()

    /**
     * Keeps namespaces that have no methods, or that have at least one method whose Call class has
     * a registered implementation.
     */
    val implemented: List<Namespace<*>>
        get() = namespaces.values.filter { isImplemented(it) }

    private fun isImplemented(namespace: Namespace<T>): Boolean {
        return namespace.methods.isEmpty() || namespace.methods.values.any { isImplemented(it) }
    }

    private fun isImplemented(method: Method<*, T>): Boolean {
        return calls[method.callClass] != null
    }

    // Registers the call under every class in its hierarchy that directly implements Call
    private fun <C : Call> addAll(callClass: Class<C>, call: C) {
        // Only interfaces declared directly on the given class are walked. For example, with Impl
        // : Foo and Foo : Call, Foo's interfaces contain Call, so the call is stored under Foo
        // rather than Impl.
        callClass.interfaces?.forEach {
            if (it == Call::class.java) {
                calls[callClass] = call
            } else {
                @Suppress("UNCHECKED_CAST")
                it as Class<C>
                addAll(it, call)
            }
        }
    }

    operator fun plusAssign(namespace: Namespace<T>) {
        // Namespace names must be unique: a second namespace with the same name throws instead of
        // replacing the first.
        if (namespaces.containsKey(namespace.name)) {
            throw IllegalStateException()
        }

        namespaces[namespace.name] = namespace
    }

    operator fun <C : Call> plusAssign(call: C) {
        addAll(call.javaClass, call)
    }

    suspend operator fun invoke(namespace: String, method: String, params: T?): Any? {
        // An unknown namespace or method throws NotRegisteredException. A known method whose Call
        // was never added throws NotImplementedException in the extension below.
        return (namespaces[namespace]?.methods?.get(method) ?: throw NotRegisteredException()).invoke(params)
    }

    private suspend operator fun <C : Call> Method<C, T>.invoke(params: T?): Any? {
        return invocation.invoke(Method.Invocation.Scope(params, calls[callClass] ?: throw NotImplementedException()))
    }

    interface Call

    open class Namespace<T>(val name: String, val version: Int, builder: Builder<T>? = null) {

        fun interface Builder<T> {

            fun Method.DeclarationScope<T>.build()
        }

        /**
         * Runs the builder once against a fresh map. A repeated method name keeps the last
         * declaration, and a null builder yields an empty map.
         */
        val methods = builder
            ?.let { mutableMapOf<String, Method<*, T>>().apply { it.run { Method.DeclarationScope(this@apply).build() } } }
            ?: mapOf()
    }

    class Method<C : Call, T>(val callClass: Class<C>, val invocation: Invocation) {

        interface Invocation {
            suspend fun invoke(scope: Scope): Any?

            class Scope(val params: Any?, val call: Call)
        }

        class DeclarationScope<T>(private val methods: MutableMap<String, Method<*, T>>) {

            inline fun <reified C : Call> method(name: String, invocation: Invocation) {
                return method(name, C::class.java, invocation)
            }

            fun <C : Call> method(name: String, callClass: Class<C>, invocation: Invocation) {
                methods[name] = Method(callClass, invocation)
            }
        }
    }

    class NotRegisteredException : Exception()

    class NotImplementedException : Exception()
}
