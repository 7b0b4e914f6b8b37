package net.garvotec.gradle.gitreleasenotes

import net.garvotec.gradle.gitsupportlib.GitValueSource

/**
 * Each line is "hash: (decorations)", which the generator splits on the first colon.
 */
abstract class TagsValueSource : GitValueSource("log --all --no-walk --tags --pretty=%H:%d --decorate=full")
