package lab

import kotlinx.serialization.Serializable

/**
 * Sealed, so BaseFoo.serializer() is polymorphic: the JSON of a subclass carries a "type" field.
 */
@Serializable
sealed class BaseFoo {
    @Serializable
    class VanillaFoo(val flavour: Int) : BaseFoo()
}
