@file:JvmName("TargetManagerKt")

package demo.view

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Internal, so all files of this module log through this one logger.
 */
internal val logger: KLogger = KotlinLogging.logger { }
