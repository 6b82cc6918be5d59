/*
 * Builds and classifies string keys for cached ad resources. buildKey makes a key from a res-5. or
 * res-6. prefix, a digest of the URL and the URL's extension. toSuccessKey and stripSuccess add
 * and remove a .success suffix, and kindOf sorts any key into a ResultKind by those prefixes and
 * suffixes.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.Digest;
import com.elvovia.ad.internal.ad.AdResource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResourceKeys {

    private static final Pattern EXTENSION_PATTERN = Pattern.compile("(\\.\\w+)$");

    @NonNull
    static int kindOf(@NonNull String key) {
        // The checks run in this order, so sdk.version and any key ending in .success are
        // classified before the resource prefixes are tested; res-5.x.success is SUCCESS, not
        // RES5.
        if (key.equals("sdk.version")) {
            return ResultKind.SDK_VERSION;
        } else if (key.endsWith(".success")) {
            return ResultKind.SUCCESS;
        } else if (isRes5(key)) {
            return ResultKind.RES5;
        } else if (isRes6(key)) {
            return ResultKind.RES6;
        } else {
            return ResultKind.OTHER;
        }
    }

    @NonNull
    public static String buildKey(@NonNull AdResource adResource) {
        String assetVersionPart = adResource.isRes5 ? "res-5." : "res-6.";
        String digest = Digest.hash(adResource.url);
        String keyBody;
        // The pattern only matches a dot and word characters at the very end, so a URL ending in
        // clip.mp4 gives the digest plus .mp4, while one ending in a query such as ?v=1 gives the
        // digest alone.
        Matcher m = ResourceKeys.EXTENSION_PATTERN.matcher(adResource.url);
        if (m.find()) {
            keyBody = digest + m.group(1);
        } else {
            keyBody = digest;
        }
        return assetVersionPart + keyBody;
    }

    public static boolean isRes5(@NonNull String key) {
        return key.startsWith("res-5.") && !key.endsWith(".success");
    }

    public static boolean isRes6(@NonNull String key) {
        return key.startsWith("res-6.") && !key.endsWith(".success");
    }

    static boolean isPlain(@NonNull String key) {
        switch (kindOf(key)) {
            case ResultKind.OTHER:
                return true;
            default:
                return false;
        }
    }

    @NonNull
    public static String toSuccessKey(@NonNull String key) {
        return key + ".success";
    }

    @NonNull
    static String stripSuccess(@NonNull String key) {
        // Removes the last 8 characters, the length of .success, so the key must end in that
        // suffix, as keys from toSuccessKey do.
        return key.substring(0, key.length() - 8);
    }

    static final class ResultKind {
        public static final int OTHER = 1;
        public static final int SDK_VERSION = 2;
        public static final int RES5 = 3;
        public static final int RES6 = 4;
        public static final int SUCCESS = 5;
        public static final int EXTRA = 6;
        private static final int[] VALUES = new int[]{OTHER, SDK_VERSION, RES5, RES6, SUCCESS, EXTRA};

        public static int[] values() {
            // Returns a copy so callers cannot alter the shared array.
            return VALUES.clone();
        }

        protected ResultKind(){}
    }
}
