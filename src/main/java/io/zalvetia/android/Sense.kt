/*
 * Sense keeps one SDK instance that holds the host Activity and its SenseConfig, then collects
 * device details and exchanges them with a remote signals endpoint. initSDK must run first:
 * getSenseDetails reads the stored instance, checks the API key and network, and passes the value
 * from fetchAndCheckPackages to getDetails. postJsonData then turns those details into JSON,
 * encrypts it with AES/CBC, Base64-encodes it and posts it through the shared Retrofit client. The
 * reply is decrypted with the same key and IV, its sense_id is saved to SharedPreferences, and the
 * result reaches the caller through SenseListener.
 */
package io.zalvetia.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import io.zalvetia.android.core.CookieInterceptor
import io.zalvetia.android.core.SenseLog
import io.zalvetia.android.core.getDetails
import io.zalvetia.android.utils.Location
import io.zalvetia.android.utils.PermissionManager
import io.zalvetia.android.utils.btoa
import io.zalvetia.android.utils.isNetworkConnected
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Only the companion can construct this, so initSDK is the single place that creates or replaces
 * the stored instance.
 */
class Sense private constructor(@SuppressLint("StaticFieldLeak") val activity: Activity) {
    /**
     * Set by initSDK and read later by getSenseDetails, so it stays null until initSDK has run.
     */
    var initData: SenseConfig? = null

    /**
     * Retrofit builds the implementation, and Gson serialises the body as a JSON object with a
     * single data field.
     */
    interface ApiService {
        @Headers("Content-Type: application/json", "platform: sdk")
        @POST("sdk")
        fun signalAPI(@Body requestData: requestData?): Call<ApiResponse>
    }


    /**
     * Every outcome reaches the caller through one of these two callbacks, including validation
     * failures found before any request is sent.
     */
    interface SenseListener {
        fun onSuccess(data: String)
        fun onFailure(message: String)
    }


    /**
     * Gson fills these fields by reflection, so a field missing from the JSON can still hold null
     * despite its non-null type.
     */
    data class ApiResponse(
        val code: String,
        val success: Boolean,
        val message: String,
        val sense_id: String,
        val data: String,
        val error: String? = null
    )


    data class deviceDetails(
        val str: Map<String, Any?>,
        val apiKey: String,
        val senseInfo: Boolean
    )

    /**
     * Carries the Base64 text of the AES ciphertext, which is the only thing sent in the request
     * body.
     */
    data class requestData(
        val data: String,
    )


    object RetrofitClient {
        /**
         * Can be overridden through a JVM system property, and the default is used when that
         * property is not set.
         */
        private val BASE_URL = System.getProperty("sense.baseUrl", "https://signals.example/api/v1/sense/signals/")

        /**
         * Stays null until setAppPackageName is called, and postJsonData calls it before every
         * request.
         */
        private var packageName: String? = null

        fun setAppPackageName(context: Context) {
            packageName = context.packageName
        }

        private val cookieInterceptor = CookieInterceptor()

        /**
         * BODY level records full request and response bodies, and here those bodies hold only
         * Base64 ciphertext.
         */
        private val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        // Adds the app's package name to every request once it is known
        private val headerInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()
            // While packageName is still null the request goes out unchanged, with no package
            // header.
            val newRequest = originalRequest.newBuilder().apply {
                packageName?.let { addHeader("x-package-identifier", it) }
            }.build()
            chain.proceed(newRequest)
        }

        /**
         * Application interceptors run in the order they are added, so the logging interceptor
         * sees each request before headerInterceptor adds the package header.
         */
        private val client = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(headerInterceptor)
            .cookieJar(cookieInterceptor)
            .build()

