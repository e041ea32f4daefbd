package fr.brivetor.zapi.player

import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol

object InsecureOkHttp {
    /**
     * Accepte tous les certificats TLS.
     */
    private val trustAllManager =
        object : X509TrustManager {
            @Suppress("EmptyFunctionBlock")
            override fun checkClientTrusted(
                chain: Array<X509Certificate>,
                authType: String,
            ) {}

            @Suppress("EmptyFunctionBlock")
            override fun checkServerTrusted(
                chain: Array<X509Certificate>,
                authType: String,
            ) {}

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }

    private val trustAllFactory: SSLSocketFactory =
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustAllManager), SecureRandom())
        }.socketFactory

    val baseClient: OkHttpClient =
        OkHttpClient.Builder()
            .sslSocketFactory(trustAllFactory, trustAllManager)
            .hostnameVerifier { _, _ -> true }
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request()
                        .newBuilder()
                        .header("User-Agent", "VAVOO/2.6")
                        .build(),
                )
            }
            .build()

    /** ExoPlayer : HTTP/1.1 sans pool de connexions persistant. */
    val playbackClient: OkHttpClient =
        baseClient.newBuilder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectionPool(ConnectionPool(0, 1L, TimeUnit.NANOSECONDS))
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request()
                        .newBuilder()
                        .header("Connection", "close")
                        .build(),
                )
            }
            .build()
}
