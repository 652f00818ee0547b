/*
 * Runs a step script named by the calls system property against one Dart instance, which prints
 * every reply and everything Java sends. Each line is read in turn, stripped of '#' comments, and
 * has its $name references filled in from earlier replies. It is then echoed with "> " and sent to
 * the matching Dart method. Replies kept under a name live in one map for the whole run, so a
 * later step can use an earlier reply.
 */
package com.weltaza.cpm;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: plays the Dart side from the script named by -Dcalls, printing every reply and
 * everything Java sends. Steps, one a line ('#' starts a comment):
 * call CHANNEL METHOD [JSON] [> name] | listen CHANNEL | cancel CHANNEL | wait MS | leave |
 * permission granted|denied. $name puts in a kept reply.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /**
     * Group 1 is the channel, 2 the method, 3 the JSON arguments (lazy and trimmed), 4 an optional
     * name after "> ". For "call ch ping {"count":1} > r", group 3 is {"count":1} and group 4 is
     * r. With no arguments, group 3 is empty and Dart.json gives null.
     */
    private static final Pattern CALL = Pattern.compile("call (\\S+) (\\S+)\\s*(.*?)\\s*(?:> (\\w+))?");

    @Test
    public void play() throws Exception {
        String script = System.getProperty("calls");
        if (script == null) {
            throw new IllegalArgumentException("name the script: -Dcalls=examples/bridge.calls");
        }
        Dart dart = new Dart(System.out);
        Map<String, Object> kept = new HashMap<>();
        for (String raw : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            // A '#' starts a comment only at the line's start or after whitespace, so "wait 100 #
            // pause" becomes "wait 100", while a '#' inside JSON such as "a#b" is kept.
            String line = raw.replaceAll("\\s+#.*|^#.*", "").trim();
            for (Map.Entry<String, Object> k : kept.entrySet()) {
                // Substitution comes before the empty check and the matching, so a kept value,
                // written as its String.valueOf text, can fill in any part of a step.
                line = line.replace("$" + k.getKey(), String.valueOf(k.getValue()));
            }
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // Only non-call steps use the words; a step with no second word fails with an index
            // exception.
            String[] words = line.split("\\s+");
            Matcher call = CALL.matcher(line);
            if (call.matches()) {
                DartExecutor.Reply reply = dart.call(call.group(1), call.group(2), Dart.json(call.group(3)));
                // A null outcome means the wait ended, by timeout or a pending permission request,
                // so a "> name" on this step keeps nothing and a later $name stays as literal
                // text.
                if (reply.outcome == null) {
                    System.out.println("  (no reply yet)");
                } else if (call.group(4) != null) {
                    kept.put(call.group(4), reply.value);
                }
            } else if (words[0].equals("listen")) {
                dart.listen(words[1]);
            } else if (words[0].equals("cancel")) {
                dart.executor.cancel(words[1], null);
                // Pumping right away collects anything Java sends in answer to the cancel.
                dart.pump(0);
            } else if (words[0].equals("wait")) {
                dart.pump(Long.parseLong(words[1]));
            } else if (words[0].equals("leave")) {
                dart.leave();
                System.out.println("  (in picture-in-picture: " + dart.activity.isInPictureInPictureMode() + ")");
            } else if (words[0].equals("permission")) {
                dart.answerPermission(words[1].equals("granted"));
            } else {
                throw new IllegalArgumentException("unknown step: " + line);
            }
        }
    }
}
