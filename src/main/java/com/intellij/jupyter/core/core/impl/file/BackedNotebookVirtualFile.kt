/*
 * Wraps a VirtualFile whose path keys per-notebook connection settings.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.vfs.VirtualFile

class BackedNotebookVirtualFile(val file: VirtualFile)
