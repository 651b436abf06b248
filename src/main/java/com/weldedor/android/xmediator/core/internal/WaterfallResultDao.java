/*
 * Stores and reads waterfall results through Room and also trims the impression_details table.
 * Each repository method wraps one SQL statement in DBUtil.performSuspending. It passes a lambda
 * that calls a static helper, and the helper prepares the statement on the supplied connection,
 * binds parameters by position, steps through the rows and closes the statement in finally. Reads
 * run read-only without a transaction, while insert and both trims run as writes inside a
 * transaction. Results come back as WaterfallResultEntry lists, float lists or scalars, and
 * single-row lookups give null when nothing matches.
 */
package com.weldedor.android.xmediator.core.internal;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.drabenex.xmediator.core.infrastructure.room.XMediatorDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Dao for waterfall result storage.
 */
public final class WaterfallResultDao implements WaterfallResultRepository {
    /**
     * Every query and write goes through this database via DBUtil.performSuspending, which
     * supplies the connection each helper uses.
     */
    public final RoomDatabase database;
    /**
     * Created once per DAO; insert hands all column binding for a WaterfallResultRecord to it.
     */
    public final WaterfallResultInsertAdapter insertAdapter;

    public WaterfallResultDao(XMediatorDatabase_Impl database) {
        this.database = database;
        insertAdapter = new WaterfallResultInsertAdapter();
    }

    /**
     * Binds adUnit, then sessionCounter on both sides of range, so the window runs from
     * sessionCounter minus range inclusive up to sessionCounter exclusive. For example, counter 10
     * with range 3 returns sessions 7, 8 and 9 in timestamp order and never the current session.
     * Columns are read by positions 0 to 3, so they must stay in the same order as the select
     * list.
     */
    public static final List<WaterfallResultEntry> queryResultsInSessionRange(String sql, String adUnit, long sessionCounter,
            int range, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        List<WaterfallResultEntry> list;
        try {
            statement.bindText(1, adUnit);
            statement.bindLong(2, sessionCounter);
            statement.bindLong(3, range);
            statement.bindLong(4, sessionCounter);
            list = new ArrayList<>();
            while (statement.step()) {
                // The stored ecpm is read as a double and narrowed to float, which can drop
                // precision.
                float ecpm = (float) statement.getDouble(0);
                String network = statement.getText(1);
                long session = statement.getLong(2);
                long timestamp = statement.getLong(3);
                list.add(new WaterfallResultEntry(ecpm, network, session, timestamp));
            }
        } finally {
            statement.close();
        }
        return list;
    }

    @Override
    public final Object insert(WaterfallResultRecord result, Continuation<? super Unit> continuation) {
        Object outcome = DBUtil.performSuspending(database, false, true,
                connection -> insertResult(this, result, connection), continuation);
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        return Unit.INSTANCE;
    }

    /**
     * The static body of the insert lambda; it receives the DAO explicitly so it can reach the
     * insert adapter.
     */
    public static final Unit insertResult(WaterfallResultDao dao, WaterfallResultRecord result, SQLiteConnection connection) {
        dao.insertAdapter.insert(connection, result);
        return Unit.INSTANCE;
    }

    @Override
    public final Object getEcpms(String adUnit, long minTimestamp, Continuation<? super List<Float>> continuation) {
        return DBUtil.performSuspending(database, true, false,
                connection -> queryEcpms("select ecpm from waterfall_results where ad_unit = ? and timestamp >= ? order by timestamp asc",
                adUnit, minTimestamp, connection), continuation);
    }

    public static final List<Float> queryEcpms(String sql, String adUnit, long minTimestamp, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        List<Float> list;
        try {
            statement.bindText(1, adUnit);
            statement.bindLong(2, minTimestamp);
            list = new ArrayList<>();
            while (statement.step()) {
                // Each row has only the ecpm column, which is narrowed to float as in the entry
                // queries.
                list.add((float) statement.getDouble(0));
            }
        } finally {
            statement.close();
        }
        return list;
    }

    @Override
    public final Object getLatestSessionCounter(Continuation<? super Long> continuation) {
        return DBUtil.performSuspending(database, true, false,
                connection -> queryLatestSessionCounter("select session_counter from waterfall_results order by timestamp desc limit 1", connection),
                continuation);
    }

