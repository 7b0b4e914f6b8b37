/*
 * Builds release notes from git and writes them to files. The task reads the latest version name,
 * checks that it has major.minor.patch form, then fetches the tag log and the commit log. It
 * passes all three to ReleaseNotesGenerator, formats the result to the configured maximum length,
 * logs it and overwrites each target file with it. Every git value source gets the same working
 * directory.
 */
package net.garvotec.gradle.gitreleasenotes

import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

abstract class GenerateReleaseNotesTask @Inject constructor(
    private val providers: ProviderFactory,
) : DefaultTask() {

    @get:Input
    abstract val targetFiles: ListProperty<CharSequence>

    @get:Input
    abstract val maxTextLength: Property<Int>

    @get:Input
    abstract val workingDir: Property<String>

    @TaskAction
    fun taskAction() {
        val workingDir = workingDir.get()

        logger.debug("workingDir=$workingDir")

        // Calling get() runs the value source now, at execution time, rather than when the task is
        // configured.
        val gitVersionName =
            providers.of(LatestVersionNameValueSource::class.java) { spec ->
                spec.parameters { parameters ->
                    parameters.workingDir.set(workingDir)
                }
            }.get()

        logger.info("\nCreating release notes for version `$gitVersionName`")
        logger.info("Storing to following files:\n${targetFiles.get().joinToString("\n") { "- `$it`" }}\n")

        // Needs at least three dot-separated parts, or destructuring throws; extra parts are
        // ignored. For example, "2.7.13" gives minor 7 and patch 13.
        val (major, minor, patch) = gitVersionName.split(".").map { it.trim() }
        // major part is only checked to be a number
        major.toInt()
        val minorNumber = minor.toInt()
        val patchNumber = patch.toInt()
        // Kotlin's assert only runs when JVM assertions are enabled, so these range checks may be
        // skipped.
        assert(patchNumber in 0..99)
        assert(minorNumber in 0..99)

        val tagsLog =
            providers.of(TagsValueSource::class.java) { spec ->
                spec.parameters { parameters ->
                    parameters.workingDir.set(workingDir)
                }
            }.get()

        val commentsLog =
            providers.of(CommentsValueSource::class.java) { spec ->
                spec.parameters { parameters ->
                    parameters.workingDir.set(workingDir)
                }
            }.get()

        val notes = ReleaseNotesGenerator.generateReleaseNotes(
            gitVersionName,
            tagsLog,
            commentsLog,
        )

        // maxTextLength comes from the extension and defaults to 499.
        val releaseNotes = ReleaseNotesGenerator.formatReleaseNotes(notes, maxTextLength.get())

        logger.info("-- start of release notes")
        logger.info(releaseNotes)
        logger.info("-- end of release notes")

        // writeText replaces any existing content and fails if the parent directory is missing.
        targetFiles.get().forEach {
            File(it.toString()).writeText(releaseNotes)
        }
    }
}
