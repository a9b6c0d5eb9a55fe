/*
 * Sets up the surveys SDK as a process-wide singleton. initialize starts the core SDK and takes
 * the license key and client user id from its arguments or from the app manifest's meta-data. It
 * then loads any stored access token and, when a non-blank key is present, starts a license check
 * through callLicenseService. That check returns a Task. The Task finishes at once if an access
 * token is already held; otherwise it finishes after a request on the IO executor stores the token
 * the server returns. clientUserId is read later by SurveyClient when surveys are fetched and
 * submitted.
 */
package com.microblink.surveys

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.Keep
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.microblink.core.AccessToken
import com.microblink.core.AccessTokenManager
import com.microblink.core.BlinkReceiptCoreSdk
import com.microblink.core.InitializeCallback
import com.microblink.core.License
import com.microblink.core.Logger
import com.microblink.core.NoOpLogger
import com.microblink.core.Timberland
import com.microblink.core.internal.ExecutorSupplier
import com.microblink.core.internal.services.LicenseServiceImpl

@Keep
object BlinkReceiptSurveysSdk {
    /**
     * Read by SurveyClient when fetching and submitting. initialize fills it from manifest
     * meta-data only while it is still null, so a value assigned before initialize takes
     * precedence.
     */
    @JvmStatic
    @get:JvmName("clientUserId")
    @set:JvmName("clientUserId")
    var clientUserId: String? = null

    /**
     * Sent as the license token. initialize overwrites it with its own licenseKey argument, so a
     * value assigned earlier is lost unless it is passed again or present in the manifest.
     */
    @JvmStatic
    @get:JvmName("licenseKey")
    @set:JvmName("licenseKey")
    var licenseKey: String? = null

    /**
     * The setter hands the logger to Timberland before storing it, so log output goes to the new
     * logger immediately.
     */
    @JvmStatic
    @get:JvmName("logger")
    @set:JvmName("logger")
    var logger: Logger = NoOpLogger()
        set(value) {
            Timberland.logger(value)
            field = value
        }

    /**
     * Storing the flag also switches Timberland logging on or off in the same step.
     */
    @JvmStatic
    @get:JvmName("debug")
    @set:JvmName("debug")
    var debug = false
        set(value) {
            Timberland.enable(value)
            field = value
        }

    /**
     * Volatile so other threads see the latest value. It is set true when initialize accepts a
     * non-blank key and false when no usable key is found.
     */
    @Volatile
    private var sdkInitialized: Boolean = false

    /**
     *
     * Initialize the sdk.
     *
     * @param complete the [InitializeCallback] to be called when initialization process finishes.
     * @param licenseKey the license key.
     *
     */
    @JvmStatic
    @Synchronized
    @JvmOverloads
    fun initialize(
        context: Context,
        complete: InitializeCallback? = null,
        licenseKey: String? = null
    ) {
        // The core SDK is initialized first because both the access token load and
        // callLicenseService need its application context.
        BlinkReceiptCoreSdk.initialize(context.applicationContext)
        this@BlinkReceiptSurveysSdk.licenseKey = licenseKey
        // Manifest meta-data lookup. API 33 and later need the ApplicationInfoFlags overload. Any
        // failure is logged and leaves ai null, which skips the manifest fallback entirely.
        val ai = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager
                    .getApplicationInfo(
                        context.packageName,
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            }
        } catch (e: Exception) {
            Timberland.e(e)
            null
        }
        if (ai != null) {
            // Manifest values only fill gaps. For example, initialize called with a null
            // licenseKey and a LicenseKey meta-data entry present ends up using the manifest
            // value.
            if (clientUserId == null) {
                ai.metaData?.getString("com.microblink.ClientUserId")?.let {
                    clientUserId = it
                }
            }
            if (this.licenseKey == null) {
                ai.metaData?.getString("com.microblink.LicenseKey")?.let {
                    this.licenseKey = it
                }
            }
        }
        (BlinkReceiptCoreSdk.applicationContext() ?: throw IllegalArgumentException("failed to obtain context from core sdk"))
            .let { AccessTokenManager.getInstance(it).loadAccessToken() }
        // By this point the stored access token has been loaded, so callLicenseService can skip
        // the network when a token exists. A key that is only whitespace counts as missing.
        if (this.licenseKey != null && this.licenseKey!!.isNotBlank()) {
            // Both branches start the same license check and report completion. onComplete is
            // called right away rather than when the license task finishes, and license failures
            // are only logged.
            if (sdkInitialized) {
                callLicenseService().addOnSuccessListener {
                    Timberland.d("license call success!")
                }.addOnFailureListener {
                    Timberland.e(it)
                }
                complete?.onComplete()
            } else {
                sdkInitialized = true
                callLicenseService().addOnSuccessListener {
                    Timberland.d("license call success!")
                }.addOnFailureListener {
                    Timberland.e(it)
                }
                complete?.onComplete()
            }
            return
        }

