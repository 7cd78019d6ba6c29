/**
 * The web start: hosts every Component on the module path and runs the Velocity example.
 */
module org.evdevia.http.example {
	requires java.logging;
	requires org.eclipse.jetty.server;
	requires org.eclipse.jetty.ee10.servlet;
	requires org.evdevia.svc.api;
	requires org.evdevia.util.http;
	requires org.evdevia.http.velocity;
	// Automatic modules read what is in the module graph: these are what Velocity and
	// org.evdevia.http.velocity use.
	requires org.apache.commons.lang3;
	requires org.evdevia.util.aop;

	uses org.evdevia.svc.api.Component;

	// The templates and messages lie in this package; the Velocity library reads them.
	opens org.evdevia.http.example;
}
