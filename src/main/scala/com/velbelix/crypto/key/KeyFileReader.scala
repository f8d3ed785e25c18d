/*
 * Shared contract: map a key file name to its raw bytes.
 */
package com.velbelix.crypto.key

abstract class KeyFileReader {
  def readFile(fileName: String): Array[Byte]
}