        // Reached when no usable key was found: the flag is cleared and the callback receives
        // onException instead of onComplete.
        sdkInitialized = false
        complete?.onException(Throwable("license key can not be null or empty!"))
    }

    /**
     * The returned Task completes with true when a token is already held or the server grants a
     * non-blank one; otherwise it fails with the thrown exception or "License call failed!". The
     * request runs on the IO executor, so the Task completes off the calling thread.
     */
    private fun callLicenseService(): Task<Boolean> {
        val taskCompletionSource: TaskCompletionSource<Boolean> = TaskCompletionSource()

        val context =
            requireNotNull(BlinkReceiptCoreSdk.applicationContext())

        if (AccessTokenManager.getInstance(context).hasAccessToken()) {
            Timberland.d("access token found!")
            taskCompletionSource.setResult(true)

            return taskCompletionSource.task
        }

        // The outer catch covers the executor refusing the job, so the task still fails instead of
        // never completing.
        try {
            ExecutorSupplier.getInstance().io()
                .execute {
                    try {
                        val os = "Android "
                        val manufacturer = Build.MANUFACTURER
                        val model = Build.MODEL
                        val sdkVersion = Build.VERSION.RELEASE


                        // The request carries the package name, license key, version name and
                        // device details. The os field is "Android " followed by the release
                        // string, for example "Android 13".
                        val build = LicenseServiceImpl().checkLicense(
                            License.newBuilder()
                                .name(BlinkReceiptCoreSdk.packageName(context))
                                .token(licenseKey)
                                .type(model)
                                .location(null)
                                .os("$os$sdkVersion")
                                .sdkVersion(this.versionName(context))
                                .deviceModel(model)
                                .deviceName(Build.DEVICE)
                                .manufacturer(manufacturer)
                                .androidRelease(sdkVersion)
                                .apiLevel(Build.VERSION.SDK_INT)
                                .build()
                        )
                        // A success flag alone is not enough: a null or blank token fails the
                        // task, and only a non-blank token is stored, together with its id, as the
                        // current access token.
                        if (build.success()) {
                            val token = build.token()
                            if (!token.isNullOrBlank()) {
                                AccessTokenManager.getInstance(
                                    requireNotNull(BlinkReceiptCoreSdk.applicationContext())
                                ).currentAccessToken(
                                    AccessToken(
                                        build.id(),
                                        token
                                    )
                                )
                                taskCompletionSource.setResult(true)
                            } else {
                                taskCompletionSource.setException(Exception("License call failed!"))
                            }
                        } else
                            taskCompletionSource.setException(Exception("License call failed!"))
                    } catch (e: java.lang.Exception) {
                        // Any exception inside the job, including requireNotNull failing on the
                        // context, is logged and fails the task.
                        Timberland.e(e)
                        taskCompletionSource.setException(e)
                    }
                }
        } catch (e: java.lang.Exception) {
            Timberland.e(e)
            taskCompletionSource.setException(e)
        }
        return taskCompletionSource.task
    }


    /**
     * Reads the version code string resource. A failed lookup is logged and yields null.
     */
    @JvmStatic
    fun versionCode(context: Context): String? {
        return try {
            context.getString(R.string.surveys_version_code)
        } catch (e: Exception) {
            Timberland.e(e)
            null
        }
    }

    /**
     * Reads the version name string resource, which is sent as sdkVersion in the license request.
     * A failed lookup is logged and yields null.
     */
    @JvmStatic
    fun versionName(context: Context): String? {
        return try {
            context.getString(R.string.surveys_version_name)
        } catch (e: Exception) {
            Timberland.e(e)
            null
        }
    }
}
