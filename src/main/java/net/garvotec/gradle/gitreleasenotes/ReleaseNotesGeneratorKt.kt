@file:JvmName("ReleaseNotesGeneratorKt")

package net.garvotec.gradle.gitreleasenotes

/**
 * Removes keys like "[AB-123]" anywhere in the message, then trims so a leading type tag is left
 * first.
 */
fun String.stripJIRATags(): String = replace("\\[[A-Z]{1,4}-[0-9]{1,5}]".toRegex(), "").trim()
