package cn.jpush.im.android.util;

import java.util.Collection;

/** Number parsing and the WHERE clauses built from column names and ids. */
public final class NumberUtil {
    private NumberUtil() {
    }

    /**
     * Null, blank, non-numeric or out-of-range text gives 0 instead of throwing; spaces around the
     * number are trimmed, so " 42 " gives 42.
     */
    public static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** "a = ? AND b = ?" for the columns given. */
    public static String buildWhereClause(String[] columns) {
        // No columns gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (String column : columns) {
            if (builder.length() > 0) {
                builder.append(" AND ");
            }
            builder.append(column).append(" = ?");
        }
        return builder.toString();
    }

    /** "column IN (1,2,3)" for the ids given; ids are numbers, never text. */
    public static String buildInClause(String column, Collection<Long> ids) {
        // An empty collection gives "column IN ()"; a null id throws.
        StringBuilder builder = new StringBuilder(column).append(" IN (");
        String separator = "";
        for (Long id : ids) {
            builder.append(separator).append(id.longValue());
            separator = ",";
        }
        return builder.append(')').toString();
    }
}
