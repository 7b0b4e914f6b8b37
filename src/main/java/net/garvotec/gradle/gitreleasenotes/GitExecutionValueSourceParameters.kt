/*
 * Declares the single parameter git-running value sources need: the directory git runs in.
 */
package net.garvotec.gradle.gitreleasenotes

import org.gradle.api.provider.Property
import org.gradle.api.provider.ValueSourceParameters

interface GitExecutionValueSourceParameters : ValueSourceParameters {
    val workingDir: Property<String>
}
