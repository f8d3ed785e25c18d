/*
 * Reads the hadoopUdfs configuration section once, throwing on invalid config.
 */
package com.velbelix

import pureconfig._

case class PackageConfig(hadoopUdfs: HadoopUdfsConfig)

object PackageConfig {
  /**
   * Lazy: loading and any failure happen on first access.
   */
  lazy val config: HadoopUdfsConfig = loadConfigOrThrow[PackageConfig].hadoopUdfs
}
