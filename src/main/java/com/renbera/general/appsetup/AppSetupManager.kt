/*
 * Loads and caches the setup for the current linked app, and tracks notifications and the auth
 * token for the current user. A caller first stores the linked app with setLinkedAppAsCurrent.
 * Then fetchAppSetup or getAppSetup fetches the setup through LaunchApiService. processSetupResult
 * stores that setup and indexes its features by id, and the getters read these cached fields
 * later. getNotifications stores the notification list it retrieves and then calls
 * updateReadUnreadNotifications. That method compares the list with the read and deleted ids kept
 * in shared preferences and sets the unread flag.
 */
package com.renbera.general.appsetup

import android.content.Context
import com.renbera.general.Aware3Application
import com.renbera.general.LogUtils
import com.renbera.general.api.Resource
import com.renbera.general.api.Status
import com.renbera.general.api.model.EndUser
import com.renbera.general.appsetup.api.LaunchApiService
import com.renbera.general.appsetup.models.AppFeature
import com.renbera.general.appsetup.models.AppSetup
import com.renbera.helpers.SharedPreferences.SharedPrefsHelper
import com.renbera.helpers.Timing
import com.renbera.modules.appsearch.AppObject
import com.renbera.modules.notifications.api.model.Notification
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringUtils

/**
 * Delegating to MainScope() makes the manager a main-thread coroutine scope, but the methods here
 * are suspend functions or use runBlocking instead of launching coroutines in it.
 */
