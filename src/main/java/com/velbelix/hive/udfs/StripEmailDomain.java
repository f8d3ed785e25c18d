/*
 * Hive function that takes one string and returns it with each whitespace-separated token that
 * matches an e-mail pattern cut down to the text before its @. initialize checks the single
 * argument and keeps its string inspector, which evaluate then uses on each row before handing the
 * value to stripEmailFromDomain.
 */
package com.velbelix.hive.udfs;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

public class StripEmailDomain extends GenericUDF {
    private StringObjectInspector inputoi;

    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length != 1) {
            throw new UDFArgumentException("hiveAesEncrypt only takes one String argument to be encrypted");
        }
        ObjectInspector inspector = arguments[0];

        if (!(inspector instanceof StringObjectInspector)) {
            throw new UDFArgumentException("hiveAesEncrypt only takes one String argument to be encrypted");
        }
        this.inputoi = ((StringObjectInspector)inspector);

        return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
    }

    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        String input = this.inputoi.getPrimitiveJavaObject(arguments[0].get());

        // Null and empty input both give NULL rather than an empty string.
        if ((input == null) || (input.length() == 0)) {
            return null;
        }
        return stripEmailFromDomain(input);
    }

    public String getDisplayString(String[] children) {
        return "hiveStripEmailFromDomain()";
    }

    public String stripEmailFromDomain(String input) {
        // The pattern has only upper-case classes, so each token is upper-cased for matching while
        // its original case is kept in the output; a final part longer than four letters, or
        // trailing punctuation such as a comma, stops a match and keeps the token whole.
        Pattern pattern = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}");

        StringTokenizer st = new StringTokenizer(input);
        StringBuffer sb = new StringBuffer();
        while (st.hasMoreElements()) {
            String token = (String)st.nextElement();

            // e-mail addresses keep only their local part
            if (pattern.matcher(token.toUpperCase()).matches()) {
                String[] parts = token.split("@");
                if ((parts[0] != null) && (!parts[0].isEmpty()))
                    sb.append(parts[0] + " ");
            } else {
                sb.append(token + " ");
            }
        }
        return sb.toString().trim();
    }
}
