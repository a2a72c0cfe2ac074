/*
 * Delegates to the given comparator and, on a tie, orders files by lowercased name.
 */
package com.norromex.payloaddumper

import java.io.File

class ThenByNameComparator(private val comparator: Comparator<File>) : Comparator<File> {

    override fun compare(
        first: File,
        second: File,
    ): Int {
        val result = comparator.compare(first, second)
        if (result != 0) {
            return result
        }

        // Lowercasing makes the name order ignore case, so "apk" sorts before "Boot".
        val firstName = first.name.lowercase()
        val secondName = second.name.lowercase()
        return compareValues(firstName, secondName)
    }
}
