// Stand-in for the Paper server API (not the real one): a configuration file's top-level keys and values.
// Keys are plain top-level names: the plug-in reads and writes no dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public String getString(String path, String def) {
        Object v = values.get(path);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path, int def) { return values.get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return values.get(path) instanceof Number n ? n.longValue() : def; }
    public boolean getBoolean(String path, boolean def) { return values.get(path) instanceof Boolean b ? b : def; }

    /** A list, or null when the key is missing or holds no list. A list of maps comes back as Maps. */
    public List<?> getList(String path) { return values.get(path) instanceof List<?> l ? l : null; }

    /** The list's plain values as strings; empty when the key is missing. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null)
            for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean) result.add(o.toString());
        return result;
    }

    /** A null value removes the key. */
    public void set(String path, Object value) {
        if (value == null) values.remove(path); else values.put(path, value);
    }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString());
    }

    public abstract String saveToString();
}
