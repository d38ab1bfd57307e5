/*
 * Encrypts and decrypts database strings with AES-GCM, choosing at construction between a key kept
 * inside the Android keystore and a legacy AES key kept in shared preferences. In legacy mode the
 * AES key is stored RSA-wrapped by a keystore key pair, unwrapped once by initialize and cached
 * together with any stored legacy IV. encrypt produces base64 IV, the separator, then base64
 * ciphertext, and decrypt splits that string back apart to rebuild the GCM spec. The mode, cached
 * key and IV are shared state guarded by the instance lock: resetDBEncryptionService rewrites
 * them, and the cipher getters read them through one snapshot so a cipher never mixes old and new
 * values.
 */
package com.evdedex.infra.controller

import android.content.res.Resources
import android.os.Build
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.text.TextUtils
import android.util.Base64
import com.evdedex.infra.Clearable
import com.evdedex.infra.R
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.FlowTags
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.utils.AndroidFrameworkUtils
import com.evdedex.infra.utils.EncryptionVersion
import com.evdedex.infra.utils.Utils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.Key
import java.security.KeyStore
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.util.Calendar
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException

/**
 * Controller object that manages the encryption and decryption calls for the DB
 */
class DBEncryptionService @JvmOverloads constructor(
    private val cipherWrapperFactory: CipherWrapperFactory = CipherWrapperFactory(),
    private val encryptionDelegate: EncryptionDelegate = createEncryptionDelegate()
) : Clearable {

    companion object {
        private const val TAG = "DBEncryptionService"

        /**
         * Provider name passed to KeyStore.getInstance; createEncryptionDelegate loads it with
         * null parameters, which opens the app keystore without a password.
         */
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"

        /**
         * Preference key for the stored AES key string; while it exists at startup the service
         * stays in legacy mode, and once DB_ENCRYPTION_USES_KEYSTORE is true its value is
         * RSA-wrapped and base64-encoded.
         */
        private const val DB_ENCRYPTION_KEY = "dbEncryptionKey"
        private const val DB_ENCRYPTION_USES_KEYSTORE = "dbEncryptionUsesKeyStore"

        /**
         * Alias of the delegate's keystore entry; encryptInternal deletes this entry when a key is
         * permanently invalidated.
         */
        private const val ANDROID_INFRA_DB_ENC_KEY_ALIAS = "androidInfraDbEncKey"

        /**
         * OAEP parameters for API 23 and above use a SHA-256 digest with MGF1 over SHA-1, and
         * wrapping and unwrapping must use the same values or the stored key cannot be unwrapped.
         */
        private const val MDNAME = "SHA-256"
        private const val MGFNAME = "MGF1"
        private const val MGFSPEC_MDNAME = "SHA-1"
        /**
         * PKCS#1 v1.5 padding is used below API 23, and also as the unwrap fallback when OAEP
         * decryption throws an IOException.
         */
        private const val TRANSFORMATION_RSA_18_PLUS = "RSA/ECB/PKCS1Padding"
        private const val TRANSFORMATION_RSA_23_PLUS = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"

        private const val TRANSFORMATION_AES_GCM_NoPadding = "AES/GCM/NoPadding"

        /**
         * Preference key of a base64 legacy IV; it is loaded but never used to encrypt, since
         * every value gets a fresh IV that travels with its ciphertext.
         */
        private const val INITIALIZATION_VECTOR = "initializationVector"
        /**
         * Joins the base64 IV and the base64 ciphertext; base64 output never contains a colon, so
         * splitting on this separator cannot cut inside either part.
         */
        private const val IV_SEPARATOR = "::"

        //Reads the encryption version configured for the app
        @JvmStatic
        fun getAppEncryptionVersion(): EncryptionVersion {
            // A missing resource is logged and mapped to VERSION_1 instead of being thrown, so
            // callers always get a version.
            return try {
                EncryptionVersion.fromInt(Configuration.getInteger(R.integer.encryptionVersion))
            } catch (e: Resources.NotFoundException) {
                LPLog.e(TAG, ErrorCode.ERR_0000003C,"Exception while getting app encryption version.", e)
                EncryptionVersion.VERSION_1
            }
        }

        /**
         * Builds the default delegate for the constructor; keystore loading happens here, so a
         * keystore that cannot be loaded makes construction itself throw.
         */
        private fun createEncryptionDelegate(): EncryptionDelegate {
            val keystore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keystore.load(null, null)
            return AndroidEncryptionDelegate(keystore, ANDROID_INFRA_DB_ENC_KEY_ALIAS)
        }
    }

    //Indicates if we only have a keystore stored and we don't have a legacy encryption system in place
    private var onlyKeystore = false

    //The cached encryption key
    private var dbEncryptionKey: SecretKey? = null

    //The cached initialization vector
    private var legacyIvSpec: IvParameterSpec? = null

    /**
     * Runs during construction, so building an instance reads preferences and may create a key
     * pair, generate an AES key and write it to preferences before any encrypt call.
     */
    init {
        initialize()
    }

    //Represents a read only snapshot of the encryption state of the system
    private data class EncryptionState(
            val onlyKeystore: Boolean,
            val dbEncryptionKey: SecretKey?,
            val legacyIvSpec: IvParameterSpec?
    )

    /**
     * Shares the instance lock with resetDBEncryptionService, so a snapshot holds either all old
     * or all new field values, never a mix.
     */
    @Synchronized
    private fun snapshotState(): EncryptionState {
        return EncryptionState(onlyKeystore, dbEncryptionKey, legacyIvSpec)
    }

    private fun initialize() {
        //Initialize the encryption
        val noLegacyKeyStored = !PreferenceManager.getInstance().contains(DB_ENCRYPTION_KEY, "appLevelPreferences")
        //Keystore only on M and above when no legacy key is stored
        onlyKeystore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && noLegacyKeyStored

        // onlyKeystore is true only on API 23+ when nothing is stored under DB_ENCRYPTION_KEY; for
        // example, an API 26 device that has a stored key stays on the legacy path until a reset.
        LPLog.i(TAG, "Using ${if (onlyKeystore) "Keystore" else "Legacy"} encryption system.")
        //Reads the legacy iv spec
        legacyIvSpec = loadLegacyIvSpec()

        //If we're only on keystore the AES key lives in the keystore, so no key is cached.
        //If we're not only on keystore then load the legacy aes key into memory
        if (onlyKeystore) {
            dbEncryptionKey = null
        } else {
            // The unwrapped key string may be null when unwrapping fails, and setDbEncryptionKey
            // then leaves dbEncryptionKey unset.
            setDbEncryptionKey(loadInternalLegacyAESKey())
        }

    }

    //Loads the legacy initialization vector if one is stored
    private fun loadLegacyIvSpec(): IvParameterSpec? {
        //Read the legacy aes spec if there is one
        return PreferenceManager.getInstance().getStringValue(INITIALIZATION_VECTOR, "appLevelPreferences",
                null)?.let {
            LPLog.w(TAG, "Found a legacy Initialization Vector; loading it. Please log out and back in to clear old data.")
            val initializationVectorBytes = Base64.decode(it, Base64.DEFAULT)
            // This return inside let exits the whole function with the spec; a missing preference
            // skips the let, and the function returns null.
            return IvParameterSpec(initializationVectorBytes)
        }
    }

    private fun unpackGCMSpecBytes(base64ivSpec: String): GCMParameterSpec {
        // The tag length is fixed at 128 bits; only the IV bytes travel inside the stored
        // ciphertext string.
        return GCMParameterSpec(128, Base64.decode(base64ivSpec, Base64.DEFAULT))
    }

    /**
     * Loads the legacy AES key from shared prefs, decrypting it or wrapping it with the key store as needed,
     * or creates and saves a new one.
     */
    private fun loadInternalLegacyAESKey(): String? {
        // check if decProfileString was saved in SharedPref,
        // it will be before RSA implementation, to be backward compatible
        var encDecKey: String? = null
        // Null when no key was ever saved, which sends control to generating a fresh key.
        val encProfileString = PreferenceManager.getInstance().getStringValue(DB_ENCRYPTION_KEY, "appLevelPreferences",
                null)

        // Any failure reading the keystore entry is treated the same as having no entry.
        val privateKeyEntryForValidation = try {
            encryptionDelegate.getKeystoreEntry()
        } catch (e: Exception) {
            null
        }

       // Both a stored key and a keystore entry are needed; if either is missing, a new AES key is
       // generated and saved over the stored value, so data encrypted with the previous key can no
       // longer be read through this service.
       if (encProfileString != null && privateKeyEntryForValidation != null) {
            val decProfileBoolean = PreferenceManager.getInstance().getBooleanValue(DB_ENCRYPTION_USES_KEYSTORE,
                    "appLevelPreferences", false)
            // The flag tells whether the stored value is RSA-wrapped; when it is false the stored
            // value is itself the key string, which is returned unchanged and wrapped in place for
            // later starts.
            encDecKey = if (decProfileBoolean) {
                decryptKey(encProfileString)
            } else {
                // keep the old profile and encrypt it now
                encProfileString.also(this::encryptAndSaveKey)
            }
        } else {
            encDecKey = generateAesEncryptionKeyAndSave()
        }

        return encDecKey
    }

    /**
     * Creates an AES key for legacy encryption
     */
    private fun generateAesEncryptionKeyAndSave(): String {
        // The key string is wrapped and saved before it is returned; if wrapping fails it is still
        // returned and used for this session, but it is not persisted.
        return encryptionDelegate.generateLegacyAesEncryptionKey().also {
            // save newly generated decProfileString
            encryptAndSaveKey(it)
        }
    }

    /**
     * Returns cipher of Encrypt or Decrypt mode
     * @param opMode encrypt(1) or decrypt(2)
     */
    private fun getCipherForKey(opMode: Int): CipherWrapper {

        // An opMode other than encrypt or decrypt leaves key null, and requireNotNull then throws
        // IllegalArgumentException.
        var key: Key? = null
        if (opMode == Cipher.ENCRYPT_MODE) {
            key = encryptionDelegate.getPublicKey()
        }
        if (opMode == Cipher.DECRYPT_MODE) {
            key = encryptionDelegate.getKeystoreEntry().privateKey
        }

        // The public key encrypts and the keystore private key decrypts; on API 23+ OAEP is used
        // with explicit parameters, and below it PKCS#1 padding.
        return if (AndroidFrameworkUtils.getSdkVersion() >= Build.VERSION_CODES.M) {
            val spec = OAEPParameterSpec(MDNAME, MGFNAME, MGF1ParameterSpec(MGFSPEC_MDNAME), PSource.PSpecified.DEFAULT)
            cipherWrapperFactory.createCipherWrapper(TRANSFORMATION_RSA_23_PLUS, opMode, requireNotNull(key), spec)
        } else {
            //Fallback old algorithm
            cipherWrapperFactory.createCipherWrapper(TRANSFORMATION_RSA_18_PLUS, opMode, requireNotNull(key))
        }


    }


    /**
     * Returns null on any failure, which leaves dbEncryptionKey unset.
     */
    private fun decryptKey(encryptedKey: String): String? {
        var decKeyString: String? = null
        try {
            val cipherWrapper = getCipherForKey(Cipher.DECRYPT_MODE)
            decKeyString = decryptKeyWithCipher(encryptedKey, cipherWrapper)
        } catch (ioException: IOException) {
            LPLog.e(TAG, ErrorCode.ERR_00000035, "IOException while decrypting key. Android SDK Version: ${Build.VERSION.SDK_INT}", ioException)
            // fallback: use old RSA algorithm
            try {
                // An IOException from the OAEP attempt is retried with PKCS#1 padding, which
                // covers a key that was wrapped with the older transformation.
                LPLog.w(TAG, "fallback: use old RSA algorithm - $TRANSFORMATION_RSA_18_PLUS, to decrypt key in sharedPref")
                val pkEntry = encryptionDelegate.getKeystoreEntry()
                val cipherWrapper =  cipherWrapperFactory.createCipherWrapper(TRANSFORMATION_RSA_18_PLUS, Cipher.DECRYPT_MODE, pkEntry.privateKey)
                decKeyString = decryptKeyWithCipher(encryptedKey, cipherWrapper)

                //if device is M and above, set a flag that will later reset the Encryption Service
                if (AndroidFrameworkUtils.getSdkVersion() >= Build.VERSION_CODES.M) {
                    val infraSharedPref = PreferenceManager.getInstance()
                    if (infraSharedPref.contains(DB_ENCRYPTION_KEY, "appLevelPreferences")) {
                        LPLog.d(TAG, "set flag to reset DBEncryptionService")
                        infraSharedPref.setBooleanValue("RESET_DB_ENCRYPTION_SERVICE_KEY", "appLevelPreferences", true)
                    }
                }
                LPLog.d(TAG, "Got decrypted key by using old RSA algorithm")
            } catch (e: Exception) {
                LPLog.e(TAG, ErrorCode.ERR_00000035, "Exception while decrypting key - fallback", e)
            }
        } catch (e: Exception) {
            // Any other exception skips the fallback and yields null.
            LPLog.e(TAG, ErrorCode.ERR_00000035, "Exception while decrypting key.", e)
        }
        return decKeyString
    }

    /**
     * Reads the decrypted stream one byte at a time until it returns -1, copies the bytes into an
     * array and decodes them as UTF-8; for example, a wrapped 24-character key string comes back
     * as 24 bytes and then as the same 24 characters.
     */
    private fun decryptKeyWithCipher(encryptedKey: String, cipherWrapper: CipherWrapper): String {
        val cis = cipherWrapper.createCipherInputStream(encryptedKey)
        var nextByte: Int
        val values = ArrayList<Byte>()
        while (cis.read().also { nextByte = it } != -1) {
            values.add(nextByte.toByte())
        }
        val decrypted = ByteArray(values.size)

        var i = 0
        for (b in values) {
            decrypted[i++] = b
        }

        return String(decrypted, 0, decrypted.size, StandardCharsets.UTF_8)
    }

    /**
     * Switches to keystore-only mode and drops the legacy key, the IV and their preferences;
     * afterwards both encrypt and decrypt use the delegate's key, so values written with the
     * legacy key no longer decrypt in this instance.
     */
    @Synchronized
    fun resetDBEncryptionService() {
        LPLog.d(TAG, "resetDBEncryptionService")
        onlyKeystore = true
        dbEncryptionKey = null
        legacyIvSpec = null
        encryptionDelegate.clear()
        PreferenceManager.getInstance().remove(DB_ENCRYPTION_KEY, "appLevelPreferences")
        PreferenceManager.getInstance().remove(INITIALIZATION_VECTOR, "appLevelPreferences")
    }

    /**
     * Encrypts a key and persists it
     *
     * @param decryptedKey The decrypted AES key
     */
    private fun encryptAndSaveKey(decryptedKey: String) {
        // Makes sure the RSA key pair exists before wrapping; generation failures are only logged,
        // so getCipherForKey may then fail and the method returns without saving.
        generateKeyPairInStoreIfNotExists()
        var encDec: String? = null

        try {
            val cipherWrapper = getCipherForKey(Cipher.ENCRYPT_MODE)
            val outStream = ByteArrayOutputStream()
            val cipherOutputStream = cipherWrapper.createCipherOutputStream(outStream)
            cipherOutputStream.write(decryptedKey.toByteArray(charset = StandardCharsets.UTF_8))
            // Closing runs the final cipher step that emits the wrapped bytes, so the stream must
            // be closed before outStream is read.
            cipherOutputStream.close()
            val vals = outStream.toByteArray()
            encDec = Base64.encodeToString(vals, Base64.DEFAULT)
        } catch (e: Exception) {
            LPLog.e(TAG, ErrorCode.ERR_00000036, "Fatal: Failed to RSA-wrap AES key. Key will not be persisted.", e)
            return
        }

        val prefs = PreferenceManager.getInstance()
        // The wrapped key and its keystore flag are written only after wrapping succeeded, so the
        // flag is set alongside a wrapped value.
        prefs.setStringValue(DB_ENCRYPTION_KEY, "appLevelPreferences", encDec)
        prefs.setBooleanValue(DB_ENCRYPTION_USES_KEYSTORE, "appLevelPreferences", true)
    }

    private fun generateKeyPairInStoreIfNotExists() {
        // Creating a KeyPair in store: ANDROID_KEYSTORE for RSA algorithm
        try {
            // Check if a key with the given alias already exists
            if (!encryptionDelegate.keystoreContainsAlias(ANDROID_INFRA_DB_ENC_KEY_ALIAS)) {
                val notBefore = Calendar.getInstance()
                // The key pair's validity window runs from now to 120 years ahead.
                val notAfter = Calendar.getInstance().apply { add(Calendar.YEAR, 120) }

                val keyPairGenerator = encryptionDelegate.initKeyPairGenerator(notBefore, notAfter)
                keyPairGenerator.generateKeyPair()

            }
        } catch (e: Exception) {
            LPLog.e(TAG, ErrorCode.ERR_00000038, "Exception while generating KeyPair.", e)
        }

    }

    /**
     * Sets the encryption key based on a base64 encoded string
     */
    private fun setDbEncryptionKey(base64EncodedKey: String?) {
        // Null or empty input leaves any previously cached key in place.
        if (base64EncodedKey.isNullOrEmpty()) {
            LPLog.d(TAG, "setDbEncryptionKey - key is NullOrEmpty")
            return
        }

        val contentKey = Base64.decode(base64EncodedKey, Base64.DEFAULT).also {
            // The first decoded byte is incremented by one before the key is built, wrapping on
            // overflow (127 becomes -128), so the key in memory differs from the stored bytes;
            // changing this step would make existing ciphertext undecryptable.
            it[0]++
        }

        dbEncryptionKey = SecretKeySpec(contentKey, "AES")
    }

    /**
     * Encrypts a plainText with a new GCM spec
     * @param plainText The text to encrypt
     * @return The cipher text of the plain text or null if something went wrong encrypting the text
     */
    fun encrypt(plainText: String?): String? {
        LPLog.d(TAG, "encrypt()")
        // Passes isRetry as false, which allows one retry after a permanently invalidated keystore
        // key.
        return encryptInternal(plainText, false)
    }

    /**
     * Encrypts a plain text with the AES key. If @param isRetry is false and an InvalidKeyException occurs then the original keystore entry will be deleted
     * and the encryption will be redone
     */
    private fun encryptInternal(plainText: String?, isRetry: Boolean): String? {
        // Null and empty strings are returned unchanged instead of being encrypted, and decrypt
        // also returns them unchanged, so they round-trip.
        if (TextUtils.isEmpty(plainText))
            return plainText

        try {
            val cipherWrapper = getAESEncryptCipher()

            //Converts the plaintext string to a bytearray using UTF-8
            val plaintext = plainText!!.toByteArray(StandardCharsets.UTF_8)

            //Encrypts the plaintext byte array finally
            val encryptedBytes = cipherWrapper.doFinal(plaintext)

            //The spec or iv used in the encryption process
            val iv = cipherWrapper.iv()

            //The base64 string encoded ciphertext
            val base64Bytes = Base64.encodeToString(encryptedBytes, Base64.DEFAULT)

            //The iv spec or byte array encoded in base64
            val base64iv = Base64.encodeToString(iv, Base64.DEFAULT)

            LPLog.v(TAG, "Successfully Encrypted block ${LPLog.mask(base64iv)}")
            // The IV is read back from the initialized cipher, so the IV the cipher actually used
            // is the one stored; for example, a 12-byte IV becomes 16 base64 characters plus the
            // newline that Base64.DEFAULT appends, which decoding ignores.
            return base64iv + IV_SEPARATOR + base64Bytes
        } catch (invalidKeyException: InvalidKeyException) {
            //Handles a keystore key that can no longer be used
            LPLog.w(TAG, "InvalidKeyException $invalidKeyException")
            // Only a KeyPermanentlyInvalidatedException cause on API 23+ deletes the alias entry;
            // other invalid-key failures fall through to return null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && invalidKeyException.cause is KeyPermanentlyInvalidatedException) {
                LPLog.e(TAG, ErrorCode.ERR_00000039, "KeyPermanentlyInvalidatedException while Encrypting text.", invalidKeyException)

                //Deletes the existing aes key entry and then re-encrypts the text if this is the first instance of the exception
                encryptionDelegate.deleteEntry(ANDROID_INFRA_DB_ENC_KEY_ALIAS)
                if (!isRetry) {
                    // The second attempt runs with isRetry true, so recursion stops after one
                    // retry, and a second failure returns null.
                    return encryptInternal(plainText, true)
                }
            }

        } catch (e: Exception) {
            LPLog.e(TAG, ErrorCode.ERR_00000039, "Exception while Encrypting text.", e)
        }

        return null
    }

    /**
     * Decrypt cipherText with the DB encryption key using the gcmParameterSpec stored with it
     * @param cipherText encrypted text
     * @return The decrypted text
     */
    fun decrypt(cipherText: String?): String? {
        LPLog.d(TAG, "decrypt() $cipherText")

        if (TextUtils.isEmpty(cipherText))
            return cipherText

        //Splits the cipher text on the iv separator
        val blockParts = cipherText!!.split(IV_SEPARATOR.toRegex())

        //Null results for default e.g. not supplied
        var gcmParameterSpec: GCMParameterSpec? = null
        var messageText: String? = null

        //If there are more than one part then it is block encrypted
        if (blockParts.size > 1) {
            //Deserialize the gcmParameterSpec
            gcmParameterSpec = unpackGCMSpecBytes(blockParts[0])
            // Only the first two parts are used; any text after a second separator is ignored.
            messageText = blockParts[1]
        } else {
            // A value without the separator is rejected with null instead of being decrypted.
            LPLog.w(TAG, "decrypt failure. No gcmParameterSpec.")
            return null
        }

        try {
            //Gets a cipher initialized with the iv and decrypts using normal fallback encryption
            val cipherWrapper = getAESDecryptCipher(gcmParameterSpec)

            val decodedData = Base64.decode(messageText, Base64.DEFAULT)
            // GCM checks the authentication tag in doFinal, so input that was changed or encrypted
            // under another key throws instead of returning wrong text.
            val result = cipherWrapper.doFinal(decodedData)

            return String(result, StandardCharsets.UTF_8).also { res ->
                LPLog.v(TAG, "Successfully Decrypted ${if (blockParts.size > 1) LPLog.mask("block ${blockParts[0]}\nres = $res") else "Legacy block"}")
            }
        } catch (invalidAlgoParamException: InvalidAlgorithmParameterException) {
            //Inconsistent encryption error
            LPLog.w(TAG, FlowTags.DECRYPTION, "InvalidAlgorithmParameterException $cipherText")
        } catch (badPaddingException: BadPaddingException) {
            //Normal padding error occurred because the encryption type was unexpected
            LPLog.w(TAG, FlowTags.DECRYPTION, "Caught a bad padding exception!", badPaddingException)

            //Attempts to fallback on previous mechanism to decode
            try {
                // AEADBadTagException, which GCM throws on a tag mismatch, is a
                // BadPaddingException, so wrong-key or corrupted values also land here; the retry
                // reads the message as hex instead of base64, with the same key and IV.
                LPLog.d(TAG, FlowTags.DECRYPTION, "Using fallback after BadPaddingException")
                val cipher = getAESDecryptCipher(gcmParameterSpec)
                val bytes = Utils.hexStringToByteArray(messageText)
                val ret = cipher.doFinal(bytes)

                LPLog.d(TAG, FlowTags.DECRYPTION, "BadPaddingException fallback worked!")

                return String(ret, StandardCharsets.UTF_8)

            } catch (e2: Exception) {
                LPLog.e(TAG, FlowTags.DECRYPTION, ErrorCode.ERR_0000003A, "BadPaddingException fallback failed.", e2)
            }
        } catch (e: Exception) {
            //Generic exceptions that occur during the decryption
            LPLog.e(TAG, FlowTags.DECRYPTION, ErrorCode.ERR_0000003B, "Caught an unexpected exception.", e)
        }

        // Every failure path ends here with null, the same result as a null input.
        return null
    }

    /**
     * Clears the DB Encryption Manager
     */
    override fun clear() {
        LPLog.d(TAG, "clear()")
        // Only clears the delegate; unlike resetDBEncryptionService it keeps the cached mode, key,
        // IV and the stored preferences.
        encryptionDelegate.clear()
    }

    private fun getAESEncryptCipher(): CipherWrapper {
        // One snapshot is read, so the mode check and the legacy key come from the same
        // state even if a reset runs at the same time.
        val state = snapshotState()
        return requireNotNull(if (state.onlyKeystore) {
            encryptionDelegate.createKeystoreAESKeyIfNecessary()
            cipherWrapperFactory.createCipherWrapper(TRANSFORMATION_AES_GCM_NoPadding, Cipher.ENCRYPT_MODE, encryptionDelegate.secretKey())
        } else {
            // Legacy mode passes the cached key; like keystore mode it passes no IV, so the cipher
            // picks a fresh one for every value (a GCM IV must never repeat under one key).
            cipherWrapperFactory.createCipherWrapper(TRANSFORMATION_AES_GCM_NoPadding, Cipher.ENCRYPT_MODE, state.dbEncryptionKey)
        })
    }

    /**
     * Unlike encryption, both modes need the GCM spec taken from the ciphertext; a null spec makes
     * requireNotNull throw IllegalArgumentException.
     */
    private fun getAESDecryptCipher(apSpec: AlgorithmParameterSpec?): CipherWrapper {
        val state = snapshotState()
        return if (state.onlyKeystore) {
            encryptionDelegate.createKeystoreAESKeyIfNecessary()
            cipherWrapperFactory.createCipherWrapper(TRANSFORMATION_AES_GCM_NoPadding, Cipher.DECRYPT_MODE,
                    encryptionDelegate.secretKey(), requireNotNull(apSpec))
        } else {
            cipherWrapperFactory.createCipherWrapper(TRANSFORMATION_AES_GCM_NoPadding, Cipher.DECRYPT_MODE, state.dbEncryptionKey, requireNotNull(apSpec))
        }
    }
}
