package fr.evrefen.edgelightingfixforallappsforallapps

import android.content.pm.ApplicationInfo

/**
 * One installed package as MainActivity lists it; active is its stored "Active" + packageName flag.
 */
data class Apk(
    val appInfo: ApplicationInfo,
    val appName: String,
    val packageName: String?,
    val versionName: String?,
    val active: Boolean
)
