package com.velbelix

import com.velbelix.crypto.key.{ClasspathKeyFileReader, HadoopKeyFileReader, KeyFileReader}

package object crypto extends KeyFileReader {
  // Falls back to the classpath when the key file can't be read from Hadoop
  override def readFile(fileName: String): Array[Byte] =
    try {
      DebugLogger.log(s"KeyFileReader: reading in ${fileName}")
      HadoopKeyFileReader.readFile(fileName)
    } catch {
      case ex: Throwable ⇒ {
        DebugLogger.report(ex)
        ClasspathKeyFileReader.readFile(fileName)
      }
    }
}
