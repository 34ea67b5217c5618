/*
 * Declares the connection-config marker type and the managed server config, whose mode defaults to
 * AUTO.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

interface JupyterConnectionConfig

enum class JupyterPythonExecutionMode { AUTO, JUPYTERLAB, IPYKERNEL }

data class JupyterManagedServerConfig(val pythonExecutionMode: JupyterPythonExecutionMode = JupyterPythonExecutionMode.AUTO) : JupyterConnectionConfig
