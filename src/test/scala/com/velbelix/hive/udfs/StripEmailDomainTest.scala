/*
 * Runs the StripEmailDomain Hive UDF on one string at a time and checks its output. It also checks
 * the null result for null or empty input, and that initialization refuses anything but a single
 * string argument.
 */
package com.velbelix.hive.udfs

import org.apache.hadoop.hive.ql.exec.UDFArgumentException
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.{DeferredJavaObject, DeferredObject}
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.{javaStringObjectInspector, javaVoidObjectInspector}
import org.junit.Assert._
import org.junit.Test

class StripEmailDomainTest {
  private def strip(input: String): AnyRef = {
    val udf = new StripEmailDomain
    udf.initialize(Array[ObjectInspector](javaStringObjectInspector))
    udf.evaluate(Array[DeferredObject](new DeferredJavaObject(input)))
  }

  @Test def keepsOnlyTheLocalPartOfEachAddress(): Unit =
    // Runs of whitespace, a tab among them, collapse to single spaces, and each address keeps only
    // the part before the @.
    assertEquals("write to bob or ann now", strip("write to  bob@example.com\tor ann@test.org now"))

  @Test def keepsTokensWhoseTopLevelDomainIsTooLong(): Unit =
    // Case is kept in the local part, and a token whose top-level domain has six letters is left
    // whole.
    assertEquals("mail Bob bob@example.museum", strip("mail Bob@Example.COM bob@example.museum"))

  @Test def nullAndEmptyGiveNull(): Unit = {
    assertNull(strip(null))
    assertNull(strip(""))
  }

  @Test def refusesAnythingButOneString(): Unit = {
    val udf = new StripEmailDomain
    assertThrows(classOf[UDFArgumentException],
      () => udf.initialize(Array[ObjectInspector](javaStringObjectInspector, javaStringObjectInspector)))
    assertThrows(classOf[UDFArgumentException], () => udf.initialize(Array[ObjectInspector](javaVoidObjectInspector)))
  }
}
