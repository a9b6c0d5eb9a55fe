// Stand-in for the core SDK, which can't be had: only the members that the surveys SDK calls.
package com.microblink.core

import android.content.Context

object BlinkReceiptCoreSdk {
    @Volatile
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun applicationContext(): Context? = context

    fun packageName(context: Context): String = context.packageName
}

interface InitializeCallback {
    fun onComplete()

    fun onException(e: Throwable)
}

interface Logger {
    fun d(message: String)

    fun e(throwable: Throwable)
}

class NoOpLogger : Logger {
    override fun d(message: String) = Unit

    override fun e(throwable: Throwable) = Unit
}

/**
 * While enabled, hands each message on to the logger set last.
 */
object Timberland {
    @Volatile
    private var logger: Logger = NoOpLogger()

    @Volatile
    private var enabled = false

    fun logger(logger: Logger) {
        this.logger = logger
    }

    fun enable(enabled: Boolean) {
        this.enabled = enabled
    }

    fun d(message: String) {
        if (enabled) logger.d(message)
    }

    fun e(throwable: Throwable) {
        if (enabled) logger.e(throwable)
    }
}

class AccessToken(val id: String?, val token: String)

/**
 * Keeps the access token that the license server hands out in the app's shared preferences.
 */
class AccessTokenManager private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("com.microblink.core.token", Context.MODE_PRIVATE)

    fun loadAccessToken(): AccessToken? =
        preferences.getString(TOKEN, null)?.let { AccessToken(preferences.getString(ID, null), it) }

    fun hasAccessToken(): Boolean = loadAccessToken() != null

    fun currentAccessToken(accessToken: AccessToken) {
        preferences.edit().putString(ID, accessToken.id).putString(TOKEN, accessToken.token).apply()
    }

    companion object {
        private const val ID = "id"
        private const val TOKEN = "token"

        @Volatile
        private var instance: AccessTokenManager? = null

        @Synchronized
        fun getInstance(context: Context): AccessTokenManager =
            instance ?: AccessTokenManager(context.applicationContext).also { instance = it }
    }
}

/**
 * What the license server is told of the app and the device.
 */
class License private constructor(val fields: Map<String, Any?>) {
    class Builder {
        private val fields = LinkedHashMap<String, Any?>()

        fun name(name: String?) = set("name", name)
        fun token(token: String?) = set("token", token)
        fun type(type: String?) = set("type", type)
        fun location(location: String?) = set("location", location)
        fun os(os: String?) = set("os", os)
        fun sdkVersion(sdkVersion: String?) = set("sdkVersion", sdkVersion)
        fun deviceModel(deviceModel: String?) = set("deviceModel", deviceModel)
        fun deviceName(deviceName: String?) = set("deviceName", deviceName)
        fun manufacturer(manufacturer: String?) = set("manufacturer", manufacturer)
        fun androidRelease(androidRelease: String?) = set("androidRelease", androidRelease)
        fun apiLevel(apiLevel: Int) = set("apiLevel", apiLevel)
        fun build() = License(fields.toMap())

        private fun set(name: String, value: Any?) = apply { fields[name] = value }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
