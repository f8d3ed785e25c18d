/*
 * Exercises the UpdateAggregates Hive UDF, which takes a list of removed values, a list of added
 * values and a set's mean, sample variance and count, and returns those three aggregates for the
 * changed set. Results are compared with hand-worked values and with aggregates computed directly
 * on the new set. Null and void inputs, numeric element conversion and argument checks are also
 * covered.
 */
package com.velbelix.hive.udfs

import java.util.Arrays.asList

import org.apache.hadoop.hive.ql.exec.UDFArgumentException
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.{DeferredJavaObject, DeferredObject}
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory.getStandardListObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory._
import org.junit.Assert._
import org.junit.Test
import org.junit.function.ThrowingRunnable

class UpdateAggregatesTest {
  private val doubles = getStandardListObjectInspector(javaDoubleObjectInspector)

  /**
   * Initializes a fresh UDF with inspectors in the order removed list, added list, mean, variance,
   * count, evaluates once, and turns the returned array into a Seq while keeping a null result as
   * null.
   */
  private def update(oldOI: ObjectInspector, old: AnyRef, newOI: ObjectInspector, added: AnyRef,
                     mean: java.lang.Double, variance: java.lang.Double, count: Integer): Seq[AnyRef] = {
    val udf = new UpdateAggregates
    udf.initialize(Array(oldOI, newOI, javaDoubleObjectInspector, javaDoubleObjectInspector, javaIntObjectInspector))
    udf.evaluate(Array[DeferredObject](new DeferredJavaObject(old), new DeferredJavaObject(added),
      new DeferredJavaObject(mean), new DeferredJavaObject(variance), new DeferredJavaObject(count)))
      .asInstanceOf[Array[AnyRef]] match { case null => null; case result => result.toSeq }
  }

  private def doubleList(values: Seq[Double]) = asList(values.map(Double.box): _*)

  // Updates the aggregates of `set` and compares them with those computed directly on the new set.
  private def assertMatchesDirect(set: Seq[Double], removed: Seq[Double], added: Seq[Double]): Unit = {
    // This is the sample variance, dividing by size minus one, the same kind the UDF is given and
    // expected to return.
    def aggregates(values: Seq[Double]) = {
      val mean = values.sum / values.size
      (mean, values.map(v => (v - mean) * (v - mean)).sum / (values.size - 1))
    }
    val (mean, variance) = aggregates(set)
    val result = update(doubles, doubleList(removed), doubles, doubleList(added), mean, variance, set.size)
    // diff removes one occurrence per removed value, so a set with duplicates is treated as a
    // multiset.
    val expected = set.diff(removed) ++ added
    val (expectedMean, expectedVariance) = aggregates(expected)
    assertEquals(expectedMean, result(0).asInstanceOf[Double], 1e-9)
    assertEquals(expectedVariance, result(1).asInstanceOf[Double], 1e-9)
    assertEquals(expected.size, result(2))
  }

  @Test def replacesOneValueWithoutRescanning(): Unit =
    // From values 1 and 3 (mean 2, variance 2, count 2), swapping 1 for 5 gives 3 and 5: mean 4,
    // variance (1+1)/1 = 2, count 2.
    assertEquals(Seq(4.0, 2.0, 2), update(doubles, doubleList(Seq(1.0)), doubles, doubleList(Seq(5.0)), 2.0, 2.0, 2))

  @Test def nullLiteralCountsAsEmptyList(): Unit = {
    // Adding 5 to 1 and 3 gives mean 3, variance (4+0+4)/2 = 4, count 3; the second line undoes
    // that step.
    assertEquals(Seq(3.0, 4.0, 3), update(javaVoidObjectInspector, null, doubles, doubleList(Seq(5.0)), 2.0, 2.0, 2))
    assertEquals(Seq(2.0, 2.0, 2), update(doubles, doubleList(Seq(5.0)), javaVoidObjectInspector, null, 3.0, 4.0, 3))
  }

  @Test def nullListValueCountsAsEmptyListAndNullAggregatesGiveNull(): Unit = {
    assertEquals(Seq(3.0, 4.0, 3), update(doubles, null, doubles, doubleList(Seq(5.0)), 2.0, 2.0, 2))
    assertEquals(Seq(2.0, 2.0, 2), update(doubles, doubleList(Seq(5.0)), doubles, null, 3.0, 4.0, 3))
    // A null mean makes the whole result null.
    assertNull(update(doubles, doubleList(Seq(1.0)), doubles, doubleList(Seq(5.0)), null, 2.0, 2))
  }

  /**
   * Starting from five values, the cases are removal only, addition only, more removed than added,
   * and fewer removed than added.
   */
  @Test def everyMixOfSizesMatchesTheDirectAggregates(): Unit = {
    val set = Seq(1.0, 3.0, 7.0, 10.0, 2.0)
    assertMatchesDirect(set, Seq(1.0, 3.0), Seq())
    assertMatchesDirect(set, Seq(), Seq(4.0, 6.0))
    assertMatchesDirect(set, Seq(1.0, 3.0, 7.0), Seq(20.0))
    assertMatchesDirect(set, Seq(1.0), Seq(20.0, 30.0))
  }

  @Test def convertsIntBigintAndFloatElements(): Unit = {
    val ints = getStandardListObjectInspector(javaIntObjectInspector)
    val longs = getStandardListObjectInspector(javaLongObjectInspector)
    val floats = getStandardListObjectInspector(javaFloatObjectInspector)
    assertEquals(Seq(4.0, 2.0, 2), update(ints, asList(Int.box(1)), longs, asList(Long.box(5L)), 2.0, 2.0, 2))
    assertEquals(Seq(4.0, 2.0, 2), update(floats, asList(Float.box(1f)), doubles, doubleList(Seq(5.0)), 2.0, 2.0, 2))
  }

  /**
   * In turn these pass four arguments, a list of strings, a plain double where a list is expected,
   * and a string mean.
   */
  @Test def refusesWrongArguments(): Unit = {
    val udf = new UpdateAggregates
    val strings = getStandardListObjectInspector(javaStringObjectInspector)
    def init(arguments: ObjectInspector*): ThrowingRunnable = () => udf.initialize(arguments.toArray)
    assertThrows(classOf[UDFArgumentException], init(doubles, doubles, javaDoubleObjectInspector, javaDoubleObjectInspector))
    assertThrows(classOf[UDFArgumentException],
      init(strings, doubles, javaDoubleObjectInspector, javaDoubleObjectInspector, javaIntObjectInspector))
    assertThrows(classOf[UDFArgumentException],
      init(doubles, javaDoubleObjectInspector, javaDoubleObjectInspector, javaDoubleObjectInspector, javaIntObjectInspector))
    assertThrows(classOf[UDFArgumentException],
      init(doubles, doubles, javaStringObjectInspector, javaDoubleObjectInspector, javaIntObjectInspector))
  }
}
