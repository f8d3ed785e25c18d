/*
 * Feeds the WeekList Hive UDTF one row made of a row id and start and end date strings, collects
 * every forwarded row, and checks the weeks it emits and the inputs it refuses.
 */
package com.velbelix.hive.udtfs

import org.apache.hadoop.hive.ql.exec.UDFArgumentException
import org.apache.hadoop.hive.ql.udf.generic.Collector
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.{javaIntObjectInspector, javaStringObjectInspector, javaVoidObjectInspector}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

class WeekListTest {
  /**
   * The collector receives each forwarded row as a Java list and stores a Scala copy; row id 7
   * appears in every emitted row.
   */
  private def weeks(start: String, end: String): Seq[Seq[Any]] = {
    val rows = ArrayBuffer[Seq[Any]]()
    val udtf = new WeekList
    udtf.initialize(Array[ObjectInspector](javaIntObjectInspector, javaStringObjectInspector, javaStringObjectInspector))
    udtf.setCollector(new Collector {
      def collect(row: AnyRef): Unit = rows += row.asInstanceOf[java.util.List[Any]].asScala.toList
    })
    udtf.process(Array[AnyRef](Int.box(7), start, end))
    rows
  }

  @Test def emitsOneRowPerWholeWeekWalkingBack(): Unit =
    // A 21-day range yields three seven-day rows, newest first, with the first one ending on the
    // end date.
    assertEquals(Seq(Seq(7, "2024-01-15", "2024-01-21"), Seq(7, "2024-01-08", "2024-01-14"), Seq(7, "2024-01-01", "2024-01-07")),
      weeks("2024-01-01", "2024-01-21"))

  @Test def dropsPartialWeeks(): Unit = {
    // Ten days give one week ending on the end date, and the three earliest days are dropped; a
    // single day gives no rows.
    assertEquals(Seq(Seq(7, "2024-01-04", "2024-01-10")), weeks("2024-01-01", "2024-01-10"))
    assertEquals(Seq(), weeks("2024-01-01", "2024-01-01"))
  }

  @Test def refusesBadRangesDatesAndNullRowIds(): Unit = {
    assertThrows(classOf[UDFArgumentException], () => weeks("2024-01-21", "2024-01-01"))
    assertThrows(classOf[UDFArgumentException], () => weeks("2024-13-01", "2024-01-21"))
    assertThrows(classOf[UDFArgumentException], () => new WeekList().initialize(
      Array[ObjectInspector](javaVoidObjectInspector, javaStringObjectInspector, javaStringObjectInspector)))
  }
}
