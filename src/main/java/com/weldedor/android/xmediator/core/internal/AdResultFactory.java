/*
 * Builds a WaterfallContext from a WaterfallContextDto and the placement passed in, mapping nested
 * DTOs to domain objects and filling absent optional values with defaults. With no impression cap,
 * the count becomes -1 and the session length Long.MAX_VALUE milliseconds. A null or zero cooldown
 * gives FailureRetry.Disabled; otherwise a Backoff uses the cooldown as base delay and the
 * multiplier, which falls back to 1 when null or zero. A null last-resort flag reads as false, and
 * a null remote timeout stays null.
 */
package com.weldedor.android.xmediator.core.internal;

import java.util.ArrayList;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class AdResultFactory {
    public static WaterfallContext createResult(WaterfallContextDto dto, WaterfallPlacement sdkPlacement) {
        Iterable configurations = dto.getPriorityConfigurations();
        // Presizes the list to the source's size when it is a Collection, or to 10 otherwise; each
        // configuration maps to one domain entry, in source order.
        ArrayList priorityConfigurations = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(configurations, 10));
        for (PriorityConfigurationDto configuration : (Iterable<PriorityConfigurationDto>) configurations) {
            priorityConfigurations.add(configuration.toDomain());
        }
        SessionImpressionCap maxImpressionsPerSession = dto.getMaxImpressionsPerSession();
        int maxImpressions = maxImpressionsPerSession != null ? (int) maxImpressionsPerSession.getMaxImpressions() : -1;
        long sessionDurationInMilliseconds = maxImpressionsPerSession != null ? maxImpressionsPerSession.getSessionDurationInMilliseconds() : Long.MAX_VALUE;
        Long cooldown = dto.getCooldown();
        // A zero cooldown disables the retry
        Long baseDelayInMilliseconds = cooldown != null && cooldown == 0 ? null : cooldown;
        Long multiplier = dto.getMultiplier();
        long backoffMultiplier = multiplier == null || multiplier == 0 ? 1 : multiplier;
        // For example, cooldown 500 with multiplier 0 gives Backoff(500, 1), while cooldown 0
        // gives Disabled.
        FailureRetry eventualFailureRetry = baseDelayInMilliseconds == null
                ? FailureRetry.Disabled.INSTANCE
                : new FailureRetry.Backoff(baseDelayInMilliseconds, backoffMultiplier);

        String name = dto.getName();
        Map<String, Object> metadata = dto.getMetadata();
        PhaseDto adPhase = dto.getPhase();
        PhaseResult phase = adPhase != null ? adPhase.toDomain() : null;
        Boolean fallback = dto.getLastResortFallback();

        boolean isLastResortFallback = fallback != null && fallback;

        FallbackPolicy fallbackPolicy = new FallbackPolicy(dto.getFallbackPolicy());

        Long remoteRequestTimeoutInMilliseconds = dto.getRemoteRequestTimeoutInMilliseconds();
        Duration remoteRequestTimeout = remoteRequestTimeoutInMilliseconds != null ? Duration.box_impl(DurationKt.toDuration(remoteRequestTimeoutInMilliseconds.longValue(), DurationUnit.MILLISECONDS)) : null;

        return new WaterfallContext(
                name,
                sdkPlacement,
                priorityConfigurations,
                maxImpressions,
                sessionDurationInMilliseconds,
                eventualFailureRetry,
                metadata,
                phase,
                isLastResortFallback,
                fallbackPolicy,
                remoteRequestTimeout
        );
    }
}
