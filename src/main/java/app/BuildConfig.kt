package app

/** Build constants that `AppInfo` reads. */
object BuildConfig {
    const val APPLICATION_ID_DEFAULT = "org.telegram.messenger"
    const val VERSION_BUILD = ""
    const val URL_SCHEME = "tka"
    const val URL_HOST_LONG = "app.example.org"
    const val URL_HOST_SHORT = "app.example"
}
