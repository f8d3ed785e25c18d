/*
 * Loads a key file's bytes from the classpath root, prepending a slash to the name.
 */
package com.velbelix.crypto.key

import org.apache.commons.io.IOUtils

object ClasspathKeyFileReader extends KeyFileReader {

  def readFile(fileName: String): Array[Byte] = IOUtils.toByteArray(getClass.getResource("/" + fileName))
}
