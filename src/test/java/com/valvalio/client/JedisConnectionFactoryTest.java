package com.valvalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.valvalio.upstream.RedisServer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class JedisConnectionFactoryTest {
	private final JedisConnectionFactory factory = JedisConnectionFactory.getInstance();

	private final Jedis plain = new Jedis("127.0.0.1", 6379);

	@Test
	public void loadsClustersAndFallsBackToDefault() {
		assertEquals(new HashSet<String>(Arrays.asList("default", "named", "down", "pair")), factory.getRedisConf().keySet());
		// assertSame proves the fallback hands out the very object of "default", not a fresh
		// server for the unknown name.
		assertSame(factory.fetchRedisServer("default"), factory.fetchRedisServer("no_such_cluster"));
	}

	@Test
	public void refreshSwitchesServersAndRefusesBadConfiguration() throws Exception {
		try {
			factory.refresh("{\"down\":{\"servers\":[\"127.0.0.1:6379\"]}}");
			RedisUtils.set("ut_refresh", "1", "down");
			assertEquals("1", plain.get("ut_refresh"));

			Object conf = factory.getRedisConf().get("down");
			RedisServer server = factory.fetchRedisServer("down");
			String[][] faults = {
					{ "{\"nowhere\":{\"servers\":[\"127.0.0.1:6379\"]}}", "nowhere" },
					{ "{\"down\":{\"servers\":[\"localhost:6379\"]}}", "localhost:6379" },
					{ "{\"down\":{\"servers\":[]}}", "ips is empty" } };
			for (String[] fault : faults) {
				try {
					factory.refresh(fault[0]);
					fail("refused: " + fault[0]);
				} catch (RuntimeException e) {
					assertTrue(e.getMessage(), e.getMessage().contains(fault[1]));
				}
				// Identity checks, not equality: after each refusal the "down" entry and its
				// server must still be the very objects captured before the loop.
				assertSame(conf, factory.getRedisConf().get("down"));
				assertSame(server, factory.fetchRedisServer("down"));
			}

			// A valid refresh replaces the captured server, whose pool must then refuse to hand
			// out connections with a JedisConnectionException.
			factory.refresh("{\"down\":{\"servers\":[\"127.0.0.1:6379\"]}}");
			try {
				server.jedisPool().getResource();
				fail("the replaced upstream's pool is destroyed");
			} catch (JedisConnectionException expected) {
			}
		} finally {
			plain.del("ut_refresh");
			factory.initialize();
		}
	}

	@Test
	public void destoryStopsServingAndInitializeRebuilds() throws Exception {
		try {
			factory.destory();
			try {
				factory.fetchRedisServer("default");
				fail("no cluster is served after destory()");
			} catch (RuntimeException expected) {
			}
		} finally {
			factory.initialize();
		}
		// After initialize() a read works again, and a missing key reads as "".
		assertEquals("", RedisUtils.get("ut_gone"));
	}
}
