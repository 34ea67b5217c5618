// Stand-in for the host IDE's logger, on java.util.logging.
package com.intellij.openapi.diagnostic

class Logger(private val logger: java.util.logging.Logger) {
    fun debug(message: String) = logger.fine(message)

    fun warn(message: String, t: Throwable) = logger.warning("$message: $t")
}

fun Any.thisLogger() = Logger(java.util.logging.Logger.getLogger(javaClass.name))
