/*
 * One-method listener that receives a method name and its string arguments.
 */
package com.bravinex

interface LayaCallback {
    fun callback(
        method: String,
        args: String
    )
}
