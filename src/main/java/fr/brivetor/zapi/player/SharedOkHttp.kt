package fr.brivetor.zapi.player

import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.internal.tls.OkHostnameVerifier

object SharedOkHttp {
    /**
     * Vérifie les certificats TLS avec les autorités de confiance du système.
     */
    private val systemTrustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()

    private val systemTlsFactory: SSLSocketFactory =
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(systemTrustManager), SecureRandom())
        }.socketFactory

    val baseClient: OkHttpClient =
        OkHttpClient.Builder()
            .sslSocketFactory(systemTlsFactory, systemTrustManager)
            .hostnameVerifier(OkHostnameVerifier)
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
