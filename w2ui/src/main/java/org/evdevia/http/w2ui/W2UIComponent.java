package org.evdevia.http.w2ui;

import jakarta.servlet.Servlet;

import java.util.function.Consumer;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.http.ResourceServlet;

public class W2UIComponent extends ComponentSupport implements Component {
	private static final String CONFIG_PID = "org.evdevia.http.w2ui";

	@SuppressWarnings("serial")
	private static final class ConfigListener extends ComponentSupport implements Consumer<ConfigWrapper>, AutoCloseable {
		private final ServiceRegistry serviceRegistry;   
		private final ComponentManager componentManager;
		
		public ConfigListener(final ServiceRegistry serviceRegistry, final ComponentManager componentManager) {
			this.serviceRegistry = serviceRegistry;
			this.componentManager = componentManager;
		}

		@Override public void accept(ConfigWrapper config) {
			// drop the servlet registered for the previous configuration
			close();

			// Absent keys fall back to minified resources and a max age of 3600 seconds.
			final boolean minified = config.getBoolean("minified", true);
			final int maxAgeSeconds = config.getInt("maxAgeSeconds", 3600);
			
			final ResourceServlet resourceServlet = new ResourceServlet();
			resourceServlet.setMaxAgeSeconds(maxAgeSeconds);
			resourceServlet.setDelegateResolver(new W2UIResourceResolver(minified));
			resourceServlet.setFallbackToModule(false);
			resourceServlet.setResourcePath("/META-INF/w2ui");
			addService(serviceRegistry, "/jslibs/w2ui/*", Servlet.class, resourceServlet);

			componentManager.commit();
		}
		
		@Override public void close() {
			removeAllServices(serviceRegistry);
		}
	}

	@Override
	public void start(ServiceContext context) throws Exception {
		final ServiceRegistry svcRegis = context.getService(ServiceRegistry.class).get();
		final ConfigurationEngine cfgEng = context.getService(ConfigurationEngine.class).get();
		final ComponentManager manager = context.getService(ComponentManager.class).get();
		final ConfigListener cl = new ConfigListener(svcRegis, manager);
		addListener(cl);
		// Closing the tracked listener during stop also removes the servlet it registered.
		addListener(cfgEng.listen(CONFIG_PID, cl));
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		closeAllListeners();
	}
}
