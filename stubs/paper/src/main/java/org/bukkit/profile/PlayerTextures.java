// Stand-in for Bukkit's PlayerTextures: only the members TAERRA calls.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();
}
