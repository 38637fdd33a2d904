package demo.view.objects

import kotlin.reflect.KClass

/**
 * The layer object `type` an object view class serves; ObjectViewFactory reads it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ObjectTypeName(val name: String)

/**
 * The element type of the view's input list (documentation only).
 */
@Target(AnnotationTarget.CLASS)
annotation class ObjectInputType(val type: KClass<*>)

/**
 * The element type of the view's output list (documentation only).
 */
@Target(AnnotationTarget.CLASS)
annotation class ObjectOutputType(val type: KClass<*>)

/**
 * A function or fcurve name the view reads (documentation only).
 */
@Target(AnnotationTarget.FUNCTION)
annotation class ObjectFunction(val name: String)
