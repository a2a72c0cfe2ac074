/*
 * Content-type function that ignores its item and always returns null.
 */
package com.norromex.payloaddumper.ui.screens

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
