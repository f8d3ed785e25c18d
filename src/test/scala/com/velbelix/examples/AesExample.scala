package com.velbelix.examples

import com.velbelix.DebugLogger
import com.velbelix.crypto.Aes

/**
 * Encrypts and decrypts each text given on the command line with both keys, and transcrypts
 * between them. The keys are the test key files on the classpath.
 */
object AesExample {
  def main(args: Array[String]): Unit = {
    for (text <- args) {
      val encrypted = Aes.encrypt(text)
      val encrypted256 = Aes.encrypt256(text)
      println(s"text                  '$text'")
      println(s"encrypt               '$encrypted' -> decrypt '${Aes.decrypt(encrypted)}'")
      println(s"encrypt256            '$encrypted256' -> decrypt256 '${Aes.decrypt256(encrypted256)}'")
      println(s"transcryptToAes256    '${Aes.transcryptToAes256(encrypted)}'")
      println(s"transcryptToAes       '${Aes.transcryptToAes(encrypted256)}'")
    }
    DebugLogger.logExpression("info", "texts encrypted")(args.length)
  }
}
