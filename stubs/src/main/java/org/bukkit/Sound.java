// Stand-in for the Paper server API (not the real one): the sounds that the plug-in plays.
package org.bukkit;

public enum Sound { UI_TOAST_CHALLENGE_COMPLETE }
