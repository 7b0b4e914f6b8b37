/*
 * Settings the release notes task reads: output files and text limit.
 */
package net.garvotec.gradle.gitreleasenotes

open class GitReleaseNotesConfigurationExtension {
    var targetFiles: List<CharSequence> = emptyList()

    var maxTextLength = 499
}
