// Stand-in for the Paper server API (not the real one): the game rules that the plug-in sets.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning");
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory");
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements");
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick");
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fallDamage");

    private final String name;

    private GameRule(String name) { this.name = name; }

    public String getName() { return name; }
}
