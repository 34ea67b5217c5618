/*
 * Holds a server URL and token as a value-compared data class.
 */
package com.intellij.jupyter.core.jupyter.connections

data class JupyterConnectionParameters(val url: String, val token: String)
