// Stand-in server: an online player joined over the game link; its output goes back as JSON lines.
package standin.server.player;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerProfile;
import standin.server.StandInMessenger;
import standin.server.StandInServer;

public final class StandInPlayer extends CraftPlayer {
    /** A profile without skin: offline-mode players have none. */
    private static final PlayerProfile PROFILE = () -> () -> null;

    private final StandInServer server;
    private final Consumer<JsonObject> link;
    private final String name;
    private final UUID uuid;
    private final Locale locale;
    private final PersistentDataContainer data;
    private final long lastLogin = System.currentTimeMillis();
    private final PlayerScheduler scheduler;
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    /** What the console's effect, vanish, permission and listing commands set. */
    private final Set<PotionEffectType> effects = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean vanished;
    private volatile boolean listed = true;

    StandInPlayer(StandInServer server, Consumer<JsonObject> link, String name, UUID uuid, Locale locale,
                  Location location, PersistentDataContainer data) {
        super(new ServerPlayer());
        this.server = server;
        this.link = link;
        this.name = name;
        this.uuid = uuid;
        this.locale = locale;
        this.location = location;
        this.data = data;
        this.scheduler = new PlayerScheduler(server);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public boolean isAllowingServerListings() {
        return listed;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return PROFILE;
    }

    @Override
    public boolean isBanned() {
        // Always false in this stub; a real server checks the player against its ban list.
        return false;
    }

    @Override
    public long getLastLogin() {
        return lastLogin;
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        final Permission registered = server.getPluginManager().getPermission(permission);
        return registered != null ? hasPermission(registered) : permissions.getOrDefault(permission, isOp());
    }

    @Override
    public boolean hasPermission(Permission permission) {
        final Boolean set = permissions.get(permission.getName());
        if (set != null) {
            return set;
        }
        return switch (permission.getDefault()) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> isOp();
            case NOT_OP -> !isOp();
        };
    }

    /**
     * Renders the message in the player's locale as plain text and sends it as a `message` line; the URLs the
     * message opens when clicked (e.g. the /taerra login link) follow in `links`, since plain text drops them.
     */
    @Override
    public void sendMessage(Component message) {
        final Component rendered = GlobalTranslator.render(message, locale);
        final JsonObject line = new JsonObject();
        line.addProperty("type", "message");
        line.addProperty("text", PlainTextComponentSerializer.plainText().serialize(rendered));
        final JsonArray links = new JsonArray();
        addLinks(rendered, links);
        if (!links.isEmpty()) {
            line.add("links", links);
        }
        link.accept(line);
    }

    private static void addLinks(Component component, JsonArray links) {
        final ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL) {
            links.add(click.value());
        }
        if (component instanceof TranslatableComponent translatable) {
            translatable.arguments().forEach(argument -> addLinks(argument.asComponent(), links));
        }
        component.children().forEach(child -> addLinks(child, links));
    }

    /** As Paper: only channels the server registered for outgoing messages, and only when the client listens on them. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!((StandInMessenger) server.getMessenger()).isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered outgoing channel " + channel);
        }
        if (!channels.contains(channel)) {
            return;
        }
        final JsonObject line = new JsonObject();
        line.addProperty("type", "payload");
        line.addProperty("channel", channel);
        line.addProperty("data", Base64.getEncoder().encodeToString(message));
        link.accept(line);
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return Collections.unmodifiableSet(channels);
    }

    /** Adds a channel the client listens on; false if it already did. */
    boolean addChannel(String channel) {
        return channels.add(channel);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        // Only the field changes here; Paper's CraftPlayer fires a cancellable
        // PlayerGameModeChangeEvent and updates the client.
        this.gameMode = gameMode;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.contains(type);
    }

    public void setEffect(PotionEffectType type, boolean active) {
        if (active) {
            effects.add(type);
        } else {
            effects.remove(type);
        }
    }

    /** Set as a permissions plugin would set it; it wins over the permission's default. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        // Only the vanished key has a value here, true while setVanished holds it; Bukkit returns
        // whatever plugins stored with setMetadata.
        return key.equals("vanished") && vanished ? List.of(() -> true) : List.of();
    }

    /** Set as a vanish plugin marks its vanished players. */
    public void setVanished(boolean vanished) {
        this.vanished = vanished;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /** Moves the player without telling the client (the client moved). */
    void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public float getYaw() {
        return location.getYaw();
    }

    @Override
    public float getPitch() {
        return location.getPitch();
    }

    /** Moves the player and sends the client a `teleport` line. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause) {
        // No PlayerTeleportEvent fires and the future always completes true, unlike Paper, where a
        // cancelled teleport completes false.
        this.location = location;
        link.accept(position("teleport"));
        return CompletableFuture.completedFuture(true);
    }

    /** A line of the given type with the player's world, x, y, z and yaw. */
    JsonObject position(String type) {
        final Location at = location;
        final JsonObject line = new JsonObject();
        line.addProperty("type", type);
        line.addProperty("world", at.getWorld().getName());
        line.addProperty("x", at.getX());
        line.addProperty("y", at.getY());
        line.addProperty("z", at.getZ());
        line.addProperty("yaw", at.getYaw());
        return line;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /** The player left: its entity tasks retire. */
    void remove() {
        scheduler.retire();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInPlayer that && uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
