package com.velbelix.crypto

import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

import com.velbelix.PackageConfig
import com.velbelix.crypto.key.ClasspathKeyFileReader.{readFile => testKey}
import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.Test

class AesTest {
  private def expectedCiphertext(text: String, key: String, iv: Array[Byte]) = {
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(testKey(key), "AES"), new IvParameterSpec(iv))
    Base64.encodeBase64String(cipher.doFinal(text.getBytes))
  }

  @Test def encryptUsesTheAesKeyFileAndAZeroIv(): Unit = {
    val encrypted = Aes.encrypt("4111 1111 1111 1111")
    assertEquals(expectedCiphertext("4111 1111 1111 1111", "aes.key", new Array[Byte](16)), encrypted)
    assertEquals("4111 1111 1111 1111", Aes.decrypt(encrypted))
  }

  @Test def encrypt256UsesItsOwnKeyAndIvFiles(): Unit = {
    val encrypted = Aes.encrypt256("4111 1111 1111 1111")
    assertEquals(expectedCiphertext("4111 1111 1111 1111", "aes256.key", testKey("aes256_iv.key")), encrypted)
    assertEquals("4111 1111 1111 1111", Aes.decrypt256(encrypted))
  }

  @Test def nullAndEmptyPassThrough(): Unit = {
    assertNull(Aes.encrypt(null))
    assertNull(Aes.decrypt256(null))
    assertEquals("", Aes.encrypt256(""))
    assertEquals("", Aes.decrypt(""))
  }

  @Test def undecryptableInputGivesNullAndTheCipherIsRebuilt(): Unit = {
    assertNull(Aes.decrypt(Aes.encrypt256("some text")))
    assertNull(Aes.decrypt256("bm90IGEgY2lwaGVydGV4dA=="))
    assertEquals("after", Aes.decrypt(Aes.encrypt("after")))
    assertEquals("after", Aes.decrypt256(Aes.encrypt256("after")))
  }

  @Test def transcryptsBetweenTheTwoKeys(): Unit = {
    assertEquals(Aes.encrypt256("jane@example.com"), Aes.transcryptToAes256(Aes.encrypt("jane@example.com")))
    assertEquals(Aes.encrypt("jane@example.com"), Aes.transcryptToAes(Aes.encrypt256("jane@example.com")))
  }

  @Test def settingsNameKeyFilesThatFallBackToTheClasspath(): Unit = {
    val config = PackageConfig.config
    assertEquals("/user/hive/udfs", config.hdfs.udfRootDir)
    assertEquals(Seq("aes.key", "aes256.key", "aes256_iv.key"),
      Seq(config.keyFiles.aes, config.keyFiles.aes256, config.keyFiles.aes256Iv))
    assertArrayEquals(testKey("aes256_iv.key"), readFile(config.keyFiles.aes256Iv))
  }
}
