package com.ralnevan.ww.android.network.util;

public final class UrlUtil {
    /**
     * Joins URL parts with single slashes, skipping null and empty parts; a part that is itself an
     * absolute URL (http or https) starts over. For example ("http://h/bank", "app", "session")
     * gives "http://h/bank/app/session", and ("http://h", "/p") gives "http://h/p".
     */
    public static String buildUrl(String... parts) {
        StringBuilder url = new StringBuilder();
        for (String part : parts) {
            // A null endpoint or app key therefore adds no empty segment.
            if (part == null || part.length() == 0) {
                continue;
            }
            if (part.startsWith("http://") || part.startsWith("https://")) {
                url.setLength(0);
            } else if (url.length() > 0) {
                boolean slashBefore = url.charAt(url.length() - 1) == '/';
                boolean slashAfter = part.charAt(0) == '/';
                if (slashBefore && slashAfter) {
                    // Only one slash is removed, so ("a/", "//b") gives "a//b".
                    part = part.substring(1);
                } else if (!slashBefore && !slashAfter) {
                    url.append('/');
                }
            }
            url.append(part);
        }
        return url.toString();
    }
}
