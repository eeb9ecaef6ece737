package dev.obbetix.mastercosmetics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Starts the packaged plug-in jar in the stand-in server, in a folder of its own, as a server owner
 * would, and runs console lines, answering what they printed.
 */
final class TestServer {

    static final File PLUGIN = new File("target/MasterCosmetics-1.0.0.jar");
    static final File MYTHIC = new File("stubs/mythicmobs/target/MythicMobs.jar");

    private final File                  root;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer               server;

    TestServer(File root) { this.root = root; }

    /**
     * Writes plugins/MasterCosmetics/config.yml before the start: the bundled one, changed by edit.
     */
    TestServer config(UnaryOperator<String> edit) {
        try {
            File file = new File(root, "plugins/MasterCosmetics/config.yml");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), edit.apply(Files.readString(Path.of("src/main/resources/config.yml"))));
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bundled config.yml with these cosmetics in place of its own. */
    TestServer cosmetics(String yaml) {
        return config(c -> c.substring(0, c.indexOf("\ncosmetics:")) + "\ncosmetics:\n" + yaml);
    }

    String start(File... jars) throws IOException {
        output.reset();
        server = new StandInServer(root, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start(List.of(jars));
        return output.toString(StandardCharsets.UTF_8);
    }

    String run(String... lines) {
        output.reset();
        for (String line : lines) server.console(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    String stop() {
        output.reset();
        server.stop();
        return output.toString(StandardCharsets.UTF_8);
    }

    File playerFile(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new File(root, "plugins/MasterCosmetics/playerdata/" + uuid + ".yml");
    }

    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
