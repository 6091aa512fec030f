/*
 * Pins router TLS certificates per host. The SHA-256 hex digest of the leaf certificate is checked
 * against the pin stored for the host given by ZteClient.hostForThread.
 */
package com.obredex.homenet

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

// أول شهادة يبعتها الراوتر بتتحفظ للمضيف، وبعد كده أي شهادة مختلفة بترفض الاتصال.
internal class RouterTrustManager : X509TrustManager {
  /**
   * Every client-certificate check throws, so this manager never accepts client certificates.
   */
  override fun checkClientTrusted(chain: Array<out X509Certificate?>?, authType: String?) =
      throw CertificateException("client certificates are not accepted")

  override fun checkServerTrusted(chain: Array<out X509Certificate?>?, authType: String?) {
    // Only the first certificate in the chain is hashed, and the rest of the chain is never
    // examined.
    val leaf = chain?.firstOrNull() ?: throw CertificateException("the router sent no certificate")
    // The host must already be set in ZteClient.hostForThread before the handshake; a null value
    // fails every server check.
    val host =
        ZteClient.hostForThread.get()
            ?: throw CertificateException("cannot tell which host this certificate is for")
    val got = ZteClient.sha256hex(leaf.encoded)
    val want = ZteClient.pinOf(ZteClient.appContext, host)
    when {
      want.isEmpty() -> ZteClient.pinHost(ZteClient.appContext, host, got)
      // The pins are compared ignoring case, so a stored digest in different letter case still
      // matches.
      !want.equals(got, ignoreCase = true) -> throw CertificateException("router certificate changed")
    }
  }

  /**
   * Returns an empty array of accepted issuers.
   */
  override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
