// Stand-in for the Bukkit API, not the real one.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Object> defaults = new LinkedHashMap<>();

	/** Reads the file, where it exists, and the defaults. */
	public FileConfiguration(File file, InputStream defaults) throws IOException {
		if (file.exists()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				read(in, values);
			}
		}
		read(defaults, this.defaults);
	}

	private static void read(InputStream in, Map<String, Object> into) {
		Map<String, Object> read = new Yaml().load(in);
		if (read != null) {
			into.putAll(read);
		}
	}

	/** The file's value, else the default's; false where neither is a boolean. */
	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.containsKey(path) ? values.get(path) : defaults.get(path));
	}

	/** The keys in the file itself. */
	public Set<String> getKeys(boolean deep) {
		return values.keySet();
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.writeString(file.toPath(), new Yaml(options).dump(values));
	}
}
