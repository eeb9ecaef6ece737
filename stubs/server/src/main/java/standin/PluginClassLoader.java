// Stand-in for a Minecraft server's plug-in loader: one per plug-in jar.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads a jar's own classes itself, then those of the other plug-ins, then the server's, so
 * plug-ins see each other's classes as on a real server.
 */
public class PluginClassLoader extends URLClassLoader {

    public final StandInServer              server;
    public final Map<String, Object>        description;
    public final String                     name;
    public final File                       dataFolder;
    public final Logger                     logger   = Logger.getAnonymousLogger();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    JavaPlugin                              plugin;
    boolean                                 enabled;

    PluginClassLoader(StandInServer server, File jar, File pluginsFolder) throws IOException {
        super(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        this.server = server;
        // plugin.yml is read from this jar alone, never through the parent.
        URL yml = findResource("plugin.yml");
        if (yml == null) throw new IOException(jar + " holds no plugin.yml");
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(in);
        }
        // No check here: Bukkit rejects a plugin.yml without a name, while this gives a null name.
        name       = (String) description.get("name");
        dataFolder = new File(pluginsFolder, name);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { server.print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /**
     * Only softdepend is read; Bukkit also orders plug-ins by depend and loadbefore.
     */
    @SuppressWarnings("unchecked")
    List<String> softDepend() {
        return (List<String>) description.getOrDefault("softdepend", List.of());
    }

    /**
     * Own classes come before the server's; Spigot asks the server's loader first.
     */
    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(className)) {
            Class<?> c = findOwn(className);
            for (PluginClassLoader other : server.loaders())
                if (c == null && other != this) c = other.findOwn(className);
            return c != null ? c : super.loadClass(className, resolve);
        }
    }

    private Class<?> findOwn(String className) {
        Class<?> c = findLoadedClass(className);
        if (c != null || findResource(className.replace('.', '/') + ".class") == null) return c;
        try {
            return findClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
