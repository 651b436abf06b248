package com.weldedor.android.xmediator.core.internal;

import java.util.ArrayList;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class AdResultFactory {
    /**
     * Builds a WaterfallContext from the DTO. Missing optional fields get fixed defaults: no
     * impression cap gives -1 impressions over Long.MAX_VALUE ms, no cooldown disables retry, and
     * no fallback flag means false.
     */
    public static WaterfallContext createResult(WaterfallContextDto adPercent, WaterfallPlacement sdkPlacement) {
        Iterable configurations = adPercent.getPriorityConfigurations();
        // Presized to the collection's size, or to 10 when the iterable is not a Collection.
        ArrayList priorityConfigurations = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(configurations, 10));
        for (PriorityConfigurationDto configuration : (Iterable<PriorityConfigurationDto>) configurations) {
            priorityConfigurations.add(configuration.toDomain());
        }
        SessionImpressionCap maxImpressionsPerSession = adPercent.getMaxImpressionsPerSession();
        // The long cap is narrowed to int, so counts above Integer.MAX_VALUE wrap.
        int maxImpressions = maxImpressionsPerSession != null ? (int) maxImpressionsPerSession.getMaxImpressions() : -1;
        SessionImpressionCap maxImpressionsPerSession2 = adPercent.getMaxImpressionsPerSession();
        long sessionDurationInMilliseconds = maxImpressionsPerSession2 != null ? maxImpressionsPerSession2.getSessionDurationInMilliseconds() : Long.MAX_VALUE;
        Long cooldown = adPercent.getCooldown();
        // A zero cooldown disables the retry
        Long baseDelayInMilliseconds = cooldown != null && cooldown.longValue() == 0 ? null : adPercent.getCooldown();
        Long multiplier = adPercent.getMultiplier();
        // A null or zero multiplier becomes 1, so a cooldown of 500 with no multiplier gives
        // Backoff(500, 1).
        long backoffMultiplier = (multiplier != null && multiplier.longValue() == 0) || adPercent.getMultiplier() == null
                ? 1
                : adPercent.getMultiplier().longValue();
        // A null cooldown also lands here as Disabled.
        FailureRetry eventualFailureRetry = baseDelayInMilliseconds == null
                ? FailureRetry.Disabled.INSTANCE
                : new FailureRetry.Backoff(baseDelayInMilliseconds, backoffMultiplier);

        String name = adPercent.getName();
        Map<String, Object> metadata = adPercent.getMetadata();
        PhaseDto adPhase = adPercent.getPhase();
        PhaseResult phase = adPhase != null ? adPhase.toDomain() : null;
        Boolean fallback = adPercent.getLastResortFallback();

        boolean isLastResortFallback = fallback != null ? fallback.booleanValue() : false;

        FallbackPolicy fallbackPolicy = new FallbackPolicy(adPercent.getFallbackPolicy());

        Long remoteRequestTimeoutInMilliseconds = adPercent.getRemoteRequestTimeoutInMilliseconds();
        // Stays null when the DTO has no timeout, rather than becoming a zero Duration.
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
