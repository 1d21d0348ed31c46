/*
 * Manages one RSA key pair kept in the Android key store under a fixed alias and uses it for
 * RSA/ECB/PKCS1 encryption with Base64 text. initialize must run first so the pair exists.
 * getInstance then builds a cached helper that loads the pair and a cipher. The Base64 public key
 * that getPublicKey emits is the form encrypt(String, byte[]) expects. The caught crypto
 * exceptions are logged and returned as null.
 */
package kr.co.fenvalix.api;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import kr.co.fenvalix.doorlock.L;

public class KeyStoreHelper
{
    /**
     * NO_WRAP keeps Base64 output on one line. Encoding and decoding share these flags, so strings
     * round-trip.
     */
    private static int Base64Flags = Base64.NO_WRAP;
    private static String CipherFormat = "RSA/ECB/PKCS1Padding";
    /**
     * Changing this makes initialize create a new pair, and text encrypted under the old pair no
     * longer decrypts.
     */
    private static String Alias = "ImGATE";

    private KeyPair mKeyPair;
    private Cipher mCipher;
    private static KeyStoreHelper sKeyStoreHelper;

    public static void initialize(Context context) {
        L.v(L.V.S, "KeyStoreHelper.initialize : context = " + context);

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A null parameter loads the Android key store, which needs no stream or password.
            keyStore.load(null);

            if (!keyStore.containsAlias(Alias))
                generateKeyPair(context, Alias);
        } catch (IOException | GeneralSecurityException ex) {
            L.e(L.V.S, "KeyStoreHelper.initialize : ", ex);
        }
    }

    /**
     * The instance is created on the first call and cached; every later call returns that same
     * object. One whose key store failed to load, so its cipher is unset, is built again.
     */
    public static KeyStoreHelper getInstance() {
        if (sKeyStoreHelper == null || sKeyStoreHelper.mCipher == null)
            sKeyStoreHelper = new KeyStoreHelper();

        return sKeyStoreHelper;
    }

    private KeyStoreHelper() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Relies on initialize having created the alias. KeyStore.getEntry gives null for a
            // missing one, and the dereference then throws out of this constructor instead of
            // being logged.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(Alias, null);
            mKeyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey());
            // Stays null if anything above throws, and getInstance checks exactly that to retry.
            mCipher = Cipher.getInstance(CipherFormat);
        } catch (IOException | GeneralSecurityException ex) {
            L.e(L.V.S, "KeyStoreHelper : ", ex);
        }
    }

    private static void generateKeyPair(Context context, String alias) throws GeneralSecurityException {
        L.v(L.V.S, "generateKeyPair : alias = " + alias);

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The self-signed certificate is valid for 100 years from now.
        end.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context);
        builder.setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(new BigInteger(64, new Random(System.currentTimeMillis())))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime());

        // Below this API level the provider's default key size applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            builder.setKeySize(2048);

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        keyGen.initialize(builder.build());

        // The returned pair is discarded because the provider stores it under the alias, where the
        // constructor later finds it.
        keyGen.generateKeyPair();
    }

    private PublicKey generatePublicKey(String publicKey) {
        try {
            // Expects a Base64 X.509 SubjectPublicKeyInfo, as getPublicKey produces. Any failure
            // prints a stack trace and yields null.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey.getBytes(), Base64Flags));
            return KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getPublicKey() {
        String publicKey = Base64.encodeToString(mKeyPair.getPublic().getEncoded(), Base64Flags);
        L.d(L.V.S, "KeyStoreHelper.getPublicKey = " + publicKey);
        return publicKey;
    }

    public String encrypt(String publicKey, byte[] data) {
        try {
            // A fresh cipher per call keeps this method off the shared mCipher. With PKCS1
            // padding, a 2048-bit key takes at most 245 bytes of plaintext (256 - 11). Longer data
            // throws IllegalBlockSizeException, and null is returned.
            Cipher cipher = Cipher.getInstance(CipherFormat);
            cipher.init(Cipher.ENCRYPT_MODE, generatePublicKey(publicKey));
            return Base64.encodeToString(cipher.doFinal(data), Base64Flags);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException ex) {
            L.e(L.V.S, "KeyStoreHelper.encrypt : PublicKey =  " + publicKey + " : ", ex);
        }
        return null;
    }

    public String encrypt(byte[] data) {
        try {
            // Reinitialising on every call lets encrypt and decrypt alternate on the one shared
            // cipher.
            mCipher.init(Cipher.ENCRYPT_MODE, mKeyPair.getPublic());
            return Base64.encodeToString(mCipher.doFinal(data), Base64Flags);
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            L.e(L.V.S, "KeyStoreHelper.encrypt : data length = " + (data != null ? data.length : 0) + "\nExceptino : ", ex);
        }
        return null;
    }

    public byte[] decrypt(String data) {
        try {
            mCipher.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
            // Decodes with the same flags encrypt uses, so the output of encrypt(byte[]) for this
            // pair decrypts here.
            return mCipher.doFinal(Base64.decode(data, Base64Flags));
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            L.e(L.V.S, "KeyStoreHelper.decrypt : data = " + data + "\nExceptino : ", ex);
        }
        return null;
    }
}
