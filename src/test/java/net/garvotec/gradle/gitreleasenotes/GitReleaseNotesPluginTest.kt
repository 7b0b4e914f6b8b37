/*
 * Drives the plugin end to end: each test builds a git history in a temporary directory with git
 * and commit, then runTask builds a Gradle project there, applies the plugin by id, sets its
 * target files and runs the task's actions. The commit counter sets each commit's date, so commits
 * must come after git init and in history order.
 */
package net.garvotec.gradle.gitreleasenotes

import java.io.File
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The plugin as Gradle joins it: applied by its id on a ProjectBuilder project over a git
 * repository made here, with the generateReleaseNotes task's actions run.
 */
class GitReleaseNotesPluginTest {

    /**
     * JUnit gives each test a fresh, empty directory, which serves as both the git repository and
     * the Gradle project directory.
     */
    @TempDir
    lateinit var repo: File

    /**
     * Counts the commits made so far in this test; the commit date's minute takes this value, so
     * the third commit is dated at minute 03.
     */
    private var commits = 0

    private fun git(vararg args: String) {
        val date = "2026-01-01T10:%02d:00".format(commits)
        // Identity is passed with -c and dates through the environment, so commits need no user
        // configuration and get the same dates on every run; stderr is merged so a failure message
        // carries git's output.
        val process = ProcessBuilder("/usr/bin/git", "-c", "user.name=Test", "-c", "user.email=test@example.com", *args)
            .directory(repo).redirectErrorStream(true)
            .apply { environment().putAll(mapOf("GIT_AUTHOR_DATE" to date, "GIT_COMMITTER_DATE" to date)) }
            .start()
        // Output is read to its end before waitFor, so a full pipe cannot stall the process.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $output" }
    }

    private fun commit(subject: String, tag: String? = null) {
        commits++
        git("commit", "-q", "--allow-empty", "-m", subject)
        tag?.let { git("tag", it) }
    }

    private fun runTask(vararg targetFiles: File) {
        val project: Project = ProjectBuilder.builder().withProjectDir(repo).build()
        project.pluginManager.apply("net.garvotec.gradle.gitreleasenotes")
        project.extensions.getByType(GitReleaseNotesConfigurationExtension::class.java).targetFiles =
            targetFiles.map { it.absolutePath }
        val task = project.tasks.getByName(GitReleaseNotesPlugin.TASK_NAME)
        task.actions.forEach { it.execute(task) }
    }

    @Test
    fun `writes the notes of the current series to every target file`() {
        git("init", "-q", "-b", "main")
        commit("[FEATURE] Old search", "1.9.0")
        commit("[FEATURE] Add export")
        // Only the 2.0.x series is expected: the 1.9.0 note and the plain commit drop out, [AB-12]
        // is stripped, and the repeated Add export is written once, under 2.0.1.
        commit("[BUGFIX] [AB-12] Fix crash", "2.0.0")
        commit("Plain commit")
        commit("[FEATURE] Add export")
        commit("[BUGFIX] Fix login", "2.0.1")
        commit("[FEATURE] Dark mode")
        val targets = listOf(File(repo, "NOTES.txt"), File(repo, "docs/notes.md").apply { parentFile.mkdirs() })

        runTask(*targets.toTypedArray())

        val expected = """
            Release notes for version 2.0.x
            --------------------------------
            - Dark mode (version 2.0.1)
            - Fix login (version 2.0.1)
            - Add export (version 2.0.1)
            - Fix crash (version 2.0.0)
        """.trimIndent()
        targets.forEach { assertEquals(expected, it.readText()) }
    }

    @Test
    fun `a release branch names the version and must have three parts`() {
        git("init", "-q", "-b", "release/2.3.0")
        commit("[FEATURE] Branch feature")
        val notes = File(repo, "notes.txt")

        runTask(notes)

        assertEquals(
            "Release notes for version 2.3.x\n--------------------------------\n- Branch feature (version 2.3.0)",
            notes.readText(),
        )

        git("checkout", "-q", "-b", "release/2.3")
        // The new branch release/2.3 has a two-part version, and the run fails with an index
        // error.
        assertThrows(IndexOutOfBoundsException::class.java) { runTask(File(repo, "other.txt")) }
    }
}
