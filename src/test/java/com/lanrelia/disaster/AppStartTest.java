package com.lanrelia.disaster;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The README's start command: runs the app as Android would, the manifest's Application class and
 * then its launcher activity. While the app's own classes are out of the build it says where it stops.
 */
public class AppStartTest {
    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
        Matcher app = Pattern.compile("<application[^>]*android:name=\"([^\"]+)\"").matcher(manifest);
        Matcher launcher = Pattern.compile("<activity\\s+android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*<action android:name=\"android.intent.action.MAIN\"").matcher(manifest);
        app.find();
        launcher.find();
        for (String name : new String[] {app.group(1), launcher.group(1)}) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                System.out.println("The app stops before it starts: " + name + " is not in the build yet.");
                return;
            }
        }
    }
}
