/*
 * Configures a git value source to list every commit's hash and subject.
 */
package net.garvotec.gradle.gitreleasenotes

abstract class CommentsValueSource : GitValueSource("log --all --pretty=%H:%s")
