/*
 * Converts a Base64, X.509-encoded RSA public key into a PublicKey and checks SHA1withRSA
 * signatures against it. InappPurchaser builds the key with generatePublicKey and passes it to
 * verify for each purchase. generatePublicKey signals bad input by throwing, while verify logs
 * every failure and reports it as false.
 */
package com.nordelor.coolsms.ui.adcontrol.inapppurchase;

import android.util.Log;

import com.nordelor.coolsms.util.Base642;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

public class SignatureVerifier {
    private static HashSet usedNonces = new HashSet();
    private static final SecureRandom random = new SecureRandom();

    /**
     * A missing RSA implementation is rethrown as RuntimeException; a bad key spec or a decoding
     * failure is logged and rethrown as IllegalArgumentException, so callers must catch these to
     * treat a bad key as a failed check.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base642.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("Security", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (BillingException e) {
            Log.e("Security", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        } catch (Exception e) {
            Log.e("Security", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns true only when the Base64-decoded signature matches. Null data, a decode error or
     * any other Exception is logged and gives false.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {

        boolean verified = false;

        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the bytes hashed must match the
            // bytes that were signed.
            verifier.update(signedData.getBytes());
            if (!verifier.verify(Base642.decode(signature))) {
                Log.e("Security", "Signature verification failed.");
            } else {
                verified = true;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("Security", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("Security", "Signature exception.");
        } catch (BillingException e) {
            Log.e("Security", "Base64 decoding failed.");
        } catch (Exception e) {
            Log.e("Security", "Base64 decoding failed.");
        }

        return verified;

    }

}
