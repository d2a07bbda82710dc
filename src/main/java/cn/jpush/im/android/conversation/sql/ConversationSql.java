package cn.jpush.im.android.conversation.sql;

/** The SQL of a conversation's message table. */
public final class ConversationSql {
    // the message table's column list is not among the SDK's texts: like its tables, it stays blank
    private static final String COLUMNS = "";

    private ConversationSql() {
    }

    /**
     * The table name is concatenated as it is, so it must already be a valid SQL identifier.
     */
    public static String buildStatement(String table) {
        return "CREATE TABLE IF NOT EXISTS " + table + COLUMNS;
    }
}
