// Stand-in for the Paper server API (not the real one): a configuration kept as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(values);
    }

    /** The file's keys; a missing file gives an empty configuration, an unreadable one is reported. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> root)
                root.forEach((k, v) -> config.values.put(String.valueOf(k), v));
        } catch (IOException | RuntimeException e) {
            Bukkit.getServer().report("Cannot load " + file, e);
        }
        return config;
    }
}