    public static final Long queryLatestSessionCounter(String sql, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            // Gives null when the table is empty or that row's session_counter is NULL. Checking
            // isNull first keeps a NULL from being read back as 0.
            return statement.step() && !statement.isNull(0) ? Long.valueOf(statement.getLong(0)) : null;
        } finally {
            statement.close();
        }
    }

    @Override
    public final Object getResultsBySession(String adUnit, long sessionCounter, int limit,
            Continuation<? super List<WaterfallResultEntry>> continuation) {
        return DBUtil.performSuspending(database, true, false,
                connection -> queryResultsBySession("select ecpm, network, session_counter, timestamp from waterfall_results where ad_unit = ? and session_counter = ? order by timestamp asc limit ?",
                adUnit, sessionCounter, limit, connection), continuation);
    }

    /**
     * Binds minTimestamp to the inner where and the keep count to the limit. A single step runs
     * the delete, because it returns no rows. Rows older than minTimestamp are removed even when
     * the count is not reached: keeping 100 when only 40 rows are recent leaves just those 40, and
     * a count of 0 empties the table.
     */
    public static final Unit deleteWaterfallResults(String sql, long minTimestamp, int resultsToKeep, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindLong(1, minTimestamp);
            statement.bindLong(2, resultsToKeep);
            statement.step();
        } finally {
            statement.close();
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object getLatestTimestamp(String adUnit, Continuation<? super Long> continuation) {
        return DBUtil.performSuspending(database, true, false,
                connection -> queryLatestTimestamp("select timestamp from waterfall_results where ad_unit = ? order by timestamp desc limit 1",
                adUnit, connection), continuation);
    }

    public static final Long queryLatestTimestamp(String sql, String adUnit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindText(1, adUnit);
            return statement.step() && !statement.isNull(0) ? Long.valueOf(statement.getLong(0)) : null;
        } finally {
            statement.close();
        }
    }

    // Keeps only the newest rows at or after the given timestamp, up to the given count.
    @Override
    public final Object trimImpressionDetails(int impressionsToKeep, long impressionMinTimestamp, Continuation<? super Unit> continuation) {
        // Uses the same write transaction and suspension-marker handling as insert, but on
        // impression_details. The arguments are swapped so that the timestamp binds first,
        // matching the placeholder order in the helper.
        Object outcome = DBUtil.performSuspending(database, false, true,
                connection -> deleteImpressionDetails("delete from  impression_details \n                        where id NOT IN (\n                            select id from impression_details \n                            where timestamp >= ?\n                            order by timestamp desc limit ?)",
                impressionMinTimestamp, impressionsToKeep, connection), continuation);
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object getResultsInSessionRange(String adUnit, long sessionCounter, int range,
            Continuation<? super List<WaterfallResultEntry>> continuation) {
        // Reads the sessions before sessionCounter for one ad unit; queryResultsInSessionRange
        // works out the window bounds.
        return DBUtil.performSuspending(database, true, false,
                connection -> queryResultsInSessionRange("select ecpm, network, session_counter, timestamp from waterfall_results where ad_unit = ? and session_counter >= (? - ?) and session_counter < ? order by timestamp asc",
                adUnit, sessionCounter, range, connection), continuation);
    }

    /**
     * Binds in placeholder order: ad unit, session, then limit. The limit is bound as a long, and
     * in SQLite a negative LIMIT removes the cap.
     */
    public static final List<WaterfallResultEntry> queryResultsBySession(String sql, String adUnit, long sessionCounter,
            int limit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        List<WaterfallResultEntry> list;
        try {
            statement.bindText(1, adUnit);
            statement.bindLong(2, sessionCounter);
            statement.bindLong(3, limit);
            list = new ArrayList<>();
            while (statement.step()) {
                float ecpm = (float) statement.getDouble(0);
                String network = statement.getText(1);
                long session = statement.getLong(2);
                long timestamp = statement.getLong(3);
                list.add(new WaterfallResultEntry(ecpm, network, session, timestamp));
            }
        } finally {
            statement.close();
        }
        return list;
    }

    @Override
    public final Object getRecentResults(String adUnit, int limit, Continuation<? super List<WaterfallResultEntry>> continuation) {
        return DBUtil.performSuspending(database, true, false,
                connection -> queryRecentResults("select ecpm, network, session_counter, timestamp from waterfall_results where ad_unit = ? order by timestamp desc limit ?",
                adUnit, limit, connection), continuation);
    }

    public static final List<WaterfallResultEntry> queryRecentResults(String sql, String adUnit, int limit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        List<WaterfallResultEntry> list;
        try {
            statement.bindText(1, adUnit);
            statement.bindLong(2, limit);
            list = new ArrayList<>();
            while (statement.step()) {
                float ecpm = (float) statement.getDouble(0);
                String network = statement.getText(1);
                long session = statement.getLong(2);
                long timestamp = statement.getLong(3);
                list.add(new WaterfallResultEntry(ecpm, network, session, timestamp));
            }
        } finally {
            statement.close();
        }
        return list;
    }

    @Override
    public final Object countResults(long sessionCounter, String adUnit, Continuation<? super Long> continuation) {
        return DBUtil.performSuspending(database, true, false,
                connection -> queryResultCount("select count(*) from waterfall_results where session_counter = ? and ad_unit = ?", sessionCounter, adUnit,
                connection), continuation);
    }

    public static final long queryResultCount(String sql, long sessionCounter, String adUnit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindLong(1, sessionCounter);
            statement.bindText(2, adUnit);
            // count(*) without grouping yields one row, so the 0 fallback only covers a step that
            // returns no row.
            return statement.step() ? statement.getLong(0) : 0L;
        } finally {
            statement.close();
        }
    }

    // Keeps only the newest rows at or after the given timestamp, up to the given count.
    @Override
    public final Object trimWaterfallResults(int resultsToKeep, long minTimestamp, Continuation<? super Unit> continuation) {
        // Passes both arguments to deleteWaterfallResults with the timestamp first, and hands back
        // the suspension marker unchanged as insert does.
        Object outcome = DBUtil.performSuspending(database, false, true,
                connection -> deleteWaterfallResults("delete from  waterfall_results \n                        where id NOT IN (\n                            select id from waterfall_results \n                            where timestamp >= ?\n                            order by timestamp desc limit ?)",
                minTimestamp, resultsToKeep, connection), continuation);
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        return Unit.INSTANCE;
    }

    /**
     * Mirrors deleteWaterfallResults for impression_details: the timestamp binds to the inner
     * where, the keep count binds to the limit, and one step runs the delete.
     */
    public static final Unit deleteImpressionDetails(String sql, long minTimestamp, int impressionsToKeep, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindLong(1, minTimestamp);
            statement.bindLong(2, impressionsToKeep);
            statement.step();
        } finally {
            statement.close();
        }
        return Unit.INSTANCE;
    }
}
