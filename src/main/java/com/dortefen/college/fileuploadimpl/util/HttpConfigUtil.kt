/*
 * Builds TLS parameters from the platform's default trust store: a TrustManagerFactory set up with
 * no KeyStore, its X509 trust manager, and a TLS SSLContext that uses that manager. The socket
 * factory and the trust manager are returned together in SSLParams.
 */
package com.dortefen.college.fileuploadimpl.util

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS settings for the upload module's HTTP client: the platform's trusted certificates.
 */
object HttpConfigUtil {

    class SSLParams(val sslSocketFactory: SSLSocketFactory, val trustManager: X509TrustManager)

    fun getSslSocketFactory(): SSLParams {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        /**
         * A null KeyStore makes the factory use the system's default trusted certificates.
         */
        factory.init(null as KeyStore?)
        /**
         * first() throws NoSuchElementException if the factory offers no X509TrustManager.
         */
        val trustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trustManager), null)
        return SSLParams(context.socketFactory, trustManager)
    }
}
