/*
 * A stand-in for the ad server (an outside service that is not part of this project). It serves
 * ads from local files: the folder named by the system property "tutoads.server.dir" holds one
 * JSON ad description per file, named by ad type: rewarded*.json (1), interstitial*.json (2),
 * panel*.json (3). nextAd gives the files of a type one after the other, in name order, starting
 * over after the last; null when the folder or a file of the type is missing.
 */
package com.seltevel.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

public class LocalAdServer {
    private static final HashMap<Integer, Integer> next_index = new HashMap<>();

    public static synchronized String nextAd(int ad_type) throws IOException {
        String dir = System.getProperty("tutoads.server.dir");
        String prefix = prefixOf(ad_type);
        if (dir == null || prefix == null)
            return null;

        File[] files = new File(dir).listFiles((folder, name) -> name.startsWith(prefix) && name.endsWith(".json"));
        if (files == null || files.length == 0)
            return null;
        Arrays.sort(files);

        int index = next_index.getOrDefault(ad_type, 0) % files.length;
        next_index.put(ad_type, index + 1);
        return new String(Files.readAllBytes(files[index].toPath()), StandardCharsets.UTF_8);
    }

    private static String prefixOf(int ad_type) {
        switch (ad_type) {
            case 1: return "rewarded";
            case 2: return "interstitial";
            case 3: return "panel";
            default: return null;
        }
    }
}
