/*
 * Checks ReleaseNotesGenerator on fixed log text: generateReleaseNotes turns a decorations log and
 * a hash:subject log, newest first, into notes tied to versions of the current series, and
 * formatReleaseNotes writes them under a header within a length limit.
 */
package net.garvotec.gradle.gitreleasenotes

import net.garvotec.gradle.gitreleasenotes.ReleaseNotesGenerator.NoteType.BUGFIX
import net.garvotec.gradle.gitreleasenotes.ReleaseNotesGenerator.NoteType.FEATURE
import net.garvotec.gradle.gitreleasenotes.ReleaseNotesGenerator.VersionNote
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Rules of ReleaseNotesGenerator on literal log text, as the git value sources give it.
 */
class ReleaseNotesGeneratorTest {

    /**
     * Each line is a hash, a colon and git's decorations; hb carries tag 1.0.0 and hc, at HEAD,
     * tag 1.0.1.
     */
    private val tagsLog = "hb: (tag: refs/tags/1.0.0)\nhc: (HEAD -> refs/heads/main, tag: refs/tags/1.0.1)"

    @Test
    fun `a tagged commit's note counts under its own tag`() {
        // hd is newer than every tag and takes the current version 1.0.1; ha is untagged and
        // counts under 1.0.0, the tag of the next newer tagged commit hb.
        val comments = "hd:[BUGFIX] d\nhc:[FEATURE] c\nhb:[FEATURE] b\nha:[FEATURE] a"

        val notes = ReleaseNotesGenerator.generateReleaseNotes("1.0.1", tagsLog, comments)

        assertEquals("1.0.x", notes.version)
        assertEquals(
            listOf(
                VersionNote("1.0.1", BUGFIX, "d"),
                VersionNote("1.0.1", FEATURE, "c"),
                VersionNote("1.0.0", FEATURE, "b"),
                VersionNote("1.0.0", FEATURE, "a"),
            ),
            notes.notes,
        )
    }

    @Test
    fun `notes under a tag outside the current series are dropped`() {
        val comments = "hd:[BUGFIX] d\nhb:[FEATURE] b\nha:[FEATURE] a"

        // With current version 1.1.0 the series is 1.1.x, so b and a under 1.0.0 drop out; hc's
        // tag has no line in comments here.
        val notes = ReleaseNotesGenerator.generateReleaseNotes("1.1.0", tagsLog, comments)

        assertEquals(listOf(VersionNote("1.1.0", BUGFIX, "d")), notes.notes)
    }

    @Test
    fun `only FEATURE and BUGFIX subjects with text count once keys are stripped`() {
        val comments = listOf(
            "h1:[AB-12] [FEATURE] keyed: with colon",
            "h2:[BUGFIX] [XY-3] fixed",
            "h3:[DOCS] docs",
            "h4:plain commit",
            "h5:[FEATURE]",
        ).joinToString("\n")

        // An empty tags log puts every note under the given version; the colon in h1's text
        // survives because only the first colon splits off the hash.
        val notes = ReleaseNotesGenerator.generateReleaseNotes("2.0.0", "", comments)

        assertEquals(
            listOf(VersionNote("2.0.0", FEATURE, "keyed: with colon"), VersionNote("2.0.0", BUGFIX, "fixed")),
            notes.notes,
        )
    }

    @Test
    fun `formatting skips a note that reaches maxLength, keeps a later shorter one and writes a text once`() {
        // The second short, under 1.0.0, is left out because its text was written already, while
        // tiny still fits.
        val notes = ReleaseNotesGenerator.VersionNotes(
            "1.0.x",
            listOf(
                VersionNote("1.0.1", FEATURE, "short"),
                VersionNote("1.0.1", FEATURE, "a much longer note"),
                VersionNote("1.0.0", BUGFIX, "short"),
                VersionNote("1.0.0", BUGFIX, "tiny"),
            ),
        )
        val expected = "Release notes for version 1.0.x\n--------------------------------\n" +
            "- short (version 1.0.1)\n- tiny (version 1.0.0)"

        // The longer note would end at expected.length + 13, one short note more at + 2.
        assertEquals(expected, ReleaseNotesGenerator.formatReleaseNotes(notes, expected.length + 13))
    }
}
