package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * One ad and the resources (movie, images) it shows.
 */
public final class Ad {
    @NonNull
    public final List<AdResource> resources;

    public Ad(@NonNull List<AdResource> resources) {
        this.resources = resources;
    }
}
