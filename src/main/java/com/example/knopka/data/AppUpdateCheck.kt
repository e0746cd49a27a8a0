/*
 * Holds the result of an update check and decides between a soft and a hard forced update. The two
 * checks never agree, because one needs forceUpdate to be false and the other needs it true.
 */
package com.example.knopka.data

/**
 * Example: needUpdate 12, acknowledged 10 and installed 11 gives a soft update. Once 12 is
 * acknowledged, the soft check turns false, but the hard check ignores any acknowledgement.
 */
data class AppUpdateCheck(
    val available: Boolean,
    val needUpdate: Int?,
    val apkUrl: String?,
    val forceUpdate: Boolean = false,
) {
    /** Мягкое обновление: needUpdate выше подтверждённого и выше установленного versionCode. */
    fun requiresForceUpdate(ackedNeedUpdate: Int, installedVersionCode: Int): Boolean =
        available &&
            !forceUpdate &&
            needUpdate != null &&
            needUpdate > ackedNeedUpdate &&
            installedVersionCode < needUpdate &&
            !apkUrl.isNullOrBlank()

    /** Жёсткое обновление: forceUpdate задан, пока versionCode ниже нужного. */
    fun requiresHardForceUpdate(installedVersionCode: Int): Boolean =
        available &&
            forceUpdate &&
            needUpdate != null &&
            needUpdate > 0 &&
            installedVersionCode < needUpdate &&
            !apkUrl.isNullOrBlank()

    companion object {
        // Both checks return false here because available is false.
        val Unavailable = AppUpdateCheck(
            available = false,
            needUpdate = null,
            apkUrl = null,
            forceUpdate = false,
        )
    }
}
