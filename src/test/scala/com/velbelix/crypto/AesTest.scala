/*
 * Checks the Aes object against a reference cipher built here from the classpath key files. Each
 * method's ciphertext must match the reference and round-trip, null and empty input must pass
 * through, and input that cannot be decrypted must give null. Further tests cover the key-file
 * settings, reading a key from inside a jar through an isolated class loader, and agreement
 * between concurrent and sequential calls.
 */
package com.velbelix.crypto

import java.io.{File, FileOutputStream}
import java.net.URLClassLoader
import java.util.concurrent.{Callable, Executors}
import java.util.jar.{JarEntry, JarOutputStream}
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

import com.velbelix.PackageConfig
import com.velbelix.crypto.key.KeyFileReader
import com.velbelix.crypto.key.ClasspathKeyFileReader.{readFile => testKey}
import org.apache.commons.io.IOUtils
import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class AesTest {
  /**
   * This reference cipher is AES in CBC mode with PKCS5 padding over the platform-default bytes of
   * the text, keyed by the raw key file and Base64-encoded as Aes output is expected to be.
   */
  private def expectedCiphertext(text: String, key: String, iv: Array[Byte]) = {
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(testKey(key), "AES"), new IvParameterSpec(iv))
    Base64.encodeBase64String(cipher.doFinal(text.getBytes))
  }

  /**
   * A fixed 16-byte IV makes encrypt deterministic, so its output can be compared exactly with the
   * reference.
   */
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

  /**
   * Ciphertext made under the other key gives null, and so does a Base64 input that decrypt256
   * cannot decrypt; the last two asserts check that both directions still work after those
   * failures.
   */
  @Test def undecryptableInputGivesNullAndTheCipherIsRebuilt(): Unit = {
    assertNull(Aes.decrypt(Aes.encrypt256("some text")))
    assertNull(Aes.decrypt256("bm90IGEgY2lwaGVydGV4dA=="))
    assertEquals("after", Aes.decrypt(Aes.encrypt("after")))
    assertEquals("after", Aes.decrypt256(Aes.encrypt256("after")))
  }

  /**
   * Both encryptions are deterministic, so transcrypting must give exactly what encrypting the
   * plaintext directly under the target key gives.
   */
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

  @Test def classpathKeyFilesMayLieInAJar(): Unit = {
    val jar = File.createTempFile("keys", ".jar")
    jar.deleteOnExit()
    val out = new JarOutputStream(new FileOutputStream(jar))
    out.putNextEntry(new JarEntry("aes.key"))
    out.write(testKey("aes.key"))
    out.close()
    // a loader that sees the jar but not the test resources, as a deployed jar is seen
    def location(c: Class[_]) = c.getProtectionDomain.getCodeSource.getLocation
    val loader = new URLClassLoader(Array(location(classOf[KeyFileReader]), location(classOf[Option[_]]),
      location(classOf[IOUtils]), jar.toURI.toURL), null)
    // MODULE$ is the static field holding a Scala object's single instance; fetching it through
    // this loader makes readFile run with only the listed locations and the bootstrap classes
    // visible.
    val reader = loader.loadClass("com.velbelix.crypto.key.ClasspathKeyFileReader$").getField("MODULE$").get(null)
    assertArrayEquals(testKey("aes.key"),
      reader.getClass.getMethod("readFile", classOf[String]).invoke(reader, "aes.key").asInstanceOf[Array[Byte]])
  }

  /**
   * The expected pairs are computed one call at a time first; invokeAll returns futures in task
   * order and get rethrows any task failure, so results line up with texts by index.
   */
  @Test def concurrentCallsGiveWhatOneCallAtATimeGives(): Unit = {
    val texts = (1 to 400).map(i => s"row $i of a table")
    val expected = texts.map(text => (Aes.encrypt(text), Aes.encrypt256(text)))
    val pool = Executors.newFixedThreadPool(4)
    val results = pool.invokeAll(texts.map(text => new Callable[(String, String, String, String)] {
      def call() = (Aes.encrypt(text), Aes.encrypt256(text), Aes.decrypt(Aes.encrypt(text)), Aes.decrypt256(Aes.encrypt256(text)))
    }).asJava).asScala.map(_.get)
    pool.shutdown()
    assertEquals(expected, results.map(result => (result._1, result._2)))
    assertEquals(texts.map(text => (text, text)), results.map(result => (result._3, result._4)))
  }
}
