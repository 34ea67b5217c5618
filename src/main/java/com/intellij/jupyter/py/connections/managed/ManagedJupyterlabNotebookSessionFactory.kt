/*
 * Runs a local jupyter-server process for each project, waits until it reports that it is running,
 * then opens a notebook session through the server's REST API and connects a WebSocket to that
 * session's kernel channels. ManagedJupyterlabNotebookSessionFactory checks the connection
 * settings, gets a live server from PyManagedJupyterServerRunner, awaits its connection
 * parameters, then makes up to three create-and-verify attempts. The runner's map holds one server
 * per project. Each server's reader thread completes connectionDeferred, and session creation
 * cannot start until that happens.
 */
package com.intellij.jupyter.py.connections.managed

import com.google.gson.*
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.sendKernelInfoRequestAndWaitReply
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import com.intellij.jupyter.execution.kernel.KERNEL_VERIFICATION_ATTEMPT_TIMEOUT
import com.intellij.jupyter.execution.kernel.KERNEL_VERIFICATION_TIMEOUTS
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import java.net.*
import java.net.http.*
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await

internal class ManagedJupyterlabNotebookSessionFactory : JupyterlabNotebookSessionFactory() {
    override suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean {
        val connectionSettings = JupyterConnectionSettingsManager.getInstance()
            .getConfigForVirtualFileOrDefault(file, project)
        // Only managed-server configurations are handled; any other config type means this factory
        // does not apply.
        if (connectionSettings !is JupyterManagedServerConfig) return false

        // The when is exhaustive over the execution modes, so AUTO is handled here as JUPYTERLAB
        // is, and only IPYKERNEL opts out.
        return when (connectionSettings.pythonExecutionMode) {
            JupyterPythonExecutionMode.JUPYTERLAB -> true
            JupyterPythonExecutionMode.AUTO -> true
            JupyterPythonExecutionMode.IPYKERNEL -> false
        }
    }

    override suspend fun buildSession(
        project: Project,
        file: BackedNotebookVirtualFile,
    ): JupyterNotebookSession {
        thisLogger().debug("Building JupyterLab session for file ${file.file.path}")

        val connParams = getConnectionParameters(project, file)

        return createSessionWithSeveralTries(project, file, connParams)
    }

    private suspend fun getConnectionParameters(project: Project, file: BackedNotebookVirtualFile): JupyterConnectionParameters {
        // Returns the project's existing server while its process is alive, otherwise starts a new
        // one.
        val server = PyManagedJupyterServerRunner.getOrStartServer(project, file)
        return try {
            server.connectionDeferred.await()
        }
        catch (e: ExecutionException) {
            // The server's reader thread wraps startup failure in ExecutionException, so
            // unwrapping surfaces the IllegalStateException that carries the exit code and last
            // output line.
            throw e.cause ?: e
        }
    }

    private suspend fun createSessionWithSeveralTries(
        project: Project,
        file: BackedNotebookVirtualFile,
        connParams: JupyterConnectionParameters,
    ): JupyterNotebookSession {
        val verificationAttemptsCount = 3
        var lastError: Throwable? = null

        // Creation and verification failures are both stored in lastError and skip to the next
        // attempt, so only a session that passes verification is returned.
        for (attempt in 0 until verificationAttemptsCount) {
            thisLogger().debug("Trying to create session for file ${file.file.path} with attempt ${attempt + 1}/$verificationAttemptsCount")

            // Attempt 0 runs at once; attempts 1 and 2 first wait 1000 ms and 2000 ms.
            if (attempt > 0) {
                delayBeforeRetry(attempt, file)
            }

            val session: JupyterNotebookSession = try {
                createSessionForParams(project, file, connParams)
            }
            catch (t: Throwable) {
                lastError = t
                thisLogger().warn("Cannot create session for file ${file.file.path} with attempt ${attempt + 1}/$verificationAttemptsCount", t)
                continue
            }

            try {
                verifySession(session, attempt, verificationAttemptsCount, file)
            }
            catch (t: Throwable) {
                lastError = t
                thisLogger().warn("Cannot verify session for file ${file.file.path} with attempt ${attempt + 1}/$verificationAttemptsCount", t)
                continue
            }

            thisLogger().debug("Session created and verified successfully for file ${file.file.path}")
            return session
        }

        // Every failed attempt sets lastError, so the fallback exception is reached only if no
        // attempt recorded one.
        throw lastError ?: IllegalStateException("Failed to create session after $verificationAttemptsCount attempts")
    }

