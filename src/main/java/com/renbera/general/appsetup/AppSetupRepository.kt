/*
 * Read-only queries for unread-notification state and for features, either by id or all together.
 */
package com.renbera.general.appsetup

import com.renbera.general.appsetup.models.AppFeature

interface AppSetupRepository {
    fun hasUnreadNotifications(): Boolean
    fun getSingleFeature(id: String): AppFeature?
    fun getFeatures(): List<AppFeature>?
}
