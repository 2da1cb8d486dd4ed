// Stand-in for Brigadier's Suggestions: the texts a provider suggested, kept as plain strings.
package com.mojang.brigadier.suggestion;

import java.util.List;

public final class Suggestions {

    private final List<String> list;

    Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
