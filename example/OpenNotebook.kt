// The start: the host IDE's part, opening a notebook through the factory.
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Runs the flow under runBlocking and hands its result to exitProcess as the exit status: 0 on
 * success, or 1 when any Exception is caught.
 */
fun main(args: Array<String>): Unit = exitProcess(runBlocking {
    try {
        // args[0] is required, and with no arguments the index error is caught below, giving exit
        // code 1.
        val notebook = File(args[0]).absoluteFile
        val file = BackedNotebookVirtualFile(VirtualFile(notebook.path))
        // An optional second argument must be an exact JupyterPythonExecutionMode name such as
        // JUPYTERLAB, or valueOf throws. Without it, no config is stored for the file.
        args.getOrNull(1)?.let { JupyterConnectionSettingsManager.setConfigForVirtualFile(file, JupyterManagedServerConfig(JupyterPythonExecutionMode.valueOf(it))) }
        val factory = ManagedJupyterlabNotebookSessionFactory()
        val project = Project(notebook.parent)
        val supported = factory.checkIsSupported(file, project)
        println("Handled by this factory: $supported")
        // kernelInfo is expected to be set once buildSession returns. If it is null, the !! throw
        // also ends in exit code 1.
        if (supported) factory.buildSession(project, file).kernelInfo!!.run {
            println("Kernel: ${getAsJsonObject("language_info")["name"].asString}, ${get("implementation").asString}, protocol ${get("protocol_version").asString}")
        }
        0
    }
    catch (e: Exception) {
        println("Error: $e")
        1
    }
})
