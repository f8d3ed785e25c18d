/*
 * Holds three string settings, aes, aes256 and aes256Iv, as one immutable value.
 */
package com.velbelix

case class KeyFilesConfig(aes: String, aes256: String, aes256Iv: String)
