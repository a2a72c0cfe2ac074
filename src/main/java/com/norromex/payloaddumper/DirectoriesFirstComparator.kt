/*
 * Orders files so directories come before non-directories, because false sorts before true.
 */
package com.norromex.payloaddumper

import java.io.File

class DirectoriesFirstComparator : Comparator<File> {

    override fun compare(
        first: File,
        second: File,
    ): Int {
        return compareValues(!first.isDirectory, !second.isDirectory)
    }
}
