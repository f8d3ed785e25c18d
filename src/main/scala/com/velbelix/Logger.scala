/*
 * Offers a logging mixin: the plain text methods print straight to standard error, while
 * logAtLevel and logExpression go through a log4j Logger named by the implementer. String levels
 * are mapped to log4j levels before logging, and DebugLogger is a ready instance named "debug".
 */
package com.velbelix

import org.apache.log4j.{Level, Logger, Priority}

trait LocalLogger {
  def name: String

  /**
   * Created when the trait body runs, so name must not depend on fields the implementer sets
   * later.
   */
  private val logger = Logger.getLogger(name)

  /**
   * These methods skip the log4j logger and its level, printing every line.
   */
  def trace(line:String) = System.err.println(line)

  def log(line:String) = System.err.println(line)

  def debug(line:String) = System.err.println(line)

  def warn(line:String) = System.err.println(line)

  def report(line:String) = System.err.println(line)
  def report(ex: Throwable) = System.err.println(s"Exception: ${ex.toString}\nStackTrace:\n${ex.getStackTrace.mkString("\n")}")

  def fatal(line:String) = System.err.println(line)
  def fatal(ex: Throwable) = System.err.println(s"Exception: ${ex.toString}\nStackTrace:\n${ex.getStackTrace.mkString("\n")}")

  def logAtLevel(line: String, priority:String) = {
    logger.log(returnPriorityLevel(priority), line)
  }

  /**
   * Case-insensitive, so "Info" gives INFO, while "verbose" logs a warning and gives ERROR.
   */
  def returnPriorityLevel(priority: String): Priority = {
    priority.toLowerCase() match {
      case "all" => Level.ALL
      case "trace" => Level.TRACE
      case "debug" => Level.DEBUG
      case "info" => Level.INFO
      case "warn" => Level.WARN
      case "error" => Level.ERROR
      case "fatal" => Level.FATAL
      case _ => {
        logger.warn(s"unable to identify priority ${priority.toLowerCase()}; setting log level to ERROR")
        Level.ERROR
      }
    }
  }

  /**
   * log4j returns null when no level was set on this logger itself.
   */
  def getLoggerPriorityLevel: Priority = logger.getLevel

  /**
   * Evaluates expression once, logs "prefix: result" at logLevel, then returns that same result.
   */
  def logExpression[T](logLevel: String="info", prefix:String="Expression Result")(expression:  => T): T = {
    val result: T = expression
    logAtLevel(s"$prefix: $result", logLevel)
    result
  }
}

object DebugLogger extends LocalLogger {
  override def name = "debug"

}
