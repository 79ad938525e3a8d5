/*
 * Tests RedisUpstream through the "pair" and "down" clusters, starting and stopping a second
 * redis-server on port 6380 itself. One test checks that writes spread over both servers, and that
 * once one server dies only the live one is handed out. It also checks that a cluster with no live
 * server fails with "Not Available". The other test finds the threads a new RedisUpstream starts
 * by diffing thread snapshots, and checks that destroy() ends them. Conditions that depend on
 * background probing are polled with within().
 */
package com.valvalio.upstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.valvalio.client.JedisConnectionFactory;
import com.valvalio.client.RedisUtils;

import redis.clients.jedis.Jedis;

/**
 * The "pair" cluster of the test redis.yaml is 127.0.0.1:6379 plus 127.0.0.1:6380, where this
 * test runs a redis-server of its own.
 */
public class RedisUpstreamTest {
	private final JedisConnectionFactory factory = JedisConnectionFactory.getInstance();

	/**
	 * Polls every 20 ms until the condition holds, returning false once the deadline passes; the
	 * condition is evaluated at least once even when millis is 0.
	 */
	private static boolean within(long millis, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	public void roundRobinAndFailover() throws Exception {
		final Jedis first = new Jedis("127.0.0.1", 6379);
		// A throwaway server with persistence turned off, so it leaves no files behind.
		Process process = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", "6380", "--save", "", "--appendonly", "no").start();
		try {
			final int[] n = { 0 };
			// Writes fresh keys until some, but not all, have landed on 6379, which shows both
			// servers are in use.
			assertTrue("calls spread over both servers", within(5000, () -> {
				RedisUtils.set("ut_rr_" + n[0]++, "v", "pair");
				int onFirst = first.keys("ut_rr_*").size();
				return onFirst > 0 && onFirst < n[0];
			}));

			process.destroy();
			process.waitFor();
			// Keeps calling until two fetches return the same server object, meaning the dead one
			// is no longer picked.
			assertTrue("only the live server is handed out", within(5000, () -> {
				RedisUtils.set("ut_fo", "v", "pair");
				return factory.fetchRedisServer("pair") == factory.fetchRedisServer("pair");
			}));
			RedisUtils.set("ut_fo", "live", "pair");
			assertEquals("live", first.get("ut_fo"));

			try {
				RedisUtils.get("ut_fo", "down");
				fail("a cluster with no live server");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains("Not Available"));
			}
		} finally {
			// Stops the child process even when an assertion fails above, then removes every test
			// key from 6379.
			process.destroy();
			for (String key : first.keys("ut_*")) {
				first.del(key);
			}
		}
	}

	@Test
	public void destroyStopsTheProbeAndCheckerThreads() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Two threads whose classes live under com.valvalio are expected to appear after
		// construction.
		RedisUpstream upstream = new RedisUpstream(Arrays.asList("127.0.0.1:6379"), null);
		Set<Thread> started = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getClass().getName().startsWith("com.valvalio.")) {
				started.add(thread);
			}
		}
		assertEquals(2, started.size());

		upstream.destroy();
		for (Thread thread : started) {
			// Each thread gets up to 2 seconds to end after destroy().
			thread.join(2000);
			assertFalse(thread.getClass().getName(), thread.isAlive());
		}
	}
}
