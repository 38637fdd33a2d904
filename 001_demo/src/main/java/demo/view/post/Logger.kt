package demo.view.post

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Internal, so all files of this package log through this one logger.
 */
internal val logger: KLogger = KotlinLogging.logger { }
