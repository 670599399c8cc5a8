package info.selmevia.taskmanager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;

/**
 * Reads a /proc stat file token by token: each line is a row of space-separated columns. The
 * next* methods read the current row's columns in order and fail with a ProtocolException past
 * its end or on a column that is not a number; finishLine skips the rest of the row. Blank lines
 * are skipped.
 */
public class ProcFileReader implements Closeable {
    private final BufferedReader reader;
    private String[] tokens;
    private int index;

    public ProcFileReader(InputStream stream) {
        reader = new BufferedReader(new InputStreamReader(stream));
    }

    private void loadLine() throws IOException {
        while (tokens == null) {
            String line = reader.readLine();
            if (line == null) {
                return;
            }
            line = line.trim();
            if (line.length() > 0) {
                tokens = line.split("\\s+");
                index = 0;
            }
        }
    }

    /** True while a row remains, the current one included. */
    public boolean hasMoreData() throws IOException {
        loadLine();
        return tokens != null;
    }

    public String nextString() throws IOException {
        loadLine();
        if (tokens == null) {
            throw new ProtocolException("End of file");
        }
        if (index >= tokens.length) {
            throw new ProtocolException("End of line");
        }
        return tokens[index++];
    }

    public long nextLong() throws IOException {
        String token = nextString();
        try {
            return Long.parseLong(token);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Not a number: " + token);
        }
    }

    public int nextInt() throws IOException {
        long value = nextLong();
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new ProtocolException("Not an int: " + value);
        }
        return (int) value;
    }

    /** Drops what is left of the current row; the next read starts at the next row. */
    public void finishLine() {
        tokens = null;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
