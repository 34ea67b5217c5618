// Stand-in for the host IDE's project: only its base directory.
package com.intellij.openapi.project

class Project(val basePath: String)
