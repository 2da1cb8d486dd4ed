// Stand-in for Blaze3D's RenderPipeline: a named pipeline; the Java2D drawing only tells them apart by name.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
