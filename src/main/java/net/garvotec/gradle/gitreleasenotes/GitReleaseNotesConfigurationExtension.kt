/*
 * Holds the build-script settings that the plugin copies into the release-notes task; equality and
 * hashing use all three fields.
 */
package net.garvotec.gradle.gitreleasenotes

import org.gradle.api.tasks.Input

open class GitReleaseNotesConfigurationExtension {

    @Input
    var targetFiles: List<String> = listOf()

    @Input
    var maxTextLength: Int = 499

    /**
     * Null makes the plugin use the project directory's absolute path instead.
     */
    @Input
    var workingDir: String? = null // = project.projectDir.absolutePath by default


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GitReleaseNotesConfigurationExtension) return false

        if (targetFiles != other.targetFiles) return false
        if (maxTextLength != other.maxTextLength) return false
        if (workingDir != other.workingDir) return false

        return true
    }

    override fun hashCode(): Int {
        var result = targetFiles.hashCode()
        result = 31 * result + maxTextLength
        result = 31 * result + (workingDir?.hashCode() ?: 0)
        return result
    }

}
