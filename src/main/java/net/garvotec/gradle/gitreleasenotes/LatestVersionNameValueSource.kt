/*
 * Picks the version name. A non-empty BUILD_VERSION environment variable wins, then the name of a
 * release/ branch, then the nearest tag reachable from HEAD.
 */
package net.garvotec.gradle.gitreleasenotes

abstract class LatestVersionNameValueSource : GitValueSource("describe --abbrev=0 --tags") {

    companion object {
        private const val RELEASE_BRANCH_PREFIX = "release/"
    }

    override fun obtain(): String {
        return latestVersionName()
    }

    private fun latestVersionName(): String {
        val envTag = System.getenv()["BUILD_VERSION"]
        return if (envTag != null && envTag != "") {
            logger.info("Using tag from environment variable: `{}`", envTag)
            envTag
        } else {
            val currentBranch = callGit("rev-parse --abbrev-ref HEAD")

            // For branch "release/2.1.0" the result is "2.1.0". A detached HEAD yields "HEAD" and
            // falls through to the tag lookup.
            if (currentBranch.startsWith(RELEASE_BRANCH_PREFIX)) {
                currentBranch.substring(RELEASE_BRANCH_PREFIX.length)
            } else {
                callGit("describe --abbrev=0 --tags")
            }
        }
    }

}
