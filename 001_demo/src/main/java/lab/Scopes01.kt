/*
 * Starts Koin with a module whose scope for A builds a scoped B from an injected dependency, then
 * creates two A instances and prints them.
 */
package lab

import org.koin.core.context.startKoin
import org.koin.dsl.module

fun main() {
    startKoin {
        modules(
                module {
                    scope<A> {
                        scoped {
                            B(get())
                        }
                    }
                }
        )
        val a = A()
        println(a.b)
        val p = A()
        println(p)
        println(p.b)
        println(p.b.a)
    }
}
