package net.garvotec.gradle.gitreleasenotes

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder

/**
 * Start of the plugin outside a Gradle install: does Gradle's part for the checkout given as the
 * argument, whose build.gradle applies the plugin and fills `gitReleaseNotes { ... }`, then runs
 * the generateReleaseNotes task.
 */
fun main(args: Array<String>) {
    // Exactly one argument, the checkout path; single() throws otherwise.
    val checkout = File(args.single()).absoluteFile
    // A temporary Gradle user home keeps the caches and settings of the real one out of the run.
    val project = ProjectBuilder.builder().withProjectDir(checkout)
        .withGradleUserHomeDir(createTempDirectory("gradle-user-home").toFile()).build()
    project.apply(mapOf("from" to File(checkout, "build.gradle")))
    val task = project.tasks.getByName(GitReleaseNotesPlugin.TASK_NAME)
    task.actions.forEach { it.execute(task) }
    // Gradle leaves non-daemon threads behind.
    exitProcess(0)
}
