/*
 * The server starts lazily on first touch and sets BASE_URL_PROPERTY from its URL; baseUrl reads
 * that same server.
 */
package testsupport

import com.netease.cloudmusic.minisdkbase.network.retrofit.BASE_URL_PROPERTY
import standin.server.StandInServer

/**
 * The stand-in open-API server, started once per test JVM, with the SDK pointed at it.
 */
object TestServer {
    val server: StandInServer by lazy {
        StandInServer.start(0).also { System.setProperty(BASE_URL_PROPERTY, it.baseUrl()) }
    }

    val baseUrl: String get() = server.baseUrl()
}
