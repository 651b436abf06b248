/*
 * Stores and aggregates ad impressions in the impressions table through Room. Each public method
 * passes a lambda to DBUtil.performSuspending and returns its result, which may be the
 * coroutine-suspended marker; the lambda calls a static helper that prepares one statement, binds
 * parameters by position, steps once and closes the statement in finally. Reads run read-only
 * without a transaction, while insert, update and delete run writable inside one. The five
 * statistics queries share a WHERE shape whose placeholder count depends on the sizes of the ad
 * type and ad space lists, so their SQL is assembled on each call.
 */
package com.weldedor.android.xmediator.core.internal;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room.ImpressionEntity;
import com.drabenex.xmediator.core.domain.segmentation.stats.repository.room.SessionStatsDatabase_Impl;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class ImpressionRoomDao implements ImpressionDao {
    /**
     * Database every operation runs on; performSuspending obtains a connection from it and passes
     * that connection to the helper lambdas.
     */
    public final RoomDatabase __db;
    /**
     * Created once with the DAO and reused for every insert.
     */
    public final ImpressionEntityInsertAdapter __insertAdapterOfImpressionEntity;

    public ImpressionRoomDao(SessionStatsDatabase_Impl __db) {
        this.__db = __db;
        this.__insertAdapterOfImpressionEntity = new ImpressionEntityInsertAdapter();
    }

    /**
     * Runs the insert in a writable transaction. The suspended marker is passed back so the
     * caller's coroutine resumes later; any completed value is replaced by Unit, as an insert
     * returns nothing the caller uses.
     */
    @Override
    public final Object insert(ImpressionEntity entity, InsertContinuation continuation) {
        Object performSuspending = DBUtil.performSuspending(
                this.__db,
                false,
                true,
                connection -> insertImpression(this, entity, connection),
                continuation
        );
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    /**
     * Body of the insert block; it returns Unit as the block result, which insert discards.
     */
    public static final Unit insertImpression(ImpressionRoomDao dao, ImpressionEntity entity, SQLiteConnection connection) {
        dao.__insertAdapterOfImpressionEntity.insert(connection, entity);
        return Unit.INSTANCE;
    }

    /**
     * Counts impressions matching every filter given. A null sessionId, fromDate or toDate turns
     * that filter off, and both date bounds are inclusive. A zero adTypeFilter or adSpaceFilter
     * turns off its IN list; any other value requires ad_type or ad_space to be in the list. For
     * example, sessionId null, fromDate 100, toDate null, adTypeFilter 1 with ["banner"] and
     * adSpaceFilter 0 counts rows dated 100 or later with ad_type banner, in any session and
     * space.
     */
    @Override
    public final Object countImpressions(String sessionId, Long fromDate, Long toDate, List adTypes, int adTypeFilter, List adSpaces, int adSpaceFilter, CountContinuation continuation) {
        StringBuilder builder = new StringBuilder();
        // In each "? IS NULL OR" pair the first placeholder decides whether the condition applies:
        // binding NULL there makes it true for every row. The CASE yields 1, which is true, when
        // its flag placeholder is 0, so the list is skipped.
        builder.append("\n" + "        SELECT COUNT(*) FROM impressions\n" + "        WHERE (? IS NULL OR session_id = ?)\n" + "        AND (? IS NULL OR date >= ?)\n" + "        AND (? IS NULL OR date <= ?)\n" + "        AND (CASE WHEN ? = 0 THEN 1 ELSE ad_type IN (");
        int adTypeCount = adTypes.size();
        // Adds one placeholder per ad type. The same size is later used as the bind offset, so
        // the list must not change between here and binding.
        StringUtil.appendPlaceholders(builder, adTypeCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("        AND (CASE WHEN ");
        builder.append("?");
        builder.append(" = 0 THEN 1 ELSE ad_space IN (");
        // adSpaceCount is not passed on, because the helper binds spaces by iterating the list and
        // only needs adTypeCount to find where the space flag sits.
        int adSpaceCount = adSpaces.size();
        StringUtil.appendPlaceholders(builder, adSpaceCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("    ");
        // For adTypes ["a","b"] and adSpaces ["x"] the finished query has 11 placeholders: 1 to 6
        // for session and dates, 7 the type flag, 8 and 9 the types, 10 the space flag and 11 the
        // space.
        String _query_ = builder.toString();
        // Read-only and outside a transaction; the lambda captures the built query and
        // adTypeCount, so binding follows the placeholders just appended.
        return DBUtil.performSuspending(
                this.__db,
                true,
                false,
                connection -> queryCount(_query_, sessionId, fromDate, toDate, adTypeFilter, adTypes, adTypeCount, adSpaceFilter, adSpaces, connection),
                continuation
        );
    }

    // Each nullable filter is bound twice: once for the IS NULL check and once for the comparison
    public static final int queryCount(String query, String sessionId, Long fromDate, Long toDate, int adTypeFilter, List adTypes,
            int adTypeCount, int adSpaceFilter, List adSpaces, SQLiteConnection connection) {
        // Prepares the per-call query on the connection handed in by performSuspending; closing in
        // finally releases the statement even when a bind or step throws.
        SQLiteStatement statement = connection.prepare(query);
        try {
            // Position 1 feeds the IS NULL test and position 2 the equality, so both get the same
            // value and the session filter is either fully on or fully off.
            if (sessionId == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, sessionId);
            }
            if (sessionId == null) {
                statement.bindNull(2);
            } else {
                statement.bindText(2, sessionId);
            }
            if (fromDate == null) {
                statement.bindNull(3);
            } else {
                statement.bindLong(3, fromDate);
            }
            if (fromDate == null) {
                statement.bindNull(4);
            } else {
                statement.bindLong(4, fromDate);
            }
            if (toDate == null) {
                statement.bindNull(5);
            } else {
                statement.bindLong(5, toDate);
            }
            if (toDate == null) {
                statement.bindNull(6);
            } else {
                statement.bindLong(6, toDate);
            }
            // The flag always goes to position 7; with flag 0 the type values are still bound but
            // the CASE never reads them.
            statement.bindLong(7, adTypeFilter);
            // Type values take positions 8 onward in list order, one for each placeholder appended
            // in countImpressions.
            Iterator iterator = adTypes.iterator();
            int index = 8;
            while (iterator.hasNext()) {
                statement.bindText(index, (String) iterator.next());
                index++;
            }
            // The space flag sits right after the last type placeholder: with 2 types it is at 10,
            // and with no types it is at 8, directly after the type flag.
            statement.bindLong(adTypeCount + 8, adSpaceFilter);
            int spaceIndex = adTypeCount + 9;
            for (String adSpace : (List<String>) adSpaces) {
                statement.bindText(spaceIndex, adSpace);
                spaceIndex++;
            }
            // COUNT(*) without GROUP BY returns one row even when nothing matches, giving 0; the 0
            // fallback covers step returning false. The long is narrowed to int.
            return statement.step() ? (int) statement.getLong(0) : 0;
        } finally {
            statement.close();
        }
    }

    /**
     * Same filters as countImpressions, summing the duration column. SUM over no matching rows is
     * NULL, which COALESCE turns into 0, so an empty match returns 0 rather than null.
     */
    @Override
    public final Object sumDuration(String sessionId, Long fromDate, Long toDate, List adTypes, int adTypeFilter, List adSpaces, int adSpaceFilter, SumDurationContinuation continuation) {
        StringBuilder builder = new StringBuilder();
        // Apart from the selected expression this text matches countImpressions, so every
        // placeholder position is identical.
        builder.append("\n" + "        SELECT COALESCE(SUM(duration), 0) FROM impressions\n" + "        WHERE (? IS NULL OR session_id = ?)\n" + "        AND (? IS NULL OR date >= ?)\n" + "        AND (? IS NULL OR date <= ?)\n" + "        AND (CASE WHEN ? = 0 THEN 1 ELSE ad_type IN (");
        int adTypeCount = adTypes.size();
        StringUtil.appendPlaceholders(builder, adTypeCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("        AND (CASE WHEN ");
        builder.append("?");
        builder.append(" = 0 THEN 1 ELSE ad_space IN (");
        int adSpaceCount = adSpaces.size();
        StringUtil.appendPlaceholders(builder, adSpaceCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("    ");
        String _query_ = builder.toString();
        // Read-only with no transaction, as in countImpressions; the helper returns the total as a
        // long.
        return DBUtil.performSuspending(
                this.__db,
                true,
                false,
                connection -> querySumDuration(_query_, sessionId, fromDate, toDate, adTypeFilter, adTypes, adTypeCount, adSpaceFilter, adSpaces, connection),
                continuation
        );
    }

    /**
     * Binds in the same positions as queryCount, so a change to the shared WHERE text has to be
     * made in all five builders and their helpers together.
     */
    public static final long querySumDuration(String query, String sessionId, Long fromDate, Long toDate, int adTypeFilter, List adTypes,
            int adTypeCount, int adSpaceFilter, List adSpaces, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(query);
        try {
            if (sessionId == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, sessionId);
            }
            if (sessionId == null) {
                statement.bindNull(2);
            } else {
                statement.bindText(2, sessionId);
            }
            if (fromDate == null) {
                statement.bindNull(3);
            } else {
                statement.bindLong(3, fromDate);
            }
            if (fromDate == null) {
                statement.bindNull(4);
            } else {
                statement.bindLong(4, fromDate);
            }
            if (toDate == null) {
                statement.bindNull(5);
            } else {
                statement.bindLong(5, toDate);
            }
            if (toDate == null) {
                statement.bindNull(6);
            } else {
                statement.bindLong(6, toDate);
            }
            statement.bindLong(7, adTypeFilter);
            Iterator iterator = adTypes.iterator();
            int index = 8;
            while (iterator.hasNext()) {
                statement.bindText(index, (String) iterator.next());
                index++;
            }
            statement.bindLong(adTypeCount + 8, adSpaceFilter);
            int spaceIndex = adTypeCount + 9;
            for (String adSpace : (List<String>) adSpaces) {
                statement.bindText(spaceIndex, adSpace);
                spaceIndex++;
            }
            // Reads the total as a long; the 0L fallback matches the COALESCE default.
            return statement.step() ? statement.getLong(0) : 0L;
        } finally {
            statement.close();
        }
    }

    /**
     * Same filters, summing ecpm. The COALESCE default is 0.0, so an empty match returns 0.0, and
     * the sum is read as a double.
     */
    @Override
    public final Object sumEcpm(String sessionId, Long fromDate, Long toDate, List adTypes, int adTypeFilter, List adSpaces, int adSpaceFilter, SumEcpmContinuation continuation) {
        StringBuilder builder = new StringBuilder();
        builder.append("\n" + "        SELECT COALESCE(SUM(ecpm), 0.0) FROM impressions\n" + "        WHERE (? IS NULL OR session_id = ?)\n" + "        AND (? IS NULL OR date >= ?)\n" + "        AND (? IS NULL OR date <= ?)\n" + "        AND (CASE WHEN ? = 0 THEN 1 ELSE ad_type IN (");
        int adTypeCount = adTypes.size();
        StringUtil.appendPlaceholders(builder, adTypeCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("        AND (CASE WHEN ");
        builder.append("?");
        builder.append(" = 0 THEN 1 ELSE ad_space IN (");
        int adSpaceCount = adSpaces.size();
        StringUtil.appendPlaceholders(builder, adSpaceCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("    ");
        String _query_ = builder.toString();
        // Read-only with no transaction; the lambda binds against the query built just above.
        return DBUtil.performSuspending(
                this.__db,
                true,
                false,
                connection -> querySumEcpm(_query_, sessionId, fromDate, toDate, adTypeFilter, adTypes, adTypeCount, adSpaceFilter, adSpaces, connection),
                continuation
        );
    }

    /**
     * Same binding layout as queryCount; only the value read and the result type differ.
     */
    public static final double querySumEcpm(String query, String sessionId, Long fromDate, Long toDate, int adTypeFilter, List adTypes,
            int adTypeCount, int adSpaceFilter, List adSpaces, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(query);
        try {
            if (sessionId == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, sessionId);
            }
            if (sessionId == null) {
                statement.bindNull(2);
            } else {
                statement.bindText(2, sessionId);
            }
            if (fromDate == null) {
                statement.bindNull(3);
            } else {
                statement.bindLong(3, fromDate);
            }
            if (fromDate == null) {
                statement.bindNull(4);
            } else {
                statement.bindLong(4, fromDate);
            }
            if (toDate == null) {
                statement.bindNull(5);
            } else {
                statement.bindLong(5, toDate);
            }
            if (toDate == null) {
                statement.bindNull(6);
            } else {
                statement.bindLong(6, toDate);
            }
            statement.bindLong(7, adTypeFilter);
            Iterator iterator = adTypes.iterator();
            int index = 8;
            while (iterator.hasNext()) {
                statement.bindText(index, (String) iterator.next());
                index++;
            }
            statement.bindLong(adTypeCount + 8, adSpaceFilter);
            int spaceIndex = adTypeCount + 9;
            for (String adSpace : (List<String>) adSpaces) {
                statement.bindText(spaceIndex, adSpace);
                spaceIndex++;
            }
            return statement.step() ? statement.getDouble(0) : 0.0;
        } finally {
            statement.close();
        }
    }

    /**
     * Same filters, averaging duration. AVG skips NULL durations and yields a real, so durations
     * 100 and 250 give 175.0; with no matching rows AVG is NULL and COALESCE returns 0.0.
     */
    @Override
    public final Object averageDuration(String sessionId, Long fromDate, Long toDate, List adTypes, int adTypeFilter, List adSpaces, int adSpaceFilter, AverageDurationContinuation continuation) {
        StringBuilder builder = new StringBuilder();
        builder.append("\n" + "        SELECT COALESCE(AVG(duration), 0.0) FROM impressions\n" + "        WHERE (? IS NULL OR session_id = ?)\n" + "        AND (? IS NULL OR date >= ?)\n" + "        AND (? IS NULL OR date <= ?)\n" + "        AND (CASE WHEN ? = 0 THEN 1 ELSE ad_type IN (");
        int adTypeCount = adTypes.size();
        StringUtil.appendPlaceholders(builder, adTypeCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("        AND (CASE WHEN ");
        builder.append("?");
        builder.append(" = 0 THEN 1 ELSE ad_space IN (");
        int adSpaceCount = adSpaces.size();
        StringUtil.appendPlaceholders(builder, adSpaceCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("    ");
        String _query_ = builder.toString();
        return DBUtil.performSuspending(
                this.__db,
                true,
                false,
                connection -> queryAverageDuration(_query_, sessionId, fromDate, toDate, adTypeFilter, adTypes, adTypeCount, adSpaceFilter, adSpaces, connection),
                continuation
        );
    }

    /**
     * Binds like queryCount; the result is read as a double because an average of integers can be
     * fractional, for example 1 and 2 give 1.5.
     */
    public static final double queryAverageDuration(String query, String sessionId, Long fromDate, Long toDate, int adTypeFilter, List adTypes,
            int adTypeCount, int adSpaceFilter, List adSpaces, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(query);
        try {
            if (sessionId == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, sessionId);
            }
            if (sessionId == null) {
                statement.bindNull(2);
            } else {
                statement.bindText(2, sessionId);
            }
            if (fromDate == null) {
                statement.bindNull(3);
            } else {
                statement.bindLong(3, fromDate);
            }
            if (fromDate == null) {
                statement.bindNull(4);
            } else {
                statement.bindLong(4, fromDate);
            }
            if (toDate == null) {
                statement.bindNull(5);
            } else {
                statement.bindLong(5, toDate);
            }
            if (toDate == null) {
                statement.bindNull(6);
            } else {
                statement.bindLong(6, toDate);
            }
            statement.bindLong(7, adTypeFilter);
            Iterator iterator = adTypes.iterator();
            int index = 8;
            while (iterator.hasNext()) {
                statement.bindText(index, (String) iterator.next());
                index++;
            }
            statement.bindLong(adTypeCount + 8, adSpaceFilter);
            int spaceIndex = adTypeCount + 9;
            for (String adSpace : (List<String>) adSpaces) {
                statement.bindText(spaceIndex, adSpace);
                spaceIndex++;
            }
            return statement.step() ? statement.getDouble(0) : 0.0;
        } finally {
            statement.close();
        }
    }

    /**
     * Same filters, averaging ecpm, with 0.0 when nothing matches. For ecpm values 1.2, 0.8 and
     * 2.5 the result is 1.5.
     */
    @Override
    public final Object averageEcpm(String sessionId, Long fromDate, Long toDate, List adTypes, int adTypeFilter, List adSpaces, int adSpaceFilter, AverageEcpmContinuation continuation) {
        StringBuilder builder = new StringBuilder();
        builder.append("\n" + "        SELECT COALESCE(AVG(ecpm), 0.0) FROM impressions\n" + "        WHERE (? IS NULL OR session_id = ?)\n" + "        AND (? IS NULL OR date >= ?)\n" + "        AND (? IS NULL OR date <= ?)\n" + "        AND (CASE WHEN ? = 0 THEN 1 ELSE ad_type IN (");
        int adTypeCount = adTypes.size();
        StringUtil.appendPlaceholders(builder, adTypeCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("        AND (CASE WHEN ");
        builder.append("?");
        builder.append(" = 0 THEN 1 ELSE ad_space IN (");
        int adSpaceCount = adSpaces.size();
        StringUtil.appendPlaceholders(builder, adSpaceCount);
        builder.append(")" + " END)");
        builder.append("\n");
        builder.append("    ");
        String _query_ = builder.toString();
        return DBUtil.performSuspending(
                this.__db,
                true,
                false,
                connection -> queryAverageEcpm(_query_, sessionId, fromDate, toDate, adTypeFilter, adTypes, adTypeCount, adSpaceFilter, adSpaces, connection),
                continuation
        );
    }

    /**
     * Same binding layout as queryCount, reading the average as a double.
     */
    public static final double queryAverageEcpm(String query, String sessionId, Long fromDate, Long toDate, int adTypeFilter, List adTypes,
            int adTypeCount, int adSpaceFilter, List adSpaces, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(query);
        try {
            if (sessionId == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, sessionId);
            }
            if (sessionId == null) {
                statement.bindNull(2);
            } else {
                statement.bindText(2, sessionId);
            }
            if (fromDate == null) {
                statement.bindNull(3);
            } else {
                statement.bindLong(3, fromDate);
            }
            if (fromDate == null) {
                statement.bindNull(4);
            } else {
                statement.bindLong(4, fromDate);
            }
            if (toDate == null) {
                statement.bindNull(5);
            } else {
                statement.bindLong(5, toDate);
            }
            if (toDate == null) {
                statement.bindNull(6);
            } else {
                statement.bindLong(6, toDate);
            }
            statement.bindLong(7, adTypeFilter);
            Iterator iterator = adTypes.iterator();
            int index = 8;
            while (iterator.hasNext()) {
                statement.bindText(index, (String) iterator.next());
                index++;
            }
            statement.bindLong(adTypeCount + 8, adSpaceFilter);
            int spaceIndex = adTypeCount + 9;
            for (String adSpace : (List<String>) adSpaces) {
                statement.bindText(spaceIndex, adSpace);
                spaceIndex++;
            }
            return statement.step() ? statement.getDouble(0) : 0.0;
        } finally {
            statement.close();
        }
    }

    /**
     * Counts every stored row of one ad type, with no session, date or space filter; matching is
     * exact equality on ad_type, and the read is read-only like the other queries.
     */
    @Override
    public final Object countByAdType(String adType, CountByAdTypeContinuation continuation) {
        return DBUtil.performSuspending(
                this.__db,
                true,
                false,
                connection -> queryCountByAdType("SELECT COUNT(*) FROM impressions WHERE ad_type = ?", adType, connection),
                continuation
        );
    }

    /**
     * COUNT(*) returns a single row, so the 0 fallback only covers step returning false; the value
     * is narrowed to int.
     */
    public static final int queryCountByAdType(String query, String adType, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(query);
        try {
            statement.bindText(1, adType);
            return statement.step() ? (int) statement.getLong(0) : 0;
        } finally {
            statement.close();
        }
    }

    /**
     * Sets the duration of the impression whose id equals the given id, in a writable transaction.
     * An id with no row changes nothing and raises no error. Results are handled as in insert: the
     * suspended marker passes through, otherwise Unit.
     */
    @Override
    public final Object updateDuration(String id, long duration, UpdateDurationContinuation continuation) {
        Object performSuspending = DBUtil.performSuspending(
                this.__db,
                false,
                true,
                connection -> executeUpdateDuration("UPDATE impressions SET duration = ? WHERE id = ?", duration, id, connection),
                continuation
        );
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    public static final Unit executeUpdateDuration(String query, long duration, String id, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(query);
        try {
            // Positions follow the SQL text, with duration filling the SET at 1 and id filling the
            // WHERE at 2; swapping them would bind the id as the new duration.
            statement.bindLong(1, duration);
            statement.bindText(2, id);
            statement.step();
        } finally {
            statement.close();
        }
        return Unit.INSTANCE;
    }

    /**
     * Deletes impressions dated strictly before the given value, in a writable transaction. With
     * before 1000, a row dated 999 is removed and a row dated 1000 is kept.
     */
    @Override
    public final Object deleteBefore(long before, DeleteBeforeContinuation continuation) {
        Object performSuspending = DBUtil.performSuspending(
                this.__db,
                false,
                true,
                connection -> executeDeleteBefore("DELETE FROM impressions WHERE date < ?", before, connection),
                continuation
        );
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    /**
     * The single step runs the DELETE; the statement returns no rows, so nothing is read back.
     */
    public static final Unit executeDeleteBefore(String query, long before, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(query);
        try {
            statement.bindLong(1, before);
            statement.step();
        } finally {
            statement.close();
        }
        return Unit.INSTANCE;
    }

    /**
     * Deletes up to limit rows of one ad type, oldest date first, in a writable transaction. With
     * five rows of the type and limit 3, the three earliest go and two remain; rows of other types
     * are untouched. Rows sharing a date at the cut-off are removed in an order SQLite chooses,
     * and a negative limit means no limit, so every row of the type is deleted.
     */
    @Override
    public final Object deleteOldestByAdType(String adType, int limit, DeleteOldestContinuation continuation) {
        Object performSuspending = DBUtil.performSuspending(
                this.__db,
                false,
                true,
                connection -> executeDeleteOldest("DELETE FROM impressions WHERE id IN (SELECT id FROM impressions WHERE ad_type = ? ORDER BY date ASC LIMIT ?)",
                        adType, limit, connection),
                continuation
        );
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    /**
     * Binds the ad type first and the limit second, matching their order in the subquery.
     */
    public static final Unit executeDeleteOldest(String query, String adType, int limit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(query);
        try {
            statement.bindText(1, adType);
            statement.bindLong(2, limit);
            statement.step();
        } finally {
            statement.close();
        }
        return Unit.INSTANCE;
    }
}
