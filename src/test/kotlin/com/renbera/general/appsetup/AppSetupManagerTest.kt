package com.renbera.general.appsetup

import android.content.Context.MODE_PRIVATE
import com.renbera.general.Aware3Application
import com.renbera.general.Aware3Application.Companion as Prefs
import com.renbera.general.api.Status
import com.renbera.general.api.model.EndUser
import com.renbera.modules.appsearch.AppObject
import com.renbera.modules.notifications.api.model.Notification
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LaunchServer

@RunWith(RobolectricTestRunner::class)
class AppSetupManagerTest {

    /**
     * The port comes from launch.api.url, the property Aware3Application reads, so the manager's
     * requests reach this server; the property must be set, or building the URL fails.
     */
    private val server = LaunchServer("""{"apps": [{"appId": "a1", "ip": "127.0.0.1", "users": ["u1"],
        "setup": {"appStatus": "live", "features": [{"id": "f1", "featureType": "sis-grades"}]}},
        {"appId": "a2", "setup": {"appStatus": "draft", "features": [{"id": "f2"}]}}],
        "notifications": [{"notificationId": "n1"}, {"notificationId": "n2"}]}""", URL(System.getProperty("launch.api.url")).port)
    private val app get() = RuntimeEnvironment.getApplication() as Aware3Application
    private val manager get() = app.appSetupManager

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.stop()

    private fun linkApp() = runBlocking { manager.setLinkedAppAsCurrent(manager.getLinkedApp(manager.getIpAddress()!!).data!!) }

    @Test
    fun androidStartsTheAppWithAManagerForTheSetting() {
        assertEquals("127.0.0.1", runBlocking { manager.getIpAddress() })
    }

    @Test
    fun linksTheAppOfThisDeviceAddress() {
        linkApp()
        assertEquals("a1", manager.currentApp?.getAppId())
        // No app has this ip, so the server answers 404 and the manager reports ERROR.
        assertEquals(Status.ERROR, runBlocking { manager.getLinkedApp("unknown") }.status)
    }

    @Test
    fun fetchesTheSetupOfTheCurrentApp() {
        assertNull(runBlocking { manager.fetchAppSetup() })
        assertEquals(Status.ERROR, manager.getAppSetup().status)
        manager.setLinkedAppAsCurrent(AppObject("unknown"))
        assertEquals(Status.ERROR, manager.getAppSetup().status)
        linkApp()
        assertEquals("live", manager.getAppSetup().data?.appStatus)
        assertEquals(Status.ERROR, runBlocking { manager.fetchAppSetupForId("unknown") }?.status)
    }

    @Test
    fun answersFeaturesAndStatusFromFetchedSetups() {
        linkApp()
        manager.getAppSetup()
        runBlocking { manager.fetchAppSetupForId("a2") }
        // The features reflect the latest fetched setup (a2, giving f2), yet f1 is still found by
        // id and the status is a2's draft.
        assertEquals(listOf("f2"), manager.getFeatures()?.map { it.id })
        assertEquals("sis-grades", manager.getSingleFeature("f1")?.featureType)
        assertEquals("draft", manager.getAppStatus())
    }

    @Test
    fun getsAuthTokensForTheCurrentUserOnly() = runBlocking {
        assertNull(manager.getAuthToken())
        linkApp()
        manager.currentUser = EndUser("u1")
        // The server hands out a random UUID, so only the status can be checked.
        val token = manager.getAuthToken()!!
        assertEquals(Status.SUCCESS, token.status)
        manager.currentUser = EndUser("u2")
        // u2 is not among a1's users, so the 401 text comes back as the message.
        assertEquals("Not a user of this app", manager.getAuthToken()?.message)
    }

    @Test
    fun loadsNotificationsUntilTheServerFails() = runBlocking {
        assertEquals(listOf("n1", "n2"), manager.getNotifications()?.data?.map { it.notificationId })
        assertTrue(manager.hasUnreadNotifications())
        server.stop()
        // Once the server is stopped, null is expected rather than an ERROR resource.
        assertNull(manager.getNotifications())
    }

    @Test
    fun judgesUnreadNotificationsFromReadAndDeletedIds() {
        fun unread(read: Set<String>?, deleted: Set<String>?): Boolean {
            // commit stores the sets before the update runs; a null set removes the key.
            app.getSharedPreferences(Prefs.NOTIFICATION_SHARED_PREF, MODE_PRIVATE).edit().putStringSet(Prefs.NOTIFICATION_READ_MESSAGES, read).commit()
            app.getSharedPreferences(Prefs.NOTIFICATION_DELETED_PREF, MODE_PRIVATE).edit().putStringSet(Prefs.NOTIFICATION_DELETED_MESSAGES, deleted).commit()
            // Reset so that one case's result cannot carry into the next.
            manager.hasUnreadNotifications = false
            manager.updateReadUnreadNotifications(listOf(Notification("n1"), Notification("n2")))
            return manager.hasUnreadNotifications()
        }
        assertFalse(unread(setOf("n1"), setOf("n2")))
        assertTrue(unread(setOf("n1"), null))
        // The answer depends on how many ids are stored, not which ones: two unrelated deleted ids
        // against two notifications give no unread, while one gives unread.
        assertFalse(unread(null, setOf("x", "y")))
        assertTrue(unread(null, setOf("x")))
        assertTrue(unread(null, null))
    }
}
