/*
 * Holds a Koin scope that is created from this instance on first access and closed when this
 * object is closed.
 */
package lab

import org.koin.core.component.KoinScopeComponent
import org.koin.core.component.createScope
import org.koin.core.component.inject
import org.koin.core.scope.Scope

class A : KoinScopeComponent, AutoCloseable {
    val b: B by inject()
    override val scope: Scope by lazy { createScope(this) }
    override fun close() {
        // If the scope was never used, reading it here creates it just before closing it.
        scope.close()
    }
}