class AppSetupManager @Inject constructor(internal val launchApiService: LaunchApiService,
                                          internal val sharedPrefs: SharedPrefsHelper) : AppSetupRepository, CoroutineScope by MainScope() {

    var currentApp: AppObject? = null // Current linked app object

    var currentUser: EndUser? = null

    private var currentAppSetup: AppSetup? = null
    /**
     * Holds the last result produced by getAppSetup, whether it succeeded or failed.
     */
    private var appSetupResult: Resource<AppSetup>? = null

    /**
     * Maps feature ids to features. processSetupResult fills it, and it is never cleared, so
     * features from earlier fetches stay in it.
     */
    private var allFeatures: MutableMap<String, AppFeature> = HashMap()

    private var hasFACTSFeaturesEnabled: Boolean = false
    var hasUnreadNotifications: Boolean = false
    private var notifications: List<Notification>? = null

    /**
     * Returns null when there is no current app or when the app has no id.
     */
    suspend fun fetchAppSetup() : Resource<AppSetup>? {
        currentApp?.let {
            it.getAppId()?.let {appId ->
                return fetchAppSetupForId(appId)
            }
        }
        return null
    }
    suspend fun fetchAppSetupForId(appId: String): Resource<AppSetup>? = withContext(Dispatchers.IO) {
        val headerParams = HashMap<String, String>()
        headerParams["X-A3-Platform"] = "Android"
        headerParams["X-A3-Version"] = "39.8.0"
        headerParams["X-A3-ClientId"] = appId

        // The service call happens before any state changes, so when it throws, the cached setup
        // and features stay as they were.
        val setup = try {
            launchApiService.getAppSetup(headerParams)
        } catch (e: Exception) {
            LogUtils.logException(e, this@AppSetupManager)
            return@withContext Resource.error(e.localizedMessage, null)
        }

        // A null response yields null, and getAppSetup reports that as its "No current app" error.
        setup?.let {
            processSetupResult(it.get())
            return@withContext Resource.success(it.get())
        }

        return@withContext null
    }

    fun getAppSetup() : Resource<AppSetup> {
        // The fetch only runs while no setup is cached. After one success, every later call
        // returns the cached setup without a network request.
        if (currentAppSetup == null) {
            val ts = System.nanoTime()
            logFetchActivity()
            // This blocks the calling thread until the fetch finishes. If the fetch fails or there
            // is no current app, currentAppSetup stays null and an error is returned.
            appSetupResult = runBlocking {
                fetchAppSetup()
            } ?: Resource.error("No current app to fetch the setup for", null)
            Timing.Duration(ts, "fetchSetupData() complete")
            appSetupResult?.let { if (it.status == Status.ERROR) return it }
        }
        return Resource.success(currentAppSetup)
    }

    suspend fun getAuthToken() : Resource<String>? = withContext(Dispatchers.IO) {
        if (currentUser == null) {
            return@withContext null
        }

        // Expects a current user with an end user id and a current app with an app id. Each !!
        // throws NullPointerException when one of them is missing.
        val resource =
                launchApiService.getAuthToken(currentUser!!.getEndUserId()!!, currentApp!!.getAppId()!!, sharedPrefs.getDeviceIdentifier())

        if (resource.status === Status.SUCCESS) {
            return@withContext Resource.success(resource.data)
        } else {
            LogUtils.logException(RuntimeException(resource.message), this@AppSetupManager)
            return@withContext Resource.error(resource.message
                    ?: "Unknown Error occurred fetching Auth Token", null)
        }
    }

    private fun processSetupResult(appSetup: AppSetup) {
        currentAppSetup = appSetup

        appSetup.features?.forEach {
            // A feature whose id is null makes !! throw, which stops processing the remaining
            // features.
            allFeatures[it.id!!] = it

            it.featureType?.let {featureType ->
                if (featureType.contains("sis-")) {
                    hasFACTSFeaturesEnabled = true
                }
            }
        }
    }


    suspend fun getNotifications(): Resource<out List<Notification>>? {
        // Every result other than a non-null SUCCESS returns null. Only ERROR clears the stored
        // list, so other statuses keep the previous list.
        val result = launchApiService.getNotifications()

        result?.let {
            val status = result.status
            val retrievedNotifications = result.data

            if (status == Status.SUCCESS && retrievedNotifications != null) {
                notifications = retrievedNotifications
                updateReadUnreadNotifications(retrievedNotifications)
                return Resource.success(notifications)
            } else if (status == Status.ERROR) {
                notifications = null
            }
        }

        return null
    }

    /**
     * Only ever sets hasUnreadNotifications to true and never clears it, so a later call cannot
     * turn the flag off.
     */
    fun updateReadUnreadNotifications(retrievedNotifications: List<Notification>?) {
        val readMessagesShPrefs = sharedPrefs.with(Aware3Application.NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE).sharedPrefs
        val readMessages = readMessagesShPrefs.getStringSet(Aware3Application.NOTIFICATION_READ_MESSAGES, null)

        val notificationDeleteSharedPrefs = sharedPrefs.with(Aware3Application.NOTIFICATION_DELETED_PREF, Context.MODE_PRIVATE).sharedPrefs
        val deletedMessages = notificationDeleteSharedPrefs.getStringSet(Aware3Application.NOTIFICATION_DELETED_MESSAGES, null)

        // Check if there are any unread notifications
        if (retrievedNotifications != null) {
            if (readMessages != null) {
                retrievedNotifications.forEach {
                    // An id in the deleted set is skipped even if it is missing from the read set.
                    // The first id found in neither set stops the loop.
                    if (deletedMessages != null && deletedMessages.contains(it.notificationId)) {
                        // no-op if notification id exists in the deleted notifications list
                    } else if (!readMessages.contains(it.notificationId)) {
                        hasUnreadNotifications = true
                        return
                    }
                }
            } else if (deletedMessages != null) {
                // With no read set, the code compares counts, not ids. For example, 3 retrieved
                // and 2 deleted sets the flag, while 2 retrieved and 2 deleted does not.
                if (retrievedNotifications.size > 0 && retrievedNotifications.size > deletedMessages.size) {
                    hasUnreadNotifications = true
                }
            } else {
                if (retrievedNotifications.size > 0) {
                    hasUnreadNotifications = true
                }
            }
        }
    }

    suspend fun getIpAddress() : String? =
        launchApiService.getIpAddress()?.let {
            // An empty or null address becomes null, so callers only ever receive a non-empty
            // string or null.
            if (!StringUtils.isNotEmpty(it)) null else it
        }

    suspend fun getLinkedApp(ipAddress: String) : Resource<out AppObject> {
        return launchApiService.getLinkedApp(ipAddress)
    }

    /**
     * Must be called before fetchAppSetup or getAuthToken, because both read currentApp.
     */
    fun setLinkedAppAsCurrent(linkedApp: AppObject) {
        currentApp = linkedApp
    }

    fun getAppStatus() : String? {
        return currentAppSetup?.appStatus
    }


    /**
     *  Returns true if there are unread notifications (either no persisted or list of notifications
     *  read or number of notifications loaded > number of notifications persisted.
     */
    override fun hasUnreadNotifications(): Boolean {
        return hasUnreadNotifications
    }

    override fun getSingleFeature(id: String) : AppFeature? {
        return allFeatures[id]
    }

    override fun getFeatures(): List<AppFeature>? {
        // Null until a setup has been processed.
        return currentAppSetup?.features
    }

    fun logFetchActivity() {
        // no-op
    }

    fun getPackageName(): String {
        return "com.example.sampleschool_1_00000"
    }
}
