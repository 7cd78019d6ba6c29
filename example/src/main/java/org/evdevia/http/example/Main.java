/*
 * Embedded Jetty host that serves as service registry, component manager and configuration engine
 * for the Component implementations ServiceLoader finds. Components register servlets by path
 * through addService, which only stages them in pending. commit then initialises new servlets,
 * swaps in an immutable map that the Dispatcher at / reads, and destroys servlets that were
 * replaced or dropped. Configuration is one properties file per PID in configDir: listen delivers
 * it at once, and a daemon thread watching the directory delivers it again on each change. Order
 * matters: the server starts before any component, and commit follows the last start.
 */
package org.evdevia.http.example;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.evdevia.http.velocity.VelocityEngineFactory;
import org.evdevia.http.velocity.VelocityServlet;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;

/**
 * The web start, Main [port] [configDir]: Jetty on 127.0.0.1 serving the servlets that the
 * components found by ServiceLoader register and commit, with configurations read from
 * configDir/PID.properties and delivered again when that file changes; plus the Velocity example
 * at /pages/.
 */
public final class Main implements ServiceContext, ServiceRegistry, ComponentManager, ConfigurationEngine {
	private static final Logger log = Logger.getLogger(Main.class.getName());

	/**
	 * The same name can hold one service per type; adding again with the same name and type
	 * replaces the earlier one.
	 */
	private record Key(String name, Class<?> type) {
	}

	private final Path configDir;
	private final Server server;
	private final WatchService watcher;
	private final Dispatcher dispatcher = new Dispatcher();
	private final List<Component> components = new ArrayList<>();
	/**
	 * Registrations guarded by this; only entries typed Servlet are ever served, and only after
	 * commit.
	 */
	private final Map<Key, Object> pending = new HashMap<>();
	/**
	 * The lists are CopyOnWriteArrayList, so the watcher can iterate a list it fetched under the
	 * lock while listen or a close call changes it.
	 */
	private final Map<String, List<Consumer<ConfigWrapper>>> configListeners = new HashMap<>();
	/** Committed servlets by path: "/a/*" for a prefix, else the exact path. */
	private volatile Map<String, Servlet> servlets = Map.of();

