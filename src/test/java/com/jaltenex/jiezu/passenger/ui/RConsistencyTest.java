/*
 * Reads the R.java that aapt generated line by line, tracks which nested class each hex id belongs
 * to, and looks each id up by reflection in the committed R. It collects every missing or
 * differing id and then fails once, listing all of them.
 */
package com.jaltenex.jiezu.passenger.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/**
 * Plain JUnit (no Robolectric): every resource id that aapt generated (target/aapt-gen/.../R.java)
 * must exist in the committed R with the same value. The committed R may have more (gaps).
 */
public class RConsistencyTest {
    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
    /**
     * Only int fields with a hex value match; int[] arrays and decimal-valued fields are skipped
     * and not counted.
     */
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");

    @Test
    public void aaptIdsMatchCommittedR() throws Exception {
        Path gen = Paths.get(System.getProperty("aapt.gen.dir", "target/aapt-gen"),
                "com/jaltenex/jiezu/passenger/ui/R.java");
        assertTrue("aapt output missing: " + gen, Files.exists(gen));
        String cls = null;
        int checked = 0;
        List<String> errors = new ArrayList<>();
        for (String line : Files.readAllLines(gen, StandardCharsets.UTF_8)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) { cls = c.group(1); continue; }
            Matcher f = FIELD.matcher(line);
            if (!f.find()) continue;
            // Parsing as a long and then casting keeps the bit pattern of ids at or above
            // 0x80000000, which Integer.parseInt would reject; for example, "0x7f0b0001" gives
            // 2131427329.
            int expected = (int) Long.parseLong(f.group(2).substring(2), 16);
            try {
                // A field seen before any class line looks up R$null, which ends up reported as a
                // missing id.
                Field field = Class.forName(R.class.getName() + "$" + cls).getField(f.group(1));
                int actual = field.getInt(null);
                if (actual != expected) {
                    errors.add(String.format("R.%s.%s committed=0x%08x aapt=0x%08x", cls, f.group(1), actual, expected));
                }
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                errors.add("R." + cls + "." + f.group(1) + " is in res/ but not in the committed R");
            }
            checked++;
        }
        if (!errors.isEmpty()) fail(String.join("\n", errors));
        // This is checked after the errors, so a generated file whose lines no longer match the
        // patterns fails instead of passing with nothing compared.
        assertTrue("aapt generated no ids", checked > 0);
    }
}
