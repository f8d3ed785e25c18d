/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, under two keys read from
 * configured key files. encrypt/decrypt use one key and a fixed in-memory IV, while
 * encrypt256/decrypt256 use the other key and an IV read from a file. Each public call gets a
 * cached Cipher for its mode and key and runs it under this object's lock. Ciphertext is
 * Base64-encoded on the way out and decoded on the way in. A failure is logged, drops the cached
 * cipher and yields null. The transcrypt methods feed one pair's decryption into the other pair's
 * encryption.
 */
package com.velbelix.crypto

import com.velbelix.PackageConfig
import com.velbelix.DebugLogger
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}
import org.apache.commons.codec.binary.Base64

object Aes {
  val AlgorithmName = "AES"
  /**
   * Used as a byte count: copyOf sizes key material to 32 bytes, which is 256 bits, the length
   * KeySize is checked against in bits.
   */
  val BitSize = 32
  val KeySize = 256
  val TransformationName = "AES/CBC/PKCS5PADDING"

  /**
   * replaceAll collapses the literal's newlines and indentation into single spaces, so the message
   * logs and throws as one line.
   */
  private[crypto] val _unlimitedSecurityPolicyErrorMessage: String =
    """
    This version of Java is not configured with a robust-enough security policy to handle AES
    encryption/decryption. (see: https://bit.ly/1Xtlty7) To find the location of your local Java installation
    on a Mac, try running `/usr/libexec/java_home -v 1.8` (assuming you've installed the 1.8 JDK)
  """.trim().replaceAll("\\s+", " ")

  private[crypto] def _generateKeySpec(keyBytes: Array[Byte]): SecretKeySpec = {
    // getMaxAllowedKeyLength reports bits, so a policy capped below 256 fails here. The failure
    // surfaces on first use of a key spec, and since the lazy val is left uninitialised, it is
    // retried on the next access.
    if (Cipher.getMaxAllowedKeyLength(AlgorithmName) < KeySize) {
      DebugLogger.fatal(_unlimitedSecurityPolicyErrorMessage)
      throw new Exception(_unlimitedSecurityPolicyErrorMessage)
    }

    new SecretKeySpec(keyBytes, AlgorithmName)
  }

  /**
   * The cipher keeps this mode, key and IV for its lifetime, and doFinal returns it to that
   * initialised state, which is what lets one instance be reused across calls.
   */
  private[crypto] def _generateCipher(mode: Int, keySpec: SecretKeySpec, iv: IvParameterSpec): Cipher = {
    DebugLogger.log(s"AES: generating cipher -- mode = ${mode}")

    val cipher = Cipher.getInstance(TransformationName)
    cipher.init(mode, keySpec, iv)
    cipher
  }

  // Ciphers are built lazily and dropped again after a failure, so the next call rebuilds them
  // A Cipher serves one call at a time, so each is built and used while holding this object's lock
  private[crypto] var _baseDecryptCipher: Option[Cipher] = None
  private[crypto] var _baseDecrypt256Cipher: Option[Cipher] = None
  private[crypto] var _baseEncryptCipher: Option[Cipher] = None
  private[crypto] var _baseEncrypt256Cipher: Option[Cipher] = None

  // Key file contents are padded or truncated to BitSize bytes
  private[crypto] lazy val _aesKeySpec: SecretKeySpec = _generateKeySpec(Arrays.copyOf(readFile(PackageConfig.config.keyFiles.aes), BitSize))
  private[crypto] lazy val _aes256KeySpec: SecretKeySpec = _generateKeySpec(Arrays.copyOf(readFile(PackageConfig.config.keyFiles.aes256), BitSize))

  /**
   * Every call through the first key pair shares this one IV.
   */
  private[crypto] lazy val _iv: IvParameterSpec = new IvParameterSpec(new Array[Byte](16))
  private[crypto] lazy val _iv256: IvParameterSpec = new IvParameterSpec(readFile(PackageConfig.config.keyFiles.aes256Iv))


  private[crypto] def _decryptCipher: Cipher =
    _baseDecryptCipher match {
      case Some(decryptCipher) ⇒ decryptCipher
      case _ ⇒
        _baseDecryptCipher = Some(_generateCipher(Cipher.DECRYPT_MODE, _aesKeySpec, _iv))
        _baseDecryptCipher.get
    }