	/**
	 * Builds the server without starting it; configDir must be an existing directory, because
	 * registering it with the watcher fails otherwise.
	 */
	private Main(int port, Path configDir) throws IOException {
		this.configDir = configDir;
		this.server = new Server();
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		final ServletContextHandler context = new ServletContextHandler();
		final ServletHolder holder = new ServletHolder(dispatcher);
		// Init order 0 makes Jetty initialise the dispatcher at startup, so
		// dispatcher.getServletConfig() is set before commit passes it to component servlets.
		holder.setInitOrder(0);
		// / is the default mapping, so every request not under /pages/ reaches the dispatcher.
		context.addServlet(holder, "/");
		context.addServlet(new ServletHolder(newVelocityServlet()), "/pages/*");
		server.setHandler(context);
		this.watcher = configDir.getFileSystem().newWatchService();
		configDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
				StandardWatchEventKinds.ENTRY_DELETE);
	}

	public static void main(String[] args) throws Exception {
		// The defaults are port 8080 and example/config, relative to the working directory.
		final Main main = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Path.of(args.length > 1 ? args[1] : "example/config"));
		Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
		log.info("Serving http://127.0.0.1:" + main.getPort() + "/pages/ and the components' servlets.");
		// Blocks until Jetty stops.
		main.server.join();
	}

	public static Main start(int port, Path configDir) throws Exception {
		final Main main = new Main(port, configDir);
		// Started before any component, so the port is bound and the dispatcher is initialised
		// before components register.
		main.server.start();
		final Thread watch = new Thread(main::watchConfigs, "config-watcher");
		// As a daemon, the watch loop does not keep the JVM alive; stop ends it by closing the
		// watcher.
		watch.setDaemon(true);
		watch.start();
		for (Component component : ServiceLoader.load(Component.class)) {
			log.info("Starting component [" + component.getClass().getName() + "]");
			component.start(main);
			// Added only after start returns, so stopComponents stops only components that
			// started.
			main.components.add(component);
		}
		// A single commit after all starts makes every component's servlets live together.
		main.commit();
		return main;
	}

	public int getPort() {
		// The port actually bound, which differs from the argument when 0 was given.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stopComponents() {
		// Runs in reverse start order; a stop that throws is logged and the rest still run.
		for (int i = components.size(); --i >= 0;) {
			try {
				components.get(i).stop(this);
			} catch (Exception e) {
				log.log(Level.WARNING, "Error stopping component [" + components.get(i) + "]", e);
			}
		}
		components.clear();
		// This commit destroys every servlet whose registration the components removed in stop,
		// while servlets still pending stay served.
		commit();
	}

	public void stop() {
		stopComponents();
		try {
			// Closing the watcher first ends watchConfigs through ClosedWatchServiceException.
			watcher.close();
			server.stop();
		} catch (Exception e) {
			log.log(Level.WARNING, "Error stopping the server", e);
		}
	}

	private static VelocityServlet newVelocityServlet() {
		final VelocityEngineFactory engineFactory = new VelocityEngineFactory();
		engineFactory.setModuleHint(Main.class);
		final VelocityServlet servlet = new VelocityServlet();
		servlet.setEngineFactory(engineFactory);
		servlet.setResourcePath("/org/evdevia/http/example/");
		servlet.setDefaultTemplate("index.vm");
		servlet.setMessagesPath("/org/evdevia/http/example/messages");
		servlet.setGenerateNonce(true);
		servlet.setRequestThreadLocalKey("org.evdevia.http.example::Request");
		servlet.setMaxAgeSeconds(300);
		// The page with the form shows what was posted, so it is never cached.
		servlet.setNocacheRegex(Pattern.compile("index\\.vm"));
		servlet.setSingletons(Map.of("application", Main.class.getModule().getName()));
		return servlet;
	}

	@Override
	public <T> Optional<T> getService(Class<T> type) {
		// Offers only this object's own three roles; any other type gives empty.
		return (type == ServiceRegistry.class || type == ConfigurationEngine.class || type == ComponentManager.class)
				? Optional.of(type.cast(this))
				: Optional.empty();
	}

	@Override
	public synchronized <T> void addService(String name, Class<T> type, T service) {
		// Staged only: nothing is served until commit.
		pending.put(new Key(name, type), service);
	}

	@Override
	public synchronized <T> void removeService(String name, Class<T> type, T service) {
		// Removes the entry only if it maps to a service equal to the one passed, so a late remove
		// after a replacement keeps the newer service.
		pending.remove(new Key(name, type), service);
	}

	/**
	 * Serves the registered servlets from now on: new ones are initialised, dropped ones destroyed.
	 */
	@Override
	public synchronized void commit() {
		// Rebuilt from pending each time, so a repeat commit with no changes neither initialises
		// nor destroys anything.
		final Map<String, Servlet> next = new HashMap<>();
		pending.forEach((key, service) -> {
			if (key.type() == Servlet.class)
				next.put(key.name(), (Servlet) service);
		});
		try {
			// Servlets are initialised before the swap, so a failing init leaves the old map
			// serving; a servlet kept under the same path is not initialised again.
			for (Map.Entry<String, Servlet> e : next.entrySet())
				if (servlets.get(e.getKey()) != e.getValue())
					e.getValue().init(dispatcher.getServletConfig());
		} catch (ServletException e) {
			throw new IllegalStateException(e);
		}
		final Map<String, Servlet> previous = servlets;
		// An immutable copy published through the volatile field, so a request already iterating
		// the old map is not disturbed.
		servlets = Map.copyOf(next);
		// Destroyed only after the swap, so new requests no longer reach them.
		previous.forEach((path, servlet) -> {
			if (next.get(path) != servlet)
				servlet.destroy();
		});
		log.info("Committed servlets " + servlets.keySet());
	}

	/**
	 * Delivers configDir/pid.properties now and each time the watcher sees it change; a missing
	 * file is an empty configuration.
	 */
	@Override
	public synchronized AutoCloseable listen(String pid, Consumer<ConfigWrapper> listener) {
		// Registered before the first delivery, and the watcher takes the same lock, so a change
		// seen right after this is delivered too.
		configListeners.computeIfAbsent(pid, k -> new CopyOnWriteArrayList<>()).add(listener);
		// The first delivery runs on the caller's thread while this lock is held.
		listener.accept(readConfig(pid));
		return () -> {
			synchronized (this) {
				// Closing twice does nothing more, since removing an absent listener changes
				// nothing.
				configListeners.get(pid).remove(listener);
			}
		};
	}

	private ConfigWrapper readConfig(String pid) {
		final Properties props = new Properties();
		final Path file = configDir.resolve(pid + ".properties");
		// A missing file gives an empty configuration; a read error is logged and keeps whatever
		// loaded before it.
		if (Files.exists(file)) {
			try (InputStream is = Files.newInputStream(file)) {
				props.load(is);
			} catch (IOException e) {
				log.log(Level.WARNING, "Error reading configuration [" + file + "]", e);
			}
		}
		final Map<String, String> values = new HashMap<>();
		props.stringPropertyNames().forEach(k -> values.put(k, props.getProperty(k)));
		return new ConfigWrapper(values);
	}

	private void watchConfigs() {
		try {
			while (true) {
				// Blocks until events arrive; once stop closes the watcher, take throws
				// ClosedWatchServiceException, which ends the loop.
				final WatchKey key = watcher.take();
				for (WatchEvent<?> event : key.pollEvents()) {
					// The context is the file name relative to configDir; for example,
					// db.properties belongs to PID db.
					final String file = String.valueOf(event.context());
					if (!file.endsWith(".properties"))
						continue;
					final String pid = file.substring(0, file.length() - ".properties".length());
					final List<Consumer<ConfigWrapper>> listeners;
					synchronized (this) {
						// Fetched under the lock but iterated outside it, which the copy-on-write
						// list allows; a delete also triggers delivery, as an empty configuration.
						listeners = configListeners.getOrDefault(pid, List.of());
					}
					if (!listeners.isEmpty()) {
						log.info("Configuration [" + pid + "] changed.");
						final ConfigWrapper config = readConfig(pid);
						for (Consumer<ConfigWrapper> listener : listeners) {
							try {
								// A listener that throws is logged, and the remaining listeners
								// still receive the configuration.
								listener.accept(config);
							} catch (RuntimeException e) {
								log.log(Level.WARNING, "Error delivering configuration [" + pid + "] to [" + listener + "]", e);
							}
						}
					}
				}
				// Without a reset, the key would receive no further events.
				key.reset();
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			log.fine("Configuration watcher stopped.");
		}
	}

	/**
	 * Hands each request to the committed servlet of the longest matching path, with that path as
	 * its servlet path and the rest as its path info.
	 */
	@SuppressWarnings("serial")
	private final class Dispatcher extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// The path after the context path; for example, request /ctx/api/items in context /ctx
			// gives /api/items.
			final String path = req.getRequestURI().substring(req.getContextPath().length());
			String servletPath = null;
			Servlet target = null;
			for (Map.Entry<String, Servlet> e : servlets.entrySet()) {
				final String name = e.getKey();
				final String prefix = name.endsWith("/*") ? name.substring(0, name.length() - 2) : name;
				final boolean match = name.endsWith("/*") ? path.equals(prefix) || path.startsWith(prefix + "/") : path.equals(name);
				if (match && (servletPath == null || prefix.length() > servletPath.length())) {
					servletPath = prefix;
					target = e.getValue();
				}
			}
			if (target == null) {
				// 404 when no registered path matches; requests under /pages/ never reach here.
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// An effectively final copy for the anonymous wrapper.
			final String matched = servletPath;
			target.service(new HttpServletRequestWrapper(req) {
				@Override
				public String getServletPath() {
					return matched;
				}

				@Override
				public String getPathInfo() {
					// The rest of the path after the prefix, or null when the path equals it; for
					// /api/items/1 under /api this gives /items/1.
					return path.length() > matched.length() ? path.substring(matched.length()) : null;
				}
			}, resp);
		}
	}
}
