/*
 * While open, every byte written to System.out is copied both into a buffer and to the previous
 * stream. close restores System.out, so open it in try-with-resources.
 */
package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Keeps what is printed to System.out (the stand-ins' lines) while it still goes to the console. */
public final class Stdout implements AutoCloseable {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream kept = new ByteArrayOutputStream();

    public Stdout() {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                kept.write(b);
                original.write(b);
            }
        }, true));
    }

    public synchronized String text() {
        // Decoding happens at read time, so a UTF-8 character written byte by byte still comes out
        // whole.
        return kept.toString(StandardCharsets.UTF_8);
    }

    /** The printed lines that start with prefix. */
    public long count(String prefix) {
        // Counts lines, not occurrences; e.g. text "ab\nac\nb" with prefix "a" gives 2.
        return text().lines().filter(line -> line.startsWith(prefix)).count();
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
