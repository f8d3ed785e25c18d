/*
 * Holds one string setting, udfRootDir, as an immutable case class value.
 */
package com.velbelix

case class HdfsConfig(udfRootDir: String)
