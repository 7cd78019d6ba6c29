/**
 * Packages the w2ui resource component and offers it to the service loader as a Component.
 */
module org.evdevia.http.w2ui {
	requires jakarta.servlet;
	requires java.logging;
	
	requires org.evdevia.svc.api;
	requires org.evdevia.util.http;
	
	exports org.evdevia.http.w2ui;
	
	provides org.evdevia.svc.api.Component with org.evdevia.http.w2ui.W2UIComponent;
}
