@file:JvmName("LayerWatcherServiceKt")

package demo.services

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}
