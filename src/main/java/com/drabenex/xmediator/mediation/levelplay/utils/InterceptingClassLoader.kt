/*
 * A ClassLoader that refuses one class-name prefix by throwing ClassNotFoundException and hands
 * every other request to its parent. Each request is logged, and names in the adapter package get
 * a second log line.
 */
package com.drabenex.xmediator.mediation.levelplay.utils

import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.debugCategory

internal class InterceptingClassLoader(
    parent: ClassLoader,
    private val blockedClass: String
) : ClassLoader(parent) {

    @Throws(ClassNotFoundException::class)
    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        XMediatorLogger.debug(debugCategory) {
            "InterceptingClassLoader class: $name"
        }
        if (name.contains("com.ironsource.adapters")) {
            XMediatorLogger.debug(debugCategory) {
                "CL loading class: $name"
            }
        }
        // Prefix match, so nested classes such as Name$Inner are refused too. The check runs
        // before super.loadClass, so the parent is never asked for a blocked name.
        if (name.startsWith(blockedClass)) {
            XMediatorLogger.debug(debugCategory) {
                "CL throwing CNF : $name"
            }
            throw ClassNotFoundException(name)
        }
        return super.loadClass(name, resolve)
    }
}
