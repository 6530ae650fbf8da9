// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        this.yaml = new Yaml(options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        return values.isEmpty() ? "" : yaml.dump(values);
    }

    @Override
    public void loadFromString(String contents) {
        Object input = yaml.load(contents);
        map.clear();
        if (input instanceof Map) {
            setAll((Map<?, ?>) input);
        } else if (input != null) {
            // Bukkit throws InvalidConfigurationException for this and for YAML parse errors,
            // which this stub lets out unwrapped.
            throw new IllegalArgumentException("Top level is not a Map.");
        }
    }

    /**
     * A file that cannot be read or parsed is logged and gives an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }
}
