/*
 * Reads fixed-length key files from an HDFS directory, using a Hadoop configuration built once
 * from the site files under /etc/hadoop/conf.
 */
package com.velbelix.crypto.key

import java.io.{File, PrintWriter}

import com.velbelix.PackageConfig
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FSDataInputStream, FileSystem, Path}

object HadoopKeyFileReader extends KeyFileReader {

  private def _dumpHadoopConfig(conf: Configuration): Unit = {
    val writer: PrintWriter = new PrintWriter(System.out, true)
    Configuration.dumpConfiguration(conf, writer)
  }

  private def _loadHadoopConfig(configFileName: String) = new File("/etc/hadoop/conf/" + configFileName).toURI.toURL

  /**
   * Built lazily on first read; the false flag skips Hadoop's default resources, so only these
   * four site files apply.
   */
  private lazy val _conf: Configuration = {
    val conf = new Configuration(false)
    conf.addResource(_loadHadoopConfig("core-site.xml"))
    conf.addResource(_loadHadoopConfig("hdfs-site.xml"))
    conf.addResource(_loadHadoopConfig("mapred-site.xml"))
    conf.addResource(_loadHadoopConfig("yarn-site.xml"))
    conf
  }
  override def readFile(fileName: String) = {
    val hdfs: FileSystem = FileSystem.get(_conf)
    // Path is the configured UDF root directory joined to the file name.
    val fileStream: FSDataInputStream = hdfs.open(new Path(PackageConfig.config.hdfs.udfRootDir + "/" + fileName))
    // the IV file holds 16 bytes, every other key file 32
    val byteSize = fileName match {
      case "aes256_iv.key" => 16
      case _ => 32
    }

    val fileBytes: Array[Byte] = Array.ofDim[Byte](byteSize)
    try {
      // Reading from offset 0 fails if the file is shorter than byteSize, and longer files are cut
      // to it.
      fileStream.readFully(0L, fileBytes)
    }
    finally {
      fileStream.close()
    }

    fileBytes
  }
}
