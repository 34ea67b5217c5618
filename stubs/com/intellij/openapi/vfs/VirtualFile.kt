// Stand-in for the host IDE's virtual file: only its path.
package com.intellij.openapi.vfs

class VirtualFile(val path: String)