    private suspend fun verifySession(
        session: JupyterNotebookSession,
        attempt: Int,
        totalAttempts: Int,
        file: BackedNotebookVirtualFile,
    ) {
        // Each attempt gets its own timeout from KERNEL_VERIFICATION_TIMEOUTS by index, falling
        // back to KERNEL_VERIFICATION_ATTEMPT_TIMEOUT when the list has no entry for that attempt.
        val timeout = KERNEL_VERIFICATION_TIMEOUTS.getOrNull(attempt) ?: KERNEL_VERIFICATION_ATTEMPT_TIMEOUT
        thisLogger().debug("Verifying kernel info for file ${file.file.path}, attempt ${attempt + 1}/$totalAttempts, timeout = $timeout")

        session.sendKernelInfoRequestAndWaitReply(timeout)
            .onFailure { error ->
                if (error is CancellationException) {
                    // A cancelled wait is reported as a timeout instead of being rethrown as
                    // cancellation.
                    throw IllegalStateException("Kernel verification timed out", error)
                }
                else {
                    throw error
                }
            }
            .onSuccess { kernelInfo ->
                session.kernelInfo = kernelInfo
                thisLogger().debug("Kernel info verified successfully for file ${file.file.path} on attempt ${attempt + 1}")
            }
    }

    private suspend fun delayBeforeRetry(attempt: Int, file: BackedNotebookVirtualFile) {
        // The delay grows linearly with the attempt index.
        val delayMs = 1000L * attempt
        thisLogger().debug("Waiting ${delayMs}ms before retry attempt ${attempt + 1}, file = ${file.file.path}")
        delay(delayMs)
    }
}

abstract class JupyterlabNotebookSessionFactory {
    /**
     * One HttpClient per factory serves both the session POST and the WebSocket handshake.
     */
    private val client = HttpClient.newHttpClient()

    abstract suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean

    abstract suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession

    protected suspend fun createSessionForParams(project: Project, file: BackedNotebookVirtualFile, connParams: JupyterConnectionParameters): JupyterNotebookSession {
        val auth = "token ${connParams.token}"
        // The path is relative to the project base path, the same directory the server gets as
        // root_dir. For example, base /p and file /p/nb/a.ipynb give "nb/a.ipynb".
        val body = mapOf("path" to "${Path.of(project.basePath).relativize(Path.of(file.file.path))}", "type" to "notebook")
        val request = HttpRequest.newBuilder(URI("${connParams.url}/api/sessions")).header("Authorization", auth).POST(HttpRequest.BodyPublishers.ofString(Gson().toJson(body)))
        val response = client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).await()
        // Only 201 Created is accepted; any other status fails with the response body as the
        // message.
        check(response.statusCode() == 201) { response.body() }
        // The kernel id is read from the kernel.id field of the created session's JSON.
        val kernelId = JsonParser.parseString(response.body()).asJsonObject["kernel"].asJsonObject["id"].asString
        return JupyterNotebookSession().apply {
            webSocket = client.newWebSocketBuilder().header("Authorization", auth).buildAsync(URI("ws${connParams.url.drop(4)}/api/kernels/$kernelId/channels"), this).await()
        }
    }
}

internal class PyManagedJupyterServer(project: Project) {
    val connectionDeferred = CompletableDeferred<JupyterConnectionParameters>()
    /**
     * Binding port 0 picks a free ephemeral port, then the socket is closed. With --port-retries=0
     * the server must use exactly that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * A random token per server is the credential sent as "token ..." in the Authorization header.
     */
    private val token = UUID.randomUUID().toString()
    val process: Process = ProcessBuilder("jupyter-server", "--no-browser", "--allow-root", "--port=$port", "--port-retries=0",
        "--ServerApp.token=$token", "--ServerApp.root_dir=${project.basePath}").redirectErrorStream(true).start().also { process ->
        Runtime.getRuntime().addShutdownHook(Thread(process.toHandle()::destroy))
        // A daemon thread reads the merged stdout and stderr so the process does not block on a
        // full pipe and readiness can be detected.
        thread(isDaemon = true) {
            var lastLine = ""
            process.inputStream.bufferedReader().forEachLine { line ->
                lastLine = line
                // The "is running at" line marks readiness. Later matches do nothing because a
                // completed deferred cannot be completed again.
                if ("is running at" in line) connectionDeferred.complete(JupyterConnectionParameters("http://127.0.0.1:$port", token))
            }
            // Runs once the output stream ends. It fails the deferred only if readiness was never
            // seen, and waitFor supplies the exit code.
            connectionDeferred.completeExceptionally(ExecutionException(IllegalStateException("jupyter-server exited with code ${process.waitFor()}: $lastLine")))
        }
    }
}

internal object PyManagedJupyterServerRunner {
    /**
     * Servers are keyed by project, so all notebooks of a project share one process.
     */
    private val servers = ConcurrentHashMap<Project, PyManagedJupyterServer>()

    /**
     * compute runs atomically per project, so concurrent callers get the same server. The lambda
     * never returns null, which makes the !! hold.
     */
    fun getOrStartServer(project: Project, file: BackedNotebookVirtualFile) =
        servers.compute(project) { _, server -> server?.takeIf { it.process.isAlive } ?: PyManagedJupyterServer(project) }!!
}
