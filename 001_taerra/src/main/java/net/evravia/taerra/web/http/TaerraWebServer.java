package net.evravia.taerra.web.http;

/**
 * The embedded HTTP server serving the map.
 *
 * <ul>
 *   <li>Static paths serve the built-in console from the classpath.</li>
 *   <li>The route groups register the {@code /api/...} endpoints.</li>
 *   <li>{@code WS /ws} streams map events such as render progress, marker updates, the
 *       world list and the sky as JSON messages.</li>
 * </ul>
 *
 * <p>Per-request behavior lives in the route groups; this type only bundles startup,
 * shutdown and restart of the listener.
 */
public sealed interface TaerraWebServer permits TaerraWebServerImpl {
	
	/** Starts listening; a failure is logged, not thrown. */
	void start();
	
	/** Stops listening and releases the port. */
	void stop();
	
	/** {@link #stop()} followed by {@link #start()}. */
	void restart();
	
	/** Republishes the markers of all enabled worlds to the connected map viewers. */
	void refreshMarkers();
	
}
