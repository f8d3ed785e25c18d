/*
 * Hive function that updates a running mean, sample variance and count when values in a group
 * change, without rescanning the data: it takes a list of dropped values, a list of added values
 * and the current mean, variance and count, and returns a struct of the new mean, variance and
 * count. initialize checks the five arguments and stores the inspectors that evaluate reads on
 * every row, so it must run first. evaluate turns the variance into a sum of squared deviations,
 * removes surplus old values, swaps paired old values for new ones, adds surplus new values, then
 * divides back.
 */
package com.velbelix.hive.udfs;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DoubleObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.FloatObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.LongObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.VoidObjectInspector;

public class UpdateAggregates extends GenericUDF {
    /**
     * A list inspector stays null when its argument is a NULL literal; the matching element
     * inspector is then the void inspector, which evaluate checks before touching the list
     * inspector.
     */
    private ListObjectInspector oldlistoi;
    private ListObjectInspector newlistoi;
    private PrimitiveObjectInspector oldelementoi;
    private PrimitiveObjectInspector newelementoi;
    private DoubleObjectInspector meaninp;
    private DoubleObjectInspector varinp;
    private IntObjectInspector cntinp;

    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length != 5) {
            throw new UDFArgumentException("not enough arguments");
        }
        ObjectInspector il1 = arguments[0];
        ObjectInspector il2 = arguments[1];
        // A NULL literal arrives with a void inspector, so either list may be given as NULL and is
        // then treated as empty.
        if ((!(il1 instanceof ListObjectInspector)) && (!(il1 instanceof VoidObjectInspector))) {
            throw new UDFArgumentException("argument 1 must be a list of doubles to drop or null");
        }
        if ((!(il2 instanceof ListObjectInspector)) && (!(il2 instanceof VoidObjectInspector))) {
            throw new UDFArgumentException("argument 2 must be a list of doubles to add or null");
        }
        if ((arguments[0] instanceof ListObjectInspector))
            this.oldlistoi = ((ListObjectInspector)arguments[0]);
        else {
            this.oldelementoi = PrimitiveObjectInspectorFactory.javaVoidObjectInspector;
        }
        if ((arguments[1] instanceof ListObjectInspector))
            this.newlistoi = ((ListObjectInspector)arguments[1]);
        else {
            this.newelementoi = PrimitiveObjectInspectorFactory.javaVoidObjectInspector;
        }

        if ((arguments[0] instanceof ListObjectInspector)) {
            // Elements may be double, float, long or int; evaluate converts each to double through
            // the stored element inspector.
            if ((!(this.oldlistoi.getListElementObjectInspector() instanceof DoubleObjectInspector)) && (!(this.oldlistoi.getListElementObjectInspector() instanceof FloatObjectInspector)) && (!(this.oldlistoi.getListElementObjectInspector() instanceof LongObjectInspector)) && (!(this.oldlistoi.getListElementObjectInspector() instanceof IntObjectInspector)))
            {
                throw new UDFArgumentException("argument 1 must be made up of doubles not " + this.oldlistoi.getListElementObjectInspector().getClass().getName());
            }
            this.oldelementoi = ((PrimitiveObjectInspector)this.oldlistoi.getListElementObjectInspector());
        }

        if ((arguments[1] instanceof ListObjectInspector)) {
            if ((!(this.newlistoi.getListElementObjectInspector() instanceof DoubleObjectInspector)) && (!(this.newlistoi.getListElementObjectInspector() instanceof FloatObjectInspector)) && (!(this.newlistoi.getListElementObjectInspector() instanceof LongObjectInspector)) && (!(this.newlistoi.getListElementObjectInspector() instanceof IntObjectInspector)))
            {
                throw new UDFArgumentException("argument 2 must be made up of doubles not " + this.newlistoi.getListElementObjectInspector().getClass().getName());
            }
            this.newelementoi = ((PrimitiveObjectInspector)this.newlistoi.getListElementObjectInspector());
        }

        if (!(arguments[2] instanceof DoubleObjectInspector)) {
            throw new UDFArgumentException("argument 6 must be a double representing the mean");
        }
        if (!(arguments[3] instanceof DoubleObjectInspector)) {
            throw new UDFArgumentException("argument 7 must be a double representing the variance");
        }
        if (!(arguments[4] instanceof IntObjectInspector)) {
            throw new UDFArgumentException("argument 8 must be an int representing the count");
        }

        this.meaninp = ((DoubleObjectInspector)arguments[2]);
        this.varinp = ((DoubleObjectInspector)arguments[3]);
        this.cntinp = ((IntObjectInspector)arguments[4]);

        // The field order mean, variance, count must match the Object array evaluate returns, and
        // the Double and Integer values stored there match these Java-object inspectors.
        List field_inspectors = new ArrayList();
        List field_names = new ArrayList();
        field_names.add("mean");
        field_names.add("variance");
        field_names.add("count");
        field_inspectors.add(PrimitiveObjectInspectorFactory.javaDoubleObjectInspector);
        field_inspectors.add(PrimitiveObjectInspectorFactory.javaDoubleObjectInspector);
        field_inspectors.add(PrimitiveObjectInspectorFactory.javaIntObjectInspector);
        return ObjectInspectorFactory.getStandardStructObjectInspector(field_names, field_inspectors);
    }

    public Object evaluate(DeferredObject[] arguments) throws HiveException
    {
        Object[] result = new Object[3];

        List<?> oldlist = null;
        if ((this.oldelementoi instanceof VoidObjectInspector))
            oldlist = new ArrayList();
        else {
            oldlist = this.oldlistoi.getList(arguments[0].get());
        }
        // A NULL list value on the row counts as empty, so it neither removes nor adds anything.
        if (oldlist == null)
            oldlist = new ArrayList();

        List<?> newlist = null;
        if ((this.newelementoi instanceof VoidObjectInspector))
            newlist = new ArrayList();
        else {
            newlist = this.newlistoi.getList(arguments[1].get());
        }
        if (newlist == null)
            newlist = new ArrayList();

        // NULL aggregates give a NULL result
        if ((arguments[2].get() == null) || (arguments[3].get() == null) || (arguments[4].get() == null))
            return null;
        double mean = this.meaninp.get(arguments[2].get());

        double variance = this.varinp.get(arguments[3].get());
        int count = this.cntinp.get(arguments[4].get());
        // sum of squared deviations from the mean
        double m2 = variance * (count - 1);

        // Surplus old values are taken from the front of the old list and surplus new values from
        // the back of the new list: with old [a, b, c] and new [x], a and b are removed and c is
        // replaced by x; with old [a] and new [x, y, z], a is replaced by x and y and z are added.
        // subind is the number of replaced pairs.
        int subcnt = 0;
        int subind = 0;
        int addcnt = 0;

        if (oldlist.size() > newlist.size()) {
            subcnt = oldlist.size() - newlist.size();
            addcnt = 0;
            subind = newlist.size();
        } else if (oldlist.size() < newlist.size()) {
            subcnt = 0;
            subind = oldlist.size();
            addcnt = newlist.size() - oldlist.size();
        } else {
            subcnt = 0;
            subind = oldlist.size();
            addcnt = 0;
        }

        // Removes one value with the reverse of Welford's update. Example: values 1, 3, 5 give
        // mean 3 and m2 8; removing 1 gives new_mean (9 - 1) / 2 = 4, old_delta -2 and new_delta
        // -3, so m2 drops by 6 to 2, the m2 of 3 and 5.
        for (int i = 0; i < subcnt; i++) {
            double inp = PrimitiveObjectInspectorUtils.convertPrimitiveToDouble(oldlist.get(i), this.oldelementoi);

            double old_delta = inp - mean;
            double new_mean = (mean * count - inp) / (count - 1);
            double new_delta = inp - new_mean;

            m2 -= old_delta * new_delta;

            mean = new_mean;
            count--;
        }

        // Replaces oldval by newval while count stays the same. Example: values 1 and 3 with mean
        // 2 and m2 2, replacing 1 by 5: delta 4, mean becomes 4, the first step takes 2 * (1 - 3 *
        // 1) / 1 = -4 off m2 giving 6, the second takes 4 * 1 / 1 off giving 2, the m2 of 5 and 3.
        for (int i = 0; i < subind; i++) {
            double oldval = PrimitiveObjectInspectorUtils.convertPrimitiveToDouble(oldlist.get(i + subcnt), this.oldelementoi);
            double newval = PrimitiveObjectInspectorUtils.convertPrimitiveToDouble(newlist.get(i), this.newelementoi);

            double delta = newval - oldval;

            double oldval_delta = oldval - mean;
            double newval_delta = newval - mean;

            mean += delta / count;

            double new_newval_delta = newval - mean;

            m2 -= count * (Math.pow(oldval_delta, 2) - newval_delta * new_newval_delta) / (count - 1);

            m2 -= delta * new_newval_delta / (count - 1);
        }

        // Adds one value with Welford's update. Example: values 3 and 5 with mean 4 and m2 2,
        // adding 7: delta 3, new_mean 15 / 3 = 5, new_delta 2, so m2 grows by 6 to 8.
        for (int i = subind; i < subind + addcnt; i++) {
            double inp = PrimitiveObjectInspectorUtils.convertPrimitiveToDouble(newlist.get(i), this.newelementoi);

            double delta = inp - mean;

            double new_mean = (mean * count + inp) / (count + 1);
            double new_delta = inp - new_mean;

            m2 += delta * new_delta;

            mean = new_mean;
            count++;
        }

        result[0] = Double.valueOf(mean);
        // m2 is divided by count - 1 again, so the variance returned is a sample variance like the
        // one taken in.
        result[1] = Double.valueOf(m2 / (count - 1));
        result[2] = Integer.valueOf(count);

        return result;
    }

    public String getDisplayString(String[] children) {
        return "update_aggregates(" + children[0] + ", " + children[1] + ", " + children[2] + ", " + children[3] + ", " + children[4] + ")";
    }
}
