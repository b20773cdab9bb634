package com.norletor.smartidauthenticator.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import io.reactivex.exceptions.Exceptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * This collects methods that are common to all account data.
 * <p>
 *  The methods are used to encrypt/decrypt user data.
 *  Instances of the class should be not used from multiple threads.
 *
 */
class AccountDataBase {
    private static final String KEY_ALGORITHM_RSA = "RSA";
    private static final String KEY_ALGORITHM_AES = "AES";
    private static final String KEYSTORE_ALIAS = "account_preferences_ksa";
    private static final String PREF_AES_KEY = "com.norletor.smartid.localkey";
    private static final String TAG = "AccountDataBase";
    /**
     * Separates the Base64 IV from the Base64 ciphertext in a stored value. Base64 never holds it,
     * so a value without it was stored under the former zero IV.
     */
    private static final String IV_SEPARATOR = ":";
    private Context context;
    private AccountManager accountManager;
    private Account account;

    /**
     * Cached after the first successful load or generation and never cleared, so later calls skip
     * the keystore and the account data.
     */
    private Key aesKey;


    AccountDataBase(Context context, AccountManager accountManager, Account account) {
        this.context = context;
        this.accountManager = accountManager;
        this.account = account;
    }


    /**
     * Get AES key for encryption from KeyStore.
     * If it doesn't exists generate new one.
     * @return AES secret key
     */
    Key getAesKey(){
        if(aesKey != null){
            return aesKey;
        }
        PrivateKeyEntry privateKeyEntry = null;
        try {
            privateKeyEntry = getPrivateKeyEntry(false);
        }catch (Exception e){
            Log.w(TAG, "getAesKey: private key get failed: " + e.toString());
            // An InvalidKeyException cause means the keystore RSA entry can no longer be used. The
            // entry is deleted and recreated, and the stored wrapped AES key is dropped because
            // only the old RSA key could unwrap it. A new AES key is then generated, so values
            // encrypted under the old one no longer decrypt.
            if(e.getCause() instanceof InvalidKeyException) {
                try {
                    privateKeyEntry = getPrivateKeyEntry(true);
                    accountManager.setUserData(account,PREF_AES_KEY, null);
                }
                catch (Throwable throwable){
                    Log.e(TAG, "getAesKey: private key reset failed: " + e.toString());
                    throw Exceptions.propagate(throwable);
                }
            }
            else {
                throw Exceptions.propagate(e);
            }
        }

        // Only logged here. If a stored key exists, the getPrivateKey call below then throws, and
        // that error is rethrown.
        if (privateKeyEntry == null){
            Log.w(TAG, "getAesKey: private key is null");
        }

        try {
            String aesString = accountManager.getUserData(account,PREF_AES_KEY);
            // The stored form is Base64(RSA(Base64(key bytes))), the inverse of generateAesKey.
            if (aesString != null) {
                aesKey = new SecretKeySpec(Base64.decode(decryptWithRsa(aesString, privateKeyEntry.getPrivateKey()), Base64.DEFAULT), KEY_ALGORITHM_AES);
            }
            else{
                generateAesKey();
            }
        }
        catch (Throwable e){
            Log.e(TAG, "getAesKey: aes key failed: " + e.toString());
            throw Exceptions.propagate(e);
        }


        if (aesKey == null){
            Log.w(TAG, "getAesKey: aes key is null");
        }
        return aesKey;
    }

