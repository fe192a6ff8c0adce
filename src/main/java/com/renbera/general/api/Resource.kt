/*
 * Status-tagged result: SUCCESS carries data, and ERROR carries a message and, optionally, data.
 */
package com.renbera.general.api

enum class Status { SUCCESS, ERROR }

class Resource<T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?) = Resource(Status.SUCCESS, data, null)
        fun <T> error(message: String?, data: T?) = Resource(Status.ERROR, data, message)
    }
}
