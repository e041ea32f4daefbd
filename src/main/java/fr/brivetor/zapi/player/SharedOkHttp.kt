/*
 * Holds two process-wide OkHttp clients, built once. baseClient follows redirects, including
 * HTTP/HTTPS switches, and overwrites the User-Agent header on every request. playbackClient is
 * derived from it, so it keeps those settings, then forces HTTP/1.1, keeps no idle connections and
 * sends Connection: close.
 */
package fr.brivetor.zapi.player

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * Interceptors run in insertion order, so playbackClient sets User-Agent before Connection.
 */
object SharedOkHttp {
    /** Certificats et noms d'hôte vérifiés par les réglages par défaut d'OkHttp (autorités du système). */
    val baseClient: OkHttpClient =
        OkHttpClient.Builder()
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