    /**
     * Generate AES key for encryption and store it RSA-encrypted in the account user data.
     * If old key is present, it is overwritten.
     */
    private void generateAesKey(){
        Log.d(TAG, "generateAesKey");
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(KEY_ALGORITHM_AES);
            // A 256-bit key is 32 raw bytes, which Base64 turns into 44 characters plus the
            // newline that Base64.DEFAULT appends, before RSA wrapping.
            keyGen.init(256);
            byte[] keyBytes = keyGen.generateKey().getEncoded();
            Key aes = new SecretKeySpec(keyBytes, KEY_ALGORITHM_AES);
            // Fetching the entry also recreates the RSA pair if the alias is missing; only the
            // certificate's public key is needed to wrap.
            PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(false);
            String encryptedAes = encryptWithRsa(Base64.encodeToString(keyBytes, Base64.DEFAULT), privateKeyEntry.getCertificate().getPublicKey());
            // Overwrites any previously wrapped key, so values encrypted with the old AES key can
            // no longer be decrypted.
            accountManager.setUserData( account,PREF_AES_KEY, encryptedAes);
            aesKey = aes;
            Log.d(TAG, "generateAesKey done");
        } catch (NoSuchAlgorithmException e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Encrypt data with AES algorithm.
     * @param key Preferences key.
     * @param valueOrNull Value to store.
     */
    void encryptUserData(String key, String valueOrNull){
        // A null value is stored unencrypted as null, and decryptUserData later returns null for
        // it.
        String value = valueOrNull;
        if (value != null) {
            value = encryptWithAes(value);
        }
        accountManager.setUserData(account, key, value);
    }

    /**
     * Encrypt data with RSA algorithm.
     * @param data Data to encrypt.
     * @param key Public key for encryption.
     * @return Encrypted data.
     */
    private String encryptWithRsa(String data, PublicKey key){

        try {
            // Encrypt the text
            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            // The padding must match decryptWithRsa and the PKCS1 padding allowed on the keystore
            // key.
            inputCipher.init(Cipher.ENCRYPT_MODE, key);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, inputCipher);
            cipherOutputStream.write(data.getBytes("UTF-8"));
            // close() completes the cipher, so the output is whole only after it.
            cipherOutputStream.close();

            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        }
        catch (Exception e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Decrypt RSA data using private key from KeyStore.
     * @param data Data to decrypt.
     * @param key Private key.
     * @return Decrypted data.
     */
    private String decryptWithRsa(String data, PrivateKey key) {

        try {
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, key);
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(
                    Base64.decode(data, Base64.DEFAULT)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // The whole stream is read before the bytes are turned into a UTF-8 string.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            byte[] bytes = new byte[values.size()];

            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e){
            throw Exceptions.propagate(e);
        }

    }

    /**
     * Encrypt data using AES algorithm with a random IV, which is stored in front of the result.
     * @param data Data to encrypt.
     * @return Encrypted data.
     */
    private String encryptWithAes(String data){
        String encryptedBytes = null;
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Without an IV the cipher draws a random one, so equal values encrypt differently.
            // decryptWithAes reads it back from the stored value.
            aes.init(Cipher.ENCRYPT_MODE, getAesKey());
            byte[] bytes = aes.doFinal(data.getBytes("UTF-8"));
            encryptedBytes = Base64.encodeToString(aes.getIV(), Base64.NO_WRAP) + IV_SEPARATOR
                    + Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "encryptWithAes: " + e.toString());
            throw Exceptions.propagate(e);
        }
        return encryptedBytes;
    }

    /**
     * Decrypt data.
     * @param data Data to decrypt.
     * @return Decrypted data.
     */
    private String decryptWithAes(String data){
        String decryptedResult = null;
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int separator = data.indexOf(IV_SEPARATOR);
            IvParameterSpec iv = new IvParameterSpec(separator < 0 ? new byte[aes.getBlockSize()]
                    : Base64.decode(data.substring(0, separator), Base64.DEFAULT));
            aes.init(Cipher.DECRYPT_MODE, getAesKey(), iv);
            byte[] decrypted = aes.doFinal(Base64.decode(data.substring(separator + 1), Base64.DEFAULT));
            decryptedResult = new String(decrypted, 0, decrypted.length, "UTF-8");

        } catch (Exception e){
            Log.e(TAG, "decryptWithAes: " + e.toString());
        }

        return decryptedResult;
    }


    /**
     * Get Private key for an alias
     * @return Private key
     */
    private PrivateKeyEntry getPrivateKeyEntry(Boolean forceReset) {

        try {
            PrivateKeyEntry privateKeyEntry;
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore takes no input stream; load(null) just initializes it.
            keyStore.load(null);

            // Deleting first guarantees a fresh pair is generated below.
            if(forceReset){
                Log.w(TAG, "getPrivateKeyEntry: reset key from keystore");
                keyStore.deleteEntry(KEYSTORE_ALIAS);
            }
            // Create new key if needed
            if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
                Log.d(TAG, "getPrivateKeyEntry: create new private key");

                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                        "AndroidKeyStore");
                final AlgorithmParameterSpec alg;
                // Below API 23 the pair gets a self-signed certificate valid for one year from
                // now. From API 23 the key is limited to encrypt/decrypt with PKCS1 padding,
                // matching the ciphers above.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 1);
                    alg = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(KEYSTORE_ALIAS)
                            .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                } else {
                    alg = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setCertificateSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .build();
                }
                kpg.initialize(alg);
                kpg.generateKeyPair();
                Log.d(TAG, "getPrivateKeyEntry: private key was created");
            }

            // Below API 28 the entry is read directly; from API 28 it is rebuilt from the key and
            // certificate.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                privateKeyEntry = (PrivateKeyEntry) keyStore.getEntry(KEYSTORE_ALIAS, null);
            } else {
                privateKeyEntry = new PrivateKeyEntry((PrivateKey) keyStore.getKey(KEYSTORE_ALIAS,
                        null), new Certificate[]{
                        keyStore.getCertificate(KEYSTORE_ALIAS)});
            }
            return privateKeyEntry;
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Decrypt data with AES algorithm using the IV stored with it, or IV 0 for values stored
     * without one.
     * @param key Preferences Key.
     * @return Decrypted data.
     */
    protected String decryptUserData(String key) {
        String value = accountManager.getUserData(account, key);
        // Null is returned both when nothing is stored and when decryption fails, and callers
        // cannot tell the two apart.
        if (value == null){
            Log.w(TAG, "decryptUserData: user data is null for key \"" + key + "\"");
            return null;
        }
        else {
            return  decryptWithAes(value);
        }
    }
}
