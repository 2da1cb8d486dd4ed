/*
 * Each implementation adds its own HTTP handlers to Javalin's route configuration.
 */
package net.evravia.taerra.web.http.route;

import io.javalin.config.RoutesConfig;

import org.jetbrains.annotations.NotNull;

public interface Routes {

    void register(@NotNull RoutesConfig routes);
}
