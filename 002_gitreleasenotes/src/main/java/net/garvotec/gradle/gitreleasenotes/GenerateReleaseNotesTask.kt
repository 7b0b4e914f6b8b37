/*
 * Resolves a version name, reads git's tag and commit logs, has ReleaseNotesGenerator build and
 * format notes from them, prints the result and writes the same text to every configured file. The
 * version comes from the BUILD_VERSION environment variable if set, else from a release/ branch
 * name, else from the nearest tag. Every git call goes through gitCommand, which runs a binary
 * found at a fixed path in the project root directory and throws when git cannot be run or fails.
 */
package net.garvotec.gradle.gitreleasenotes

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

open class GenerateReleaseNotesTask : DefaultTask() {

    companion object {
        private const val RELEASE_BRANCH_PREFIX = "release/"
    }

    @TaskAction
    fun taskAction() {
        // The name must match the one the plugin registers; getByName throws if the extension is
        // absent.
        val gitReleaseNotesConfigurationExtension =
            project.extensions.getByName("gitReleaseNotes") as GitReleaseNotesConfigurationExtension

        val targetFiles: List<CharSequence> = gitReleaseNotesConfigurationExtension.targetFiles
        // Trimming drops the trailing newline that git output carries.
        val gitVersionName: String = latestVersionName().trim()
        println("\nCreating release notes for version `${gitVersionName}`")
        println("Storing to following files:\n${targetFiles.joinToString("\n") { "- `$it`" }}\n")
        // At least three dot-separated integers are required: "1.4.12" gives 1, 4 and 12, while
        // "1.4" fails on the index and "v1.4.0" fails in toInt.
        val versionParts = gitVersionName.split(".").map { it.trim() }
        val major = versionParts[0].toInt()
        val minor = versionParts[1].toInt()
        val patch = versionParts[2].toInt()
        // These checks only run when JVM assertions are enabled.
        assert(patch in 0..99)
        assert(minor in 0..99)

        val versionNotes: ReleaseNotesGenerator.VersionNotes =
            ReleaseNotesGenerator.generateReleaseNotes(
                gitVersionName,
                tagsLog = tagsLog,
                commentsLog = commentsLog
            )
        val releaseNotes = ReleaseNotesGenerator.formatReleaseNotes(
            versionNotes,
            gitReleaseNotesConfigurationExtension.maxTextLength
        )
        println("-- start of release notes")
        println(releaseNotes)
        println("-- end of release notes")
        // Each file is overwritten with identical text.
        targetFiles.forEach { file ->
            File(file.toString()).writeText(releaseNotes)
        }
    }

    /**
     * Each access reruns git; every line is a commit hash, a colon and the subject.
     */
    private val commentsLog: String
        get() = gitCommand(
            "log --pretty=%H:%s"
        )
    /**
     * Only tagged commits are listed, with full ref names such as refs/tags/ in the decoration.
     */
    private val tagsLog: String
        get() = gitCommand(
            "log --no-walk --tags --pretty=%H:%d --decorate=full"
        )

    private fun latestVersionName(): String {
        // A non-empty BUILD_VERSION overrides anything derived from git.
        val envVersionTag = System.getenv()["BUILD_VERSION"]
        val versionName: String
        if (envVersionTag.isNullOrEmpty()) {
            val branchName = gitCommand(
                "rev-parse --abbrev-ref HEAD"
            )
            // For example, branch "release/2.3.0" yields "2.3.0".
            versionName = if (branchName.startsWith(RELEASE_BRANCH_PREFIX)) {
                branchName.substring(RELEASE_BRANCH_PREFIX.length)
            } else {
                // Falls back to the most recent tag reachable from HEAD.
                gitCommand("describe --abbrev=0")
            }
        } else {
            logger.debug("Using tag from environment variable: `{}`", envVersionTag)
            versionName = envVersionTag
        }
        return versionName
    }

    private fun gitCommand(command: String): String {
        val workingDir = project.rootDir
        logger.debug(
            "Command is `${gitCommand()} $command`, working dir is `${workingDir.absolutePath}`"
        )
        // A null result means the process could not be started or failed. It is turned into an
        // exception so callers never see a missing log.
        return runCommand("${gitCommand()} $command", workingDir) ?: throw UnsupportedOperationException(
            "Unable to invoke GIT"
        )
    }

    /**
     * PATH is not searched; the first existing file of the two listed is used.
     */
    private fun gitCommand(): String {
        val possibleGitLocations = listOf("/usr/bin/git", "/usr/local/bin/git")
        for (gitBinFilePath in possibleGitLocations) {
            val gitFile = File(gitBinFilePath)
            if (gitFile.exists()) {
                logger.debug("Returning git bin {}", gitBinFilePath)
                return gitBinFilePath
            }
        }
        throw UnsupportedOperationException("Unable to find git command")
    }

    private fun runCommand(command: String, workingDir: File): String? {
        try {
            // Splitting on single whitespace characters means no argument may contain a space; the
            // pretty formats used here contain none.
            val parts = command.split("\\s".toRegex())

            logger.debug("parts=" + parts.joinToString {
                "`$it`"
            })

            val proc = ProcessBuilder(*parts.toTypedArray())
                .directory(workingDir)
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()

            // Read the output before waiting so a full pipe cannot block the process
            val output = proc.inputStream.bufferedReader().use { it.readText() }
            // A git command that fails or times out yields null, like one that could not be
            // started; stderr is not read.
            if (!proc.waitFor(60, TimeUnit.MINUTES)) {
                proc.destroy()
                return null
            }
            return if (proc.exitValue() == 0) output else null

        } catch (e: IOException) {
            logger.error("Error executing git", e)
            return null
        }
    }
}
