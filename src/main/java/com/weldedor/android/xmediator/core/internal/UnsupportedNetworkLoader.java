/*
 * An adapter loader that ignores the network it is given and always returns an Either error of
 * UnsupportedType, so it never yields an adapter.
 */
package com.weldedor.android.xmediator.core.internal;

import com.drabenex.xmediator.core.domain.core.Either;
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError;
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork;

public final class UnsupportedNetworkLoader implements AdapterLoader {
    @Override
    public final Object loadAdapter(ServerBidderNetwork network) {
        return new Either.Error<>(AdapterLoadError.UnsupportedType.INSTANCE);
    }
}
