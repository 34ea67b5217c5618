/*
 * Tests the managed JupyterLab session factory against a fresh temp directory and a notebook path
 * inside it. Each test stores or reads configs through the shared settings manager, then calls the
 * factory. The support check runs once per config. The session tests build for a project rooted
 * either in the temp directory or in a subdirectory that is never created.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.runBlocking

class ManagedJupyterlabNotebookSessionFactoryTest {
    private val factory = ManagedJupyterlabNotebookSessionFactory()
    private val dir = createTempDirectory().toString()
    private val file = BackedNotebookVirtualFile(VirtualFile("$dir/a.ipynb"))

    @Test
    fun checkIsSupportedOnlyForManagedJupyterlabOrAuto() = runBlocking {
        // The configs are the three modes in declaration order plus an anonymous non-managed
        // config. The expected list therefore reads AUTO true, JUPYTERLAB true, IPYKERNEL false
        // and custom false.
        val supported = (JupyterPythonExecutionMode.values().map(::JupyterManagedServerConfig) + object : JupyterConnectionConfig {}).map {
            JupyterConnectionSettingsManager.setConfigForVirtualFile(file, it)
            factory.checkIsSupported(file, Project(dir))
        }
        assertEquals(listOf(true, true, false, false), supported)
    }

    @Test
    fun buildSessionVerifiesPythonKernel() = runBlocking {
        assertEquals("python", factory.buildSession(Project(dir), file).kernelInfo!!.getAsJsonObject("language_info")["name"].asString)
    }

    @Test
    fun buildSessionThrowsServerStartFailure() = runBlocking {
        // The base path names a directory that does not exist, so buildSession must throw
        // IllegalStateException with a message mentioning it.
        val error = assertFailsWith<IllegalStateException> { factory.buildSession(Project("$dir/missing"), file) }
        assertContains("$error", "No such directory")
    }
}
