// Stand-in for the Config.ini reader of the splash/purchase SDK, which cannot be had: a small INI
// reader for "[SECTION]" headers and "key=value" lines.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ConfigLoader
{
    /** Values by section + "\n" + key. */
    private Hashtable values = new Hashtable();
    /** Section of the lines read last. */
    private String section = "";

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        is.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Reads one line text[start,end): a "[SECTION]" header or a "key=value" entry. Blank lines and
     * lines starting with ';' or '#' are skipped.
     */
    public void parseLine(String text, int start, int end) {
        String line = text.substring(start, end).trim();
        if (line.length() == 0 || line.charAt(0) == ';' || line.charAt(0) == '#') {
            return;
        }
        if (line.charAt(0) == '[' && line.endsWith("]")) {
            section = line.substring(1, line.length() - 1).trim();
            return;
        }
        int eq = line.indexOf('=');
        if (eq > 0) {
            values.put(section + "\n" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    /**
     * Integer value of key in section; 0 for a missing or non-numeric key.
     */
    public int getInt(String section, String key) {
        String value = (String) values.get(section + "\n" + key);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