  def decrypt(encrypted: String): String =
    Option(encrypted) match {
      case Some(toDecrypt) if toDecrypt.nonEmpty ⇒
        var decrypted: String = null
        try {
          // The lock covers both lazily building the cipher and doFinal, so two threads never
          // build or run the same instance at once. Bytes are decoded with the platform default
          // charset.
          decrypted = new String(synchronized(_decryptCipher.doFinal(Base64.decodeBase64(toDecrypt.getBytes))))
        } catch {
          case ex: Throwable ⇒
            DebugLogger.fatal(s"ERROR: Aes.decrypt failed with input '${toDecrypt}'")
            DebugLogger.fatal(ex)
            // Dropping the cipher makes the next call rebuild it from the cached key spec and IV.
            // This call still returns null.
            _baseDecryptCipher = None
        }
        decrypted

      // Null and empty input pass through unchanged, so decrypt("") returns "" and decrypt(null)
      // returns null.
      case _ ⇒ encrypted
    }


  private[crypto] def _decrypt256Cipher: Cipher =
    _baseDecrypt256Cipher match {
      case Some(decrypt256Cipher) ⇒ decrypt256Cipher
      case _ ⇒
        _baseDecrypt256Cipher = Some(_generateCipher(Cipher.DECRYPT_MODE, _aes256KeySpec, _iv256))
        _baseDecrypt256Cipher.get
    }

  def decrypt256(encrypted: String): String =
    Option(encrypted) match {
      case Some(toDecrypt) if toDecrypt.nonEmpty ⇒
        var decrypted: String = null
        try {
          decrypted = new String(synchronized(_decrypt256Cipher.doFinal(Base64.decodeBase64(toDecrypt.getBytes))))
        } catch {
          case ex: Throwable ⇒
            DebugLogger.fatal(s"ERROR: Aes.decrypt256 failed with input '${toDecrypt}'")
            DebugLogger.fatal(ex)
            _baseDecrypt256Cipher = None
        }
        decrypted

      case _ ⇒ encrypted
    }


  private[crypto] def _encryptCipher: Cipher =
    _baseEncryptCipher match {
      case Some(encryptCipher) ⇒ encryptCipher
      case _ ⇒
        _baseEncryptCipher = Some(_generateCipher(Cipher.ENCRYPT_MODE, _aesKeySpec, _iv))
        _baseEncryptCipher.get
    }

  def encrypt(plainText: String): String =
    Option(plainText) match {
      case Some(toEncrypt) if toEncrypt.nonEmpty ⇒
        var encrypted: String = null
        try {
          // trim strips any whitespace around the encoder's output, so the result is bare Base64.
          encrypted = Base64.encodeBase64String(synchronized(_encryptCipher.doFinal(toEncrypt.getBytes))).trim()
        } catch {
          case ex: Throwable ⇒
            DebugLogger.fatal("ERROR: Aes.encrypt failed")
            DebugLogger.fatal(ex)
            _baseEncryptCipher = None
        }
        encrypted
      case _ ⇒ plainText
    }


  private[crypto] def _encrypt256Cipher: Cipher =
    _baseEncrypt256Cipher match {
      case Some(encrypt256Cipher) ⇒ encrypt256Cipher
      case _ ⇒
        _baseEncrypt256Cipher = Some(_generateCipher(Cipher.ENCRYPT_MODE, _aes256KeySpec, _iv256))
        _baseEncrypt256Cipher.get
    }

  def encrypt256(plainText: String): String =
    Option(plainText) match {
      case Some(toEncrypt) if toEncrypt.nonEmpty ⇒
        var encrypted: String = null
        try {
          encrypted = Base64.encodeBase64String(synchronized(_encrypt256Cipher.doFinal(toEncrypt.getBytes))).trim()
        } catch {
          case ex: Throwable ⇒
            DebugLogger.fatal("ERROR: Aes.encrypt256 failed")
            DebugLogger.fatal(ex)
            _baseEncrypt256Cipher = None
        }
        encrypted
      case _ ⇒ plainText
    }

  /**
   * A failed decrypt256 yields null, and encrypt passes null straight through, so a bad input
   * comes out as null rather than throwing.
   */
  def transcryptToAes(aes256Encrypted: String): String =
    encrypt(decrypt256(aes256Encrypted))

  def transcryptToAes256(aesEncrypted: String): String =
    encrypt256(decrypt(aesEncrypted))
}
