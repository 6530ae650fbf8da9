// Stand-in for the Bukkit API: the parsed plugin.yml, only the entries this plug-in and the stand-in server use.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<String>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<String, Map<String, Object>>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // The name is kept as written, spaces included, and a missing key becomes the text "null";
        // Bukkit replaces spaces with underscores and throws InvalidDescriptionException when the
        // name, version or main is missing.
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        if (map.get("author") != null) {
            this.authors.add(String.valueOf(map.get("author")));
        }
        if (map.get("authors") instanceof List) {
            for (Object author : (List<Object>) map.get("authors")) {
                this.authors.add(String.valueOf(author));
            }
        }
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) map.get("commands")).entrySet()) {
                Map<String, Object> values = entry.getValue() instanceof Map
                        ? (Map<String, Object>) entry.getValue() : new LinkedHashMap<String, Object>();
                this.commands.put(entry.getKey(), values);
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public String getMain() {
        return this.main;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(this.authors);
    }

    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(this.commands);
    }

    public String getFullName() {
        return this.name + " v" + this.version;
    }
}
