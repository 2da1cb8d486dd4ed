package net.evravia.taerra.web.auth;

import java.util.Set;
import java.util.UUID;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.permission.TaerraPermission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Who is asking and what they may do: either an anonymous web visitor, or a logged-in player
 * with their permission grants.
 *
 * @param uuid the player behind the request - {@code null} for an anonymous visitor
 * @param grants the requester's taerra permission grants
 */
public record Viewer(@Nullable UUID uuid, @NotNull Set<String> grants) {

  /** The empty identity: no account, no grants. */
  public static final @NotNull Viewer ANONYMOUS = new Viewer(null, Set.of());

  /**
   * Whether a world may be shown to this identity at all.
   *
   * @param config the web grants source
   * @param worldName the world to check
   * @return whether the world is enabled and either public or granted
   */
  public boolean canSee(final @NotNull TaerraConfig config, final @NotNull String worldName) {
    // A world must be enabled even for holders of its permission. A private world additionally
    // needs that world's own permission node.
    return config.worldEnabled(worldName) && (!config.worldPrivate(worldName) || this.grants.contains(TaerraConfig.worldPermission(worldName)));
  }

  /**
   * Whether the requester holds the mod grant, i.e. is a player whose client speaks the
   * plugin channel.
   *
   * @return whether mod-only fields may be served
   */
  public boolean usesMod() {
    // This is a plain lookup of the "taerra.mod" node. It is granted by WebGrants.of only while
    // the client listens on the channel.
    return this.grants.contains(WebGrants.MOD);
  }

  /** Whether the requester may teleport from the web. */
  public boolean canTeleport() {
    return this.grants.contains(TaerraPermission.WEB_TELEPORT.node());
  }

  /** Whether the requester may edit markers. */
  public boolean canEditMarkers() {
    return this.grants.contains(TaerraPermission.WEB_MARKERS.node());
  }

  /** Whether the requester may create private marker groups. */
  public boolean canCreatePrivateGroups() {
    return this.grants.contains(TaerraPermission.WEB_MARKERS_PRIVATE.node());
  }

  /** Whether the requester may keep personal markers - only possible with an account. */
  public boolean canKeepPersonalMarkers() {
    // The account check stands apart from the grant, so a Viewer built with grants but no UUID is
    // still refused.
    return this.uuid != null && this.grants.contains(TaerraPermission.WEB_MARKERS_PERSONAL.node());
  }

  /** Whether server-side renders may be asked for. */
  public boolean canRender() {
    return this.grants.contains(TaerraPermission.WEB_RENDER.node());
  }

  /** Whether the requester may hide entries. */
  public boolean canHide() {
    return this.grants.contains(TaerraPermission.WEB_HIDE.node());
  }

  /** Whether the live settings may be read and changed - never anonymously. */
  public boolean canConfigure() {
    // As with personal markers, a null UUID fails whatever the grant set holds.
    return this.uuid != null && this.grants.contains(TaerraPermission.WEB_CONFIG.node());
  }

  /** Whether hidden entries may be seen. */
  public boolean canSeeHidden() {
    return this.grants.contains(TaerraPermission.WEB_SEE_HIDDEN.node());
  }

  /**
   * Whether a layer may be shown to this identity. Layers are public unless configured private,
   * in which case the layer's permission is required.
   *
   * @param config the web grants source
   * @param layerId the layer to check
   * @return whether the layer is disclosed
   */
  public boolean canSeeLayer(final @NotNull TaerraConfig config, final @NotNull String layerId) {
    // Unlike canSee, this does not check whether anything is enabled. A layer that is not private
    // is shown to everyone, including ANONYMOUS.
    return !config.layerPrivate(layerId) || this.grants.contains(TaerraConfig.layerPermission(layerId));
  }

}
