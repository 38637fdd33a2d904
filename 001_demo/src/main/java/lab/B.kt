/*
 * Koin component that holds an A and prints a line each time it is constructed.
 */
package lab

import org.koin.core.component.KoinComponent

class B(val a: A) : KoinComponent {
    init { println("I am a new B") }
}
