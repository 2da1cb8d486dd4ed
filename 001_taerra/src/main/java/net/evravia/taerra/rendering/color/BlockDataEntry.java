package net.evravia.taerra.rendering.color;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the block data resource ({@code block_data.json} - block colors
 * and structural shape in a single file): { "top": "#RRGGBB", "side": "#RRGGBB",
 * "shape": "none" | "thin" | "full", "tint_top": bool, "tint_side": bool }.
 * {@code shape} defaults to "full" when omitted.
 */
record BlockDataEntry(
        String top,
        String side,
        String shape,
        @JsonProperty("tint_top") Boolean tintTop,
        @JsonProperty("tint_side") Boolean tintSide) {}
