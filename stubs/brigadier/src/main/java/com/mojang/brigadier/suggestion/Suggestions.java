// Stand-in for Brigadier's Suggestions: the texts a provider suggested, kept as plain strings.
package com.mojang.brigadier.suggestion;

public final class Suggestions {
}
