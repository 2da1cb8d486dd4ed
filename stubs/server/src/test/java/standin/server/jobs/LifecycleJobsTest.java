package standin.server.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S1 load, enable and disable; S17 the render queue carried over to the next start. */
class LifecycleJobsTest {

    @TempDir
    Path folder;

    @Test
    void queuedTilesSurviveARestart() throws Exception {
        try (ServerProcess server = new ServerProcess(this.folder, "worlds:\n- minecraft:overworld\n")) {
            server.await("Enabled in");
            try (LinkPlayer player = server.join("Builder")) {
                player.send("{\"type\":\"block\",\"action\":\"place\",\"world\":\"world\",\"x\":3,\"y\":120,\"z\":3,\"block\":\"minecraft:stone\"}");
                Thread.sleep(500);
            }
            server.console("stop");
            server.await("Saved ");
        }
        assertTrue(Files.exists(this.folder.resolve("plugins/TAERRA/cache/dirty-tiles.json")));
        try (ServerProcess again = new ServerProcess(this.folder, "")) {
            again.await("Resuming ");
        }
    }
}
