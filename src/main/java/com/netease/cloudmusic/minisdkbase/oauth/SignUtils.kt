/*
 * Produces request signatures: sign turns a parameter map into one canonical string and rsa256Sign
 * signs it with a Base64 PKCS#8 key, returning Base64.
 */
package com.netease.cloudmusic.minisdkbase.oauth

import android.util.Base64
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Signs request parameters with SHA256withRSA and the app's private key.
 */
object SignUtils {

    private const val SIGN_ALGORITHM = "SHA256withRSA"

    /**
     * Signs the parameters in ascending key order as `k=v&k=v`, leaving out `sign` and empty
     * values.
     */
    fun sign(params: Map<String, String?>): String {
        // Example: b=2, a=1, sign=x, c="" gives "a=1&b=2"; keys sort by String order, so "B"
        // precedes "a", and values go in as they are, not URL-encoded.
        val content = params.toSortedMap()
            .filter { (key, value) -> key != "sign" && !value.isNullOrEmpty() }
            .entries.joinToString("&") { (key, value) -> "$key=$value" }
        return rsa256Sign(content, OAuthConst.getPriKey())
    }

    /**
     * @param priKey Base64 of a PKCS#8 RSA private key
     * @return Base64 of the signature, without line breaks
     */
    fun rsa256Sign(content: String, priKey: String): String {
        val signature = Signature.getInstance(SIGN_ALGORITHM)
        signature.initSign(privateKey(priKey))
        signature.update(content.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    private fun privateKey(priKey: String): PrivateKey {
        // DEFAULT decoding also accepts a key that contains line breaks.
        val keySpec = PKCS8EncodedKeySpec(Base64.decode(priKey, Base64.DEFAULT))
        // Throws InvalidKeySpecException if the bytes are not a PKCS#8 RSA key.
        return KeyFactory.getInstance("RSA").generatePrivate(keySpec)
    }
}
