/*
 * Declares kernel verification timeouts as kotlin.time Duration values.
 */
package com.intellij.jupyter.execution.kernel

import kotlin.time.Duration.Companion.seconds

val KERNEL_VERIFICATION_ATTEMPT_TIMEOUT = 60.seconds
val KERNEL_VERIFICATION_TIMEOUTS = listOf(30.seconds, 45.seconds, 60.seconds)
