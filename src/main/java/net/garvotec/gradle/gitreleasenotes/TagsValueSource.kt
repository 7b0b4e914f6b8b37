/*
 * Requests each tagged commit from git as hash:full-decoration lines.
 */
package net.garvotec.gradle.gitreleasenotes

abstract class TagsValueSource : GitValueSource("log --all --no-walk --tags --pretty=%H:%d --decorate=full")
