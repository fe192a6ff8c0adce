/*
 * Notification parsed from the server's JSON array; it keeps only an id.
 */
package com.renbera.modules.notifications.api.model

class Notification(val notificationId: String?)
