/*
 * Bundles an HdfsConfig and a KeyFilesConfig into one immutable configuration value.
 */
package com.velbelix

case class HadoopUdfsConfig(hdfs: HdfsConfig, keyFiles: KeyFilesConfig)
