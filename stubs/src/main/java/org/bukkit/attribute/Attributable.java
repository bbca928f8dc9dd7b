// Stand-in for the Bukkit server API: something that holds attributes, such as a player.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
