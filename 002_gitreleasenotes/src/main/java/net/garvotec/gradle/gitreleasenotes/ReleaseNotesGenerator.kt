/*
 * Turns two line-oriented git log texts into release notes. Each line is split at its first colon
 * into a commit hash and the rest. Tag lines whose refs hold an X.Y.Z version are indexed by hash.
 * Comments are then walked in order, carrying forward the most recently seen tag, and
 * bracket-prefixed messages become FEATURE notes. formatReleaseNotes renders the resulting
 * VersionNotes as length-bounded text.
 */
package net.garvotec.gradle.gitreleasenotes

import java.util.logging.Level
import java.util.logging.Logger

object ReleaseNotesGenerator {

	fun generateReleaseNotes(currentVersion: String, tagsLog: String, commentsLog: String): VersionNotes {
		debugLog("Comments log: $commentsLog")
		debugLog("Tags log: $tagsLog")

		// For "1.4.7" the prefix is "1.4.", so the reported version becomes "1.4.x"; a version
		// without a dot gives an empty prefix and just "x".
		val versionPrefix = extractVersionPrefix(currentVersion)
		val tags = extractTagsMap(tagsLog)
		val comments = extractCommentsList(commentsLog)

		debugLog("List of comments and tags: ")
		debugLog("--------------------------")
		val versionNotes = mergeTagsAndComments(currentVersion, versionPrefix, tags, comments)
		debugLog("--------------------------")

		// mergeTagsAndComments already reversed its list, so reversing again restores the order of
		// the comments log.
		return VersionNotes(notes = versionNotes.reversed(), version = versionPrefix + "x")
	}

	private fun debugLog(msg : String) {
		Logger.getLogger(ReleaseNotesGenerator::class.java.simpleName).log(Level.FINE, msg)
	}

	private data class TagInfo(val commitHash: String, val tag : String)

	private data class CommentInfo(val commitHash: String, val comment: String)

	/** Type of notification */
	enum class NoteType {
		/** The note represents new feature */
		FEATURE,
		/** The note represents a bugfix */
		BUGFIX
	}

	/**
	 * Information about release notes.
	 */
	data class VersionNotes(val version: String /* New version x.y.x */, val notes : List<VersionNote>)

	/**
	 * A single version note.
	 */
	data class VersionNote(val version: String,
						   val noteType: NoteType,
						   val text: String /* note text */)

	/**
	 * Created version prefix from version in format X.Y.Z. This is version without the Z part.
	 */
	private fun extractVersionPrefix(currentVersion: String): String {
		/**
		 * lastIndexOf returns -1 when there is no dot, so endIndex is 0 and the prefix is empty.
		 */
		val endIndex = currentVersion.lastIndexOf(".") + 1
		return currentVersion.substring(0, endIndex)
	}

	/**
	 * Merges comments and tags.
	 */
	private fun mergeTagsAndComments(currentVersion: String, versionPrefix: String, tags: Map<String, TagInfo>, comments: List<CommentInfo>): List<VersionNote> {
		// This stays set across iterations, so once a tagged commit is met, it and every later
		// comment carry that tag until another tagged hash replaces it.
		var latestTagInfo: TagInfo? = null
		return comments.mapNotNull {
			val currentTagInfo = tags[it.commitHash]
			if (currentTagInfo != null) {
				latestTagInfo = currentTagInfo
			}
			val latestTag = latestTagInfo?.tag
			debugLog("[${it.commitHash}]:[${latestTag}] -  ${it.comment}")
			// With "[feat] Add X" this gives "Add X"; without "]" indexOf is -1, so the whole
			// message is kept, trimmed.
			val commentText = it.comment.substring(it.comment.indexOf("]") + 1).trim() // extract comment without tags

			if (latestTag != null) {
				// Commits under a tag from another X.Y line are dropped, as are messages not
				// starting with "[".
				if (latestTag.startsWith(versionPrefix) && it.comment.startsWith("[")) {
					VersionNote(latestTag, NoteType.FEATURE, commentText)
				} else {
					null
				}
			} else if (it.comment.startsWith("[")) { // Not commited with version tag, use release version
				VersionNote(currentVersion, NoteType.FEATURE, commentText)
			} else {
				null
			}

		}.reversed()
	}

	private fun extractCommentsList(commentsLog: String): List<CommentInfo> {
		// Only the first colon splits a line, so colons inside the message survive; lines with no
		// colon are skipped.
		return commentsLog.split("\n").mapNotNull { singleComment ->
			val indexOfDelimiter = singleComment.indexOf(COMMENTS_DELIMITER)
			if (indexOfDelimiter >= 0) {
				CommentInfo(singleComment.substring(0, indexOfDelimiter), singleComment.substring(indexOfDelimiter + COMMENTS_DELIMITER.length))
			} else {
				null
			}
		}
	}

	private fun extractTagsMap(tagsLog: String): Map<String, TagInfo> {
		return tagsLog.split("\n").mapNotNull { singleTagLog ->
			val indexOfDelimiter = singleTagLog.indexOf(COMMENTS_DELIMITER)

			if (indexOfDelimiter >= 0) {
				val rawTagInfo = singleTagLog.substring(indexOfDelimiter + COMMENTS_DELIMITER.length)

				val tag = extractTag(rawTagInfo)
				if (tag != null) {
					TagInfo(singleTagLog.substring(0, indexOfDelimiter), tag)
				} else {
					null
				}
			} else {
				null
			}
		}.associateBy { it.commitHash }
	}

	fun formatReleaseNotes(data: VersionNotes, maxLength: Int): String {
		val header = "Release notes for version ${data.version}\n--------------------------------"

		val stringBuilder = StringBuilder()
		stringBuilder.append(header)

		val alreadyReportedComments = mutableSetOf<String>()

		data.notes.forEach {
			val preparedText = "\n- ${it.text} (version ${it.version})"
			// A note is added only if the text stays strictly under maxLength, so a shorter later
			// note can still fit after a longer one is skipped. Repeated texts keep only their
			// first occurrence.
			if ((stringBuilder.length + preparedText.length < maxLength) && (!alreadyReportedComments.contains(it.text))) {
				stringBuilder.append(preparedText)
				alreadyReportedComments.add(it.text)
			}
		}

		return stringBuilder.toString()
	}

	private fun extractTag(rawTagInfo: String): String? {
		// Only the first match counts, and suffixes are ignored: "refs/tags/1.2.3-rc1" yields
		// "1.2.3".
		val regex = Regex("refs/tags/([0-9]+)\\.([0-9]+)\\.([0-9]+)")
		val match = regex.find(rawTagInfo)

		if (match != null) {
			val groups = match.groupValues
			return "${groups[1]}.${groups[2]}.${groups[3]}"
		} else {
			return null
		}
	}


	const val COMMENTS_DELIMITER = ":"


}
