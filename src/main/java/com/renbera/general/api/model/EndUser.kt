/*
 * Wraps one nullable end-user identifier, exposed only through a getter.
 */
package com.renbera.general.api.model

class EndUser(private val endUserId: String?) {
    fun getEndUserId() = endUserId
}
