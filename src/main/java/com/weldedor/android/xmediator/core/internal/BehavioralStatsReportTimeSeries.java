/*
 * Holds two report maps, one keyed by Long and lastSessionReports keyed by String, and prints
 * both; it defines no equals, so instances compare by identity.
 */
package com.weldedor.android.xmediator.core.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BehavioralStatsReportTimeSeries {
    public final Map<Long, BehavioralStatsReport> reports;
    public final LinkedHashMap<String, BehavioralStatsReport> lastSessionReports;

    public BehavioralStatsReportTimeSeries(Map<Long, BehavioralStatsReport> reports, LinkedHashMap<String, BehavioralStatsReport> lastSessionReports) {
        this.reports = reports;
        this.lastSessionReports = lastSessionReports;
    }

    public final String toString() {
        return "BehavioralStatsReportTimeSeries(reports=" + this.reports + ", lastSessionReports=" + this.lastSessionReports + ')';
    }
}
