// Stand-in for the Paper server API (not the real one): handlers run from the lowest priority up.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