        /**
         * Built on first access, so BASE_URL is read once and every later call shares the same
         * Retrofit service and OkHttp client.
         */
        val instance: ApiService by lazy {
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            retrofit.create(ApiService::class.java)
        }
    }


    companion object {
        val LOCATION_PERMISSION_REQUEST_CODE = 1001

        private var instance: Sense? = null

        /**
         * Trims whitespace and maps null to an empty string, so a key of only spaces counts as
         * empty.
         */
        fun clearNull(value: String?): String {
            return value?.trim() ?: ""
        }

        fun initSDK(activity: Activity, initData: SenseConfig) {
            // Activities are compared by equality, so calling again with the same Activity keeps
            // the instance and only replaces initData.
            if (instance?.activity != activity) {
                instance = Sense(activity)
            }
            instance?.let {
                it.initData = initData

                // Location is fetched only when permission is already held; this code never asks
                // for permission.
                if (initData.allowGeoLocation == true && PermissionManager().checkLocationPermission(activity)) {
                    // Permission is already granted, fetch location
                    Location(activity).getCurrentLocation()
                }

                val apikey = clearNull(initData.apiKey)
                // An empty key is only logged and initialisation still finishes; getSenseDetails
                // rejects it later.
                if (apikey.isEmpty()) {
                    SenseLog.v("API Key should not be empty")
                }
            }
        }




        fun saveTutSenseIdentifier(activity: Activity, key: String, value: String) {
            val sharedPref = activity.getSharedPreferences("SensePrefs", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putString(key, value)
            // apply() writes to disk in the background, so a write that fails gives no error here.
            editor.apply()
        }

        private fun encodeObjectToData(message: Any): ByteArray {
            return try {
                // For a JSONObject, toString() gives compact JSON text, and that text is
                // encrypted; on failure an empty array is returned instead.
                val jsonString = message.toString()
                jsonString.toByteArray(Charsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
                ByteArray(0)
            }
        }


        /**
         * Builds the key and IV exactly as encryptMessage does, so it can reverse what that method
         * produced. Unlike encryptMessage it lets exceptions escape, and each caller catches them
         * inside its own try block.
         */
        internal fun decryptMsg(message: String, secretKey: Array<String>, iv: Array<String>): String {
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            // copyOf(32) cuts the joined UTF-8 bytes to 32 or pads them with zero bytes. If the
            // joined strings give 40 bytes, only the first 32 form the AES-256 key.
            val keyBytes =
                secretKey.joinToString("").toByteArray(Charsets.UTF_8).copyOf(32) // 256 bits
            // The IV goes through the same cut to 16 bytes, one AES block.
            val ivBytes = iv.joinToString("").toByteArray(Charsets.UTF_8).copyOf(16) // 128 bits

            val secretKeySpec = SecretKeySpec(keyBytes, "AES")
            val ivParameterSpec = IvParameterSpec(ivBytes)

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)

            // Base64 decode
            val decodedBytes = Base64.decode(message, Base64.DEFAULT)

            // Decrypt the bytes
            val decryptedBytes = cipher.doFinal(decodedBytes)

            // Convert decrypted bytes to string
            return String(decryptedBytes, Charsets.UTF_8)
        }

        private fun encryptMessage(
            message: ByteArray,
            secretKey: Array<String>,
            iv: Array<String>
        ): ByteArray? {
            // Returns null instead of throwing, so any cipher setup or padding failure goes to the
            // caller as a null array.
            return try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val keyBytes =
                    secretKey.joinToString("").toByteArray(Charsets.UTF_8).copyOf(32) // 256 bits
                val ivBytes =
                    iv.joinToString("").toByteArray(Charsets.UTF_8).copyOf(16) // 128 bits

                val secretKeySpec = SecretKeySpec(keyBytes, "AES")
                val ivParameterSpec = IvParameterSpec(ivBytes)

                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
                cipher.doFinal(message)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }


        fun postJsonData(
            sense_info: Boolean,
            api_key: String,
            str_data: Map<String, Any?>,
            listener: SenseListener
        ) {
            // Reads the instance when the request is sent; the response callback later uses this
            // same snapshot.
            val sdk = Sense.instance
            sdk?.let { RetrofitClient.setAppPackageName(it.activity) }

            // The pieces are joined in array order before they are cut to length, so reordering
            // them changes the key.
            val secretKey = arrayOf(
                "SECRET_KEY_00", "SECRET_KEY_01", "SECRET_KEY_02", "SECRET_KEY_03", "SECRET_KEY_04",
                "SECRET_KEY_05", "SECRET_KEY_06", "SECRET_KEY_07", "SECRET_KEY_08", "SECRET_KEY_09",
                "SECRET_KEY_10", "SECRET_KEY_11", "SECRET_KEY_12", "SECRET_KEY_13", "SECRET_KEY_14",
                "SECRET_KEY_15", "SECRET_KEY_16", "SECRET_KEY_17", "SECRET_KEY_18", "SECRET_KEY_19",
                "SECRET_KEY_20", "SECRET_KEY_21", "SECRET_KEY_22", "SECRET_KEY_23", "SECRET_KEY_24",
                "SECRET_KEY_25", "SECRET_KEY_26", "SECRET_KEY_27", "SECRET_KEY_28", "SECRET_KEY_29",
                "SECRET_KEY_30", "SECRET_KEY_31"
            )

            val iv = arrayOf(
                "IV_PART_00", "IV_PART_01", "IV_PART_02", "IV_PART_03", "IV_PART_04",
                "IV_PART_05", "IV_PART_06", "IV_PART_07", "IV_PART_08", "IV_PART_09",
                "IV_PART_10", "IV_PART_11", "IV_PART_12", "IV_PART_13", "IV_PART_14",
                "IV_PART_15"
            )

            // The JSON keys str, apiKey and senseInfo set the shape of the plaintext the server
            // receives.
            val parameters = JSONObject(mapOf("str" to str_data, "apiKey" to api_key, "senseInfo" to sense_info))

            val encryptedMessage: ByteArray? = encryptMessage(encodeObjectToData(parameters), secretKey, iv)
            // NO_WRAP keeps the Base64 text on one line, so it fits in a single JSON string value.
            val encodedString = Base64.encodeToString(encryptedMessage, Base64.NO_WRAP)
            val requestDataObj = requestData(data = encodedString)


            // enqueue runs the call off the calling thread, and Retrofit on Android delivers these
            // callbacks on the main thread.
            RetrofitClient.instance.signalAPI(requestDataObj).enqueue(object : Callback<ApiResponse> {
                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    if (response.isSuccessful) {
                        try {
                            response.body()?.let {
                                // The response's data field is itself Base64 ciphertext and is
                                // decrypted with the same key and IV used for the request.
                                val decryptedMessage = response.body()?.data?.let {
                                    decryptMsg(
                                        it,
                                        secretKey,
                                        iv
                                    )
                                }
                                val jsonResponse = decryptedMessage?.let { JSONObject(it) }
                                // The decrypted JSON holds its own data field. It is turned to
                                // text and parsed again, so it works whether the server nests an
                                // object or a JSON string.
                                val jsonResObj = JSONObject(jsonResponse?.get("data").toString())
                                // getString throws when sense_id is missing, and the catch below
                                // turns that into onFailure.
                                val senseId = jsonResObj.getString("sense_id")

                                // The sense id is stored under btoa(api_key), so each API key
                                // keeps its own entry in SensePrefs.
                                saveTutSenseIdentifier(
                                    sdk!!.activity,
                                    btoa(api_key),
                                    senseId
                                ) // Save the sense id to shared preferences

                                val jsonString = jsonResObj.toString()

                                listener.onSuccess(jsonString) // Return the decrypted response as success
                            }
                        } catch (e: Exception) {
                            listener.onFailure("Error occurred while processing the response: ${e.message}")
                        }

                    } else {
                        // Handle non-successful responses
                        try {
                            // The error body can be read only once, so parseError consumes it here
                            // before anything else tries.
                            val errorBody = parseError(response.errorBody())
                            val httpCode = response.code()

                            val errorMessage: String? = when {
                                httpCode >= 500 -> "Server Error"
                                httpCode in 400..499 -> "Network Error"
                                else -> null
                            }

                            // Error payloads follow the same encrypted data-field format as
                            // success payloads.
                            val errorMsg = errorBody?.data?.let { decryptMsg(it, secretKey, iv) }

                            val jsonResponse = if (errorMsg == null) null else JSONObject(errorMsg)

                            val formError = jsonResponse?.getString("message")

                            // The server's decrypted message is preferred, and "Network Error" is
                            // the fallback when the body has no usable data.
                            listener.onFailure(formError ?: "Network Error")
                        } catch (e: Exception) {
                            listener.onFailure("Error occurred while processing the error response: ${e.message}")
                        }
                    }

                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    // This covers transport failures such as timeouts or no connection, where no
                    // HTTP response exists.
                    listener.onFailure(t.message ?: "Network Error") // Pass failure directly
                }
            })

        }

        /**
         * Malformed or empty JSON returns null, so the caller falls back to its generic message.
         */
        private fun parseError(errorBody: ResponseBody?): ApiResponse? {
            return try {
                errorBody?.string()?.let { jsonString -> // Get the string from ResponseBody

                    val gson = Gson()
                    gson.fromJson(jsonString, ApiResponse::class.java) // Parse the JSON string
                }
            } catch (e: Exception) {
                null // Return null on failure
            }

        }

        /**
         * Checks run in this order: an instance must exist, then a non-empty API key, then a
         * network connection. Each failing check calls onFailure once and stops.
         */
        fun getSenseDetails(listener: SenseListener) {
            val sdkInstance = instance
            if (sdkInstance != null) {
                val activity = sdkInstance.activity
                if (activity == null) {
                    listener.onFailure("Need to be initialized")
                } else {
                    val apiKey = instance?.initData?.apiKey
                    if (apiKey.isNullOrEmpty()) {
                        listener.onFailure("Invalid Api Key")
                        return
                    }

                    if (!activity.isNetworkConnected()) {
                        listener.onFailure("Network Error")
                        return
                    }

                    // The apiKey read above is already known to be non-empty, so toString() here
                    // never gives the text "null".
                    fetchAndCheckPackages(
                        activity,
                        listener,
                        sdkInstance.initData?.apiKey.toString()
                    ) { compromisedPackages ->
                        val api_key = instance?.initData?.apiKey
                        // initData is read again inside the callback, so a call to initSDK made
                        // while the package check runs decides the values used.
                        val senseInfo = instance?.initData?.senseInfo
                        val details =
                            api_key?.let {
                                getDetails(
                                    sdkInstance.activity,
                                    compromisedPackages,
                                    it
                                )
                            }

                        // If any value is null, no request is sent and neither listener method is
                        // called.
                        if (api_key != null && senseInfo != null && details != null) {
                            postJsonData(senseInfo, api_key, details, listener)
                        }
                    }
                }
            } else {
                // Reached when initSDK has never run in this process.
                listener.onFailure("SDK is not initialized. Call initSDK() first.")
            }
        }

    }

}
