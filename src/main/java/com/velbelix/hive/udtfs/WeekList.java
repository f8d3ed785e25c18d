/*
 * Hive table function that splits a date range into seven-day weeks counted back from the end
 * date, emitting a row of row id, week start and week end for each whole week that fits.
 * initialize checks the three arguments and keeps the two date inspectors; process reads and
 * validates both dates for each input row and forwards its rows at once. The row id passes through
 * unchanged under the inspector of its own argument.
 */
package com.velbelix.hive.udtfs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.VoidObjectInspector;

public class WeekList extends GenericUDTF{
    /**
     * Marked transient, so these are set by initialize rather than restored through serialization.
     */
    private transient StringObjectInspector startoi;
    private transient StringObjectInspector endoi;
    private final int offset = -6;

    /**
     * Rows are forwarded inside process, so nothing is left to emit here.
     */
    public void close() throws HiveException {
    }

    public StructObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length != 3) {
            throw new UDFArgumentException("incorrect number of arguments");
        }

        if ((arguments[0] instanceof VoidObjectInspector)) {
            throw new UDFArgumentException("orig_row_id cannot be null");
        }
        if (!(arguments[1] instanceof StringObjectInspector)) {
            throw new UDFArgumentException("argument 1 must be a date string");
        }
        if (!(arguments[2] instanceof StringObjectInspector)) {
            throw new UDFArgumentException("argument 2 must be a date string");
        }

        this.startoi = ((StringObjectInspector)arguments[1]);
        this.endoi = ((StringObjectInspector)arguments[2]);

        ArrayList field_inspectors = new ArrayList();
        ArrayList field_names = new ArrayList();
        field_names.add("rowid");
        field_names.add("start_date");
        field_names.add("stop_date");
        field_inspectors.add(arguments[0]);
        field_inspectors.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
        field_inspectors.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
        return ObjectInspectorFactory.getStandardStructObjectInspector(field_names, field_inspectors);
    }

    public void process(Object[] o) throws UDFArgumentException, HiveException {
        Object orig_rowid = o[0];
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");

        // Strict parsing rejects dates that do not exist, such as a thirtieth of February, instead
        // of rolling them into the next month.
        date_format.setLenient(false);
        String start = this.startoi.getPrimitiveJavaObject(o[1]);
        String end = this.endoi.getPrimitiveJavaObject(o[2]);
        try
        {
            date_format.parse(start);
        } catch (ParseException e) {
            throw new UDFArgumentException("start date is not correctly formatted");
        }

        try
        {
            date_format.parse(end);
        } catch (ParseException e) {
            throw new UDFArgumentException("start date is not correctly formatted");
        }

        // Dates are compared as strings, which orders yyyy-MM-dd values by date because each field
        // is zero-padded to a fixed width; the loop below relies on the same ordering.
        if (end.compareTo(start) < 0) {
            throw new UDFArgumentException("end date is less than start date");
        }
        // track is the last day of the week being built; it starts at the end date and moves back.
        String track = end;

        // walk backwards from the end date one seven-day week at a time
        while (start.compareTo(track) < 0)
        {
            GregorianCalendar current_calendar = new GregorianCalendar();
            try {
                current_calendar.setTime(
                        date_format.parse(track));
            } catch (ParseException e) {
                throw new HiveException("logic resulted in invalid date being passed to Calendar");
            }
            // Going back six days gives a week that ends on track and spans seven days.
            current_calendar.add(Calendar.DATE, this.offset);
            String current_start = date_format.format(current_calendar.getTime());

            // A week reaching back past the start date is skipped. Example with start on the 1st
            // and end on the 20th of a month: weeks 14th to 20th and 7th to 13th are forwarded;
            // the next would begin on the last day of the previous month, so it is dropped and
            // track moves to the day before, ending the loop. Equal start and end give no rows.
            if (start.compareTo(current_start) <= 0)
            {
                ArrayList record = new ArrayList();
                record.add(orig_rowid);
                record.add(current_start);
                record.add(track);
                forward(record);
            }

            // One day before a week's first day is the last day of the previous week.
            current_calendar.add(Calendar.DATE, -1);
            track = date_format.format(current_calendar.getTime());
        }
    }
}
