/*
 * Captures what DebugLogger sends to the log4j logger named "debug" by attaching an in-memory
 * appender around each test, then checks the level and rendered message of each event.
 */
package com.velbelix

import org.apache.log4j.spi.LoggingEvent
import org.apache.log4j.{AppenderSkeleton, Level, Logger}
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.collection.mutable.ArrayBuffer

class LoggerTest {
  private val events = ArrayBuffer[(Level, String)]()
  private val appender = new AppenderSkeleton {
    def append(event: LoggingEvent): Unit = events += ((event.getLevel, event.getRenderedMessage))
    def close(): Unit = ()
    def requiresLayout(): Boolean = false
  }

  /**
   * The logger is global, so the appender is added before each test and removed after it; JUnit
   * builds a new test instance per test, so the buffer starts empty each time.
   */
  @Before def attach(): Unit = Logger.getLogger("debug").addAppender(appender)

  @After def detach(): Unit = Logger.getLogger("debug").removeAppender(appender)

  @Test def logExpressionLogsAtTheNamedLevelAndReturnsTheValue(): Unit = {
    assertEquals(42, DebugLogger.logExpression("WARN", "answer")(6 * 7))
    assertEquals(Seq((Level.WARN, "answer: 42")), events)
  }

  @Test def unknownLevelWarnsAndLogsAsError(): Unit = {
    DebugLogger.logAtLevel("disk full", "loud")
    assertEquals(Seq((Level.WARN, "unable to identify priority loud; setting log level to ERROR"), (Level.ERROR, "disk full")),
      events)
  }
}
