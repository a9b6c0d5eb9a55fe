// Stand-in for the core SDK's services. The license server can't be had, so every license check is
// refused.
package com.microblink.core.internal.services

import com.microblink.core.License
import com.microblink.core.internal.SerializationUtils
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LicenseResponse {
    fun success() = false
    fun token(): String? = null
    fun id(): String? = null
}

class LicenseServiceImpl {
    fun checkLicense(license: License) = LicenseResponse()
}

/**
 * Makes Retrofit services that read and write JSON with [SerializationUtils.gson]. The system property
 * [SERVER] (a URL such as http://127.0.0.1:8080) sends every request to that server instead of the
 * host that its URL names.
 */
class ServiceGenerator private constructor() {
    private val retrofit = Retrofit.Builder()
        .baseUrl("https://api.surveys.example/")
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val server = System.getProperty(SERVER)?.let { HttpUrl.get(it) }
                ?: return@addInterceptor chain.proceed(request)
            val url = request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port())
            chain.proceed(request.newBuilder().url(url.build()).build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create(SerializationUtils.gson))
        .build()

    fun <T> createService(service: Class<T>): T = retrofit.create(service)

    companion object {
        const val SERVER = "com.microblink.core.server"
        private val instance = ServiceGenerator()

        fun getInstance() = instance
    }
}
