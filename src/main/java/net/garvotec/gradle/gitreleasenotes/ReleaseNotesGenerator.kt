/*
 * Builds release notes for the current version line from two git log texts. Tag lines map commit
 * hashes to X.Y.Z versions. Comment lines are walked in order while the last seen tag is carried
 * forward, and only [FEATURE] or [BUGFIX] messages within the current major.minor line are kept.
 * formatReleaseNotes then renders such notes as length-capped text without duplicates.
 */
package net.garvotec.gradle.gitreleasenotes

import java.util.logging.Level
import java.util.logging.Logger

object ReleaseNotesGenerator {
    const val COMMENTS_DELIMITER = ":"

    fun generateReleaseNotes(currentVersion: String, tagsLog: String, commentsLog: String): VersionNotes {
        debugLog("Comments log: $commentsLog")
        debugLog("Tags log: $tagsLog")
        val versionPrefix = extractVersionPrefix(currentVersion)
        val tags = extractTagsMap(tagsLog)
        val comments = extractCommentsList(commentsLog)
        debugLog("List of comments and tags: ")
        debugLog("--------------------------")
        val versionNotes = mergeTagsAndComments(currentVersion, versionPrefix, tags, comments)
        debugLog("--------------------------")

        // Both this and mergeTagsAndComments reverse the list, so notes keep the comments log
        // order; "1.2.3" is reported as "1.2.x".
        return VersionNotes("${versionPrefix}x", versionNotes.reversed())
    }

    private fun debugLog(msg: String) {
        Logger.getLogger(ReleaseNotesGenerator::class.java.simpleName).log(Level.FINE, msg)
    }

    /**
     * Keeps the last dot, so "1.2.3" gives "1.2." and tag "1.20.0" does not match it; with no dot
     * the range 0..-1 is empty and the prefix is "".
     */
    private fun extractVersionPrefix(currentVersion: String) = currentVersion.substring(0..currentVersion.lastIndexOf("."))

    private fun mergeTagsAndComments(
        currentVersion: String,
        versionPrefix: String,
        tags: Map<String, TagInfo>,
        comments: List<CommentInfo>
    ): List<VersionNote> {
        // Shared across iterations: a tag applies to its own commit and every later entry until
        // the next tagged commit.
        var latestTagInfo: TagInfo? = null

        return comments.mapNotNull {
            tags[it.commitHash]?.also { currentTagInfo ->
                latestTagInfo = currentTagInfo
            }
            // Read after the update above, so a commit's own tag counts from that commit on.
            val latestTag = latestTagInfo?.tag
            val comment = it.comment.stripJIRATags()
            debugLog("[${it.commitHash}]:[${latestTag}] -  $comment")

            if (!comment.startsWith("[")) {
                return@mapNotNull null
            }

            val noteType = when {
                comment.startsWith("[FEATURE]") -> NoteType.FEATURE
                comment.startsWith("[BUGFIX]") -> NoteType.BUGFIX
                else -> return@mapNotNull null
            }

            // Takes the text after the first ']', so "[BUGFIX] fix x" gives "fix x".
            val commentText = comment.substring(comment.indexOf("]") + 1).trim()

            if (commentText.isEmpty()) {
                return@mapNotNull null
            }

            // Untagged commits belong to the current version; commits tagged outside the current version line are skipped
            val version = when {
                // With prefix "1.2.", tag "1.2.0" is kept, while "1.1.5" drops the note.
                latestTag != null && latestTag.startsWith(versionPrefix) -> latestTag
                latestTag != null -> return@mapNotNull null
                else -> currentVersion
            }

            VersionNote(version, noteType, commentText)
        }.reversed()
    }

    private fun extractCommentsList(commentsLog: String) = commentsLog.split("\n").mapNotNull {
        val indexOfDelimiter = it.indexOf(COMMENTS_DELIMITER)
        if (indexOfDelimiter >= 0) {
            // Splits at the first colon only, so colons inside the message stay; lines without
            // one, such as a trailing empty line, are dropped.
            CommentInfo(it.substring(0, indexOfDelimiter), it.substring(indexOfDelimiter + 1, it.length))
        } else {
            null
        }
    }

    private fun extractTagsMap(tagsLog: String): Map<String, TagInfo> {
        return tagsLog.split("\n").mapNotNull {
            val indexOfDelimiter = it.indexOf(COMMENTS_DELIMITER)
            if (indexOfDelimiter >= 0) {
                val rawTagInfo = it.substring(indexOfDelimiter + 1)
                // find keeps only the first version ref; lines with none are dropped.
                extractTag(rawTagInfo)?.let { tag ->
                    TagInfo(it.substring(0, indexOfDelimiter), tag)
                }
            } else {
                null
            }
        }.associateBy {
            it.commitHash
        }
    }

    fun formatReleaseNotes(data: VersionNotes, maxLength: Int): String {
        val header = "Release notes for version ${data.version}\n--------------------------------"
        val stringBuilder = StringBuilder()
        stringBuilder.append(header)
        val alreadyReportedComments = mutableSetOf<String>()
        data.notes.forEach {
            val noteText = "\n- ${it.text} (version ${it.version})"
            // A note that would reach maxLength is skipped, but later shorter ones may still fit;
            // repeated texts keep only their first occurrence.
            if (stringBuilder.length + noteText.length < maxLength && !alreadyReportedComments.contains(it.text)) {
                stringBuilder.append(noteText)
                alreadyReportedComments.add(it.text)
            }
        }
        return stringBuilder.toString()
    }

    private fun extractTag(rawTagInfo: String): String? {
        val regex = "refs/tags/([0-9]+)\\.([0-9]+)\\.([0-9]+)".toRegex()
        val match = regex.find(rawTagInfo)
        return match
            ?.groupValues?.let {
                "${it[1]}.${it[2]}.${it[3]}"
            }
    }

    private data class CommentInfo(val commitHash: String, val comment: String)
    private data class TagInfo(val commitHash: String, val tag: String)

    data class VersionNotes(
        val version: String,
        val notes: List<VersionNote>
    )

    data class VersionNote(
        val version: String,
        val noteType: NoteType,
        val text: String
    )

    enum class NoteType {
        FEATURE,
        BUGFIX
    }
}

/**
 * Removes every bracketed code of one to four capitals, a dash and one to five digits, then trims:
 * "[AB-12] [FEATURE] x" becomes "[FEATURE] x".
 */
fun String.stripJIRATags(): String = replace("\\[[A-Z]{1,4}-[0-9]{1,5}]".toRegex(), "").trim()
