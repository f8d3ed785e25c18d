package com.velbelix.crypto.key

import java.nio.file.{Files, Paths}

object ClasspathKeyFileReader extends KeyFileReader {

  /**
   * Leading slash resolves fileName from the classpath root rather than this package.
   */
  def readFile(fileName: String): Array[Byte] = Files.readAllBytes(Paths.get(getClass.getResource("/" + fileName).toURI))
}
