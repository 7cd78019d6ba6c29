// Stand-in for the maker's module org.evdevia.util.aop, which can't be had: only the members this project calls.
package org.evdevia.util.aop;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Resources bound to the current thread by key. Binding a key again hides the earlier resource
 * until the later one is unbound.
 */
public final class ThreadLocalManager {
	private static final ThreadLocal<Map<String, Deque<Object>>> RESOURCES = ThreadLocal.withInitial(HashMap::new);

	private ThreadLocalManager() {
	}

	public static void bindResource(String key, Object resource) {
		RESOURCES.get().computeIfAbsent(key, k -> new ArrayDeque<>()).push(resource);
	}

	public static void unbindResource(String key) {
		final Map<String, Deque<Object>> map = RESOURCES.get();
		final Deque<Object> stack = map.get(key);
		if (stack != null) {
			stack.pop();
			if (stack.isEmpty())
				map.remove(key);
		}
		if (map.isEmpty())
			RESOURCES.remove();
	}

	/**
	 * The resource bound last under key on this thread, or null.
	 */
	public static Object getResource(String key) {
		final Deque<Object> stack = RESOURCES.get().get(key);
		return stack == null ? null : stack.peek();
	}
}
