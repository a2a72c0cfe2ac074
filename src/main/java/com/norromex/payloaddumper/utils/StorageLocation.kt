/*
 * Holds a name, a path, and removable and primary flags as one value.
 */
package com.norromex.payloaddumper.utils

data class StorageLocation(val name: String, val path: String, val isRemovable: Boolean, val isPrimary: Boolean)
