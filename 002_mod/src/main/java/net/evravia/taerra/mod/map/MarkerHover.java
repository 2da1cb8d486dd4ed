package net.evravia.taerra.mod.map;

import net.evravia.taerra.mod.web.model.Layer;
import net.evravia.taerra.mod.web.model.Marker;

/** A hovered marker and the layer it belongs to. */
public record MarkerHover(Layer layer, Marker marker) {
}
