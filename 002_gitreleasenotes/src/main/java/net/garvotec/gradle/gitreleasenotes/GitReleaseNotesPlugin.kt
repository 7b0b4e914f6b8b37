/*
 * Registers the gitReleaseNotes settings extension and the generateReleaseNotes task; the task
 * looks the extension up by this same name, so both must stay in step.
 */
package net.garvotec.gradle.gitreleasenotes

import org.gradle.api.Plugin
import org.gradle.api.Project

class GitReleaseNotesPlugin : Plugin<Project> {
    companion object {
        const val CONFIG_EXTENSION_NAME = "gitReleaseNotes"
    }

    override fun apply(project: Project) {
        project.extensions.apply {
            add(CONFIG_EXTENSION_NAME, GitReleaseNotesConfigurationExtension::class.java)
        }

        project.tasks.create("generateReleaseNotes", GenerateReleaseNotesTask::class.java) { task ->
            task.group = "GIT Release Notes"
            task.description = "Generates release notes from commits"
        }
    }
}
