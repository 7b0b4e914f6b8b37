/*
 * Adds the gitReleaseNotes extension and a lazily registered generateReleaseNotes task. The task's
 * inputs are copied from the extension when the task is configured.
 */
package net.garvotec.gradle.gitreleasenotes

import org.gradle.api.Plugin
import org.gradle.api.Project

class GitReleaseNotesPlugin : Plugin<Project> {

    companion object {
        const val CONFIG_EXTENSION_NAME = "gitReleaseNotes"
        const val TASK_NAME = "generateReleaseNotes"
    }

    override fun apply(project: Project) {

        val extension =
            project.extensions.create(CONFIG_EXTENSION_NAME, GitReleaseNotesConfigurationExtension::class.java)

        // This action runs only when the task is realized, and it reads the extension values at
        // that moment.
        project.tasks.register(TASK_NAME, GenerateReleaseNotesTask::class.java) {
            it.group = "GIT Release Notes"
            it.description = "Generates release notes from commits"
            it.maxTextLength.set(extension.maxTextLength)
            it.targetFiles.set(extension.targetFiles)
            // A null workingDir falls back to the project directory.
            it.workingDir.set(extension.workingDir ?: project.projectDir.absolutePath)
        }
    }
}
