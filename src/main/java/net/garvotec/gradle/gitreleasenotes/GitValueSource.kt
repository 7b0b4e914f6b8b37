/*
 * Runs a git command through Gradle's ExecOperations as a value source and returns its trimmed
 * standard output. Subclasses pass argument text to the constructor. obtain first confirms a git
 * binary exists, then callGit splits the arguments, runs git in the parameter's working directory
 * and decodes the captured output. Subclasses can also call callGit directly for other commands.
 */
package net.garvotec.gradle.gitreleasenotes

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import javax.inject.Inject
import org.gradle.api.provider.ValueSource
import org.gradle.process.ExecOperations
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base class for value sources that execute a git command and return its output.
 */
abstract class GitValueSource(private val command: String) : ValueSource<String, GitExecutionValueSourceParameters> {

    /**
     * Named after the runtime subclass, so log messages show which value source ran.
     */
    protected val logger: Logger = LoggerFactory.getLogger(javaClass)

    @get:Inject
    abstract val execOperations: ExecOperations

    override fun obtain(): String {
        logger.gitCommand()
        return callGit(command)
    }

    @Suppress("TooGenericExceptionCaught")
    protected fun callGit(gitArgs: String): String {
        val output = ByteArrayOutputStream()
        val workingDir = File(parameters.workingDir.get())
        logger.debug("Using working dir {} and command {} {}", workingDir, gitArgs, command)
        logger.debug("Working dir exists: ${workingDir.exists()}")
        return try {
            execOperations.exec { execSpec ->
                execSpec.workingDir = workingDir
                execSpec.standardOutput = output
                // The resolved git path comes first. Arguments are split on runs of whitespace, so
                // "rev-parse --abbrev-ref HEAD" becomes three arguments and no single argument can
                // contain a space.
                execSpec.commandLine(
                    logger.gitCommand(),
                    *gitArgs.split("\\s+".toRegex()).toTypedArray()
                )
            }
            // Decoded with the platform default charset; trim drops git's trailing newline.
            String(output.toByteArray(), Charset.defaultCharset()).trim()
        } catch (e: Throwable) {
            logger.error("Error executing git", e)
            throw e
        }
    }

    /** Tries to find git binary location. Otherwise, if git is not installed on the machine throws [UnsupportedOperationException] */
    private fun Logger.gitCommand(): String {
        // Checked in this order with no PATH lookup; the first path that exists is used.
        val possibleGitLocations = listOf("/usr/bin/git", "/usr/local/bin/git")
        for (gitBinFilePath in possibleGitLocations) {
            if (File(gitBinFilePath).exists()) {
                debug("Returning git bin $gitBinFilePath")
                return gitBinFilePath
            }
        }
        throw UnsupportedOperationException("Unable to find git command")
    }

}
