/*
 * Gson-mapped app setup: a status and a list of features.
 */
package com.renbera.general.appsetup.models

class AppSetup(val appStatus: String?, val features: List<AppFeature>?)

class AppFeature(val id: String?, val featureType: String?)
