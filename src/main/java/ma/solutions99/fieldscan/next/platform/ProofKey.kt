/*
 * Signs data with an EC P-256 key kept in the Android keystore under one fixed alias, and creates
 * that key pair the first time it is needed. signer() opens and loads the keystore, makes sure the
 * key exists, then returns two things: the public key passed through ProofCrypto.rawPoint, and a
 * closure that builds a new SHA256withECDSA Signature on every call.
 */
package ma.solutions99.fieldscan.next.platform

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import ma.solutions99.fieldscan.next.core.ProofCrypto

/** Thin AndroidKeyStore P-256 wrapper for Proof signing (hardware-backed where
 *  available). */
object ProofKey {
    private const val ALIAS = "fieldscan_proof_v1"

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun ensure(ks: KeyStore) {
        // An existing alias returns early, so repeated calls reuse one key pair instead of
        // replacing it.
        if (ks.containsAlias(ALIAS)) return
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        gen.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        gen.generateKeyPair()
    }

    /** Returns (raw public point bytes, signer over data). */
    fun signer(): Pair<ByteArray, (ByteArray) -> ByteArray> {
        val ks = keyStore()
        ensure(ks)
        // The closure captures this key handle, and every later signature uses it.
        val priv = ks.getKey(ALIAS, null) as PrivateKey
        val pub = ks.getCertificate(ALIAS).publicKey.encoded
        val raw = ProofCrypto.rawPoint(pub)
        val sign: (ByteArray) -> ByteArray = { data ->
            val s = Signature.getInstance("SHA256withECDSA")
            s.initSign(priv)
            s.update(data)
            s.sign()
        }
        return raw to sign
    }
}
