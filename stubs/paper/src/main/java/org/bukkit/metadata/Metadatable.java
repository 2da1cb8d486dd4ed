// Stand-in for Bukkit's Metadatable: an object carrying plugin metadata values.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String key);
}
