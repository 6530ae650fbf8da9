// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit.metadata;

public interface Metadatable {

    void setMetadata(String metadataKey, MetadataValue newMetadataValue);

    boolean hasMetadata(String metadataKey);
}
