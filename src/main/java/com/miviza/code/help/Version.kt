package com.miviza.code.help

/**
 * A dotted version name such as "1.2.10". compareTo gives 1 when this one is newer, -1 when older
 * and 0 when equal; missing parts count as 0, and a part that is not a number throws.
 */
class Version(private val version: String) : Comparable<Version> {

    override fun compareTo(other: Version): Int {
        val mine = version.trim().split(".")
        val theirs = other.version.trim().split(".")
        for (i in 0 until maxOf(mine.size, theirs.size)) {
            val a = if (i < mine.size) mine[i].toInt() else 0
            val b = if (i < theirs.size) theirs[i].toInt() else 0
            if (a != b) return if (a > b) 1 else -1
        }
        return 0
    }
}
