/*
 * Keeps connection configs per notebook path in one concurrent map shared by all callers. A path
 * with no stored config gets a managed config in AUTO mode, and the project argument is not
 * consulted.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.config.*
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

object JupyterConnectionSettingsManager {
    private val configs = ConcurrentHashMap<String, JupyterConnectionConfig>()

    fun getInstance() = this

    /**
     * Replaces any earlier config for the same path and returns the previous one, or null.
     */
    fun setConfigForVirtualFile(file: BackedNotebookVirtualFile, config: JupyterConnectionConfig) = configs.put(file.file.path, config)

    fun getConfigForVirtualFileOrDefault(file: BackedNotebookVirtualFile, project: Project) = configs[file.file.path] ?: JupyterManagedServerConfig()
}
