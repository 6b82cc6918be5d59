package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdSession;
import com.elvovia.ad.internal.ad.AdResource;

/**
 * A load done for one ad session: the resource (if any), the session and the priority. It stays
 * active while the session is.
 */
public final class AdLoadState {
    @Nullable
    private final AdResource resource;
    @NonNull
    private final AdSession session;
    @NonNull
    public final DownloadPriority priority;

    public AdLoadState(@Nullable AdResource resource, @NonNull AdSession session, @NonNull DownloadPriority priority) {
        this.resource = resource;
        this.session = session;
        this.priority = priority;
    }

    public boolean isActive() {
        return session.isActive();
    }

    @Nullable
    public AdResource getResource() {
        return resource;
    }
}
