/*
 * Tests the static RedisUtils calls against a live redis-server, reading the stored data back with
 * a plain Jedis connection to see the real key names, TTLs and values. Keys live under "ut_",
 * "app_ut_" and "ecs_ut_", and clean() wipes these before each test so counters and TTLs start
 * from nothing. Calls that end with "named" go through that cluster and show its "app_" key prefix
 * and retries. The others use "default".
 */
package com.valvalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Runs against the redis-server on 127.0.0.1:6379; the "named" cluster of the test redis.yaml
 * prefixes keys with "app_" and retries twice.
 */
public class RedisUtilsTest {
	private final Jedis plain = new Jedis("127.0.0.1", 6379);

	@Before
	public void clean() {
		// KEYS with a glob pattern, run once per pattern, catches both plain and prefixed test
		// keys.
		for (String pattern : Arrays.asList("ut_*", "app_ut_*", "ecs_ut_*")) {
			for (String key : plain.keys(pattern)) {
				plain.del(key);
			}
		}
	}

	@Test
	public void stringValues() throws Exception {
		RedisUtils.set("ut_a", "1");
		assertEquals("1", RedisUtils.get("ut_a"));
		assertEquals("", RedisUtils.get("ut_missing"));
		RedisUtils.set("ut_b", 100, "2");
		assertTrue(plain.ttl("ut_b") > 90);

		// Arguments run as key, TTL, value triples with the cluster last, so both keys get a
		// 100-second expiry under the "app_" prefix.
		RedisUtils.sets("ut_c", "100", "3", "ut_d", "100", "4", "named");
		assertEquals("3", plain.get("app_ut_c"));
		assertTrue(plain.ttl("app_ut_d") > 90);
		// Key and value pairs with no TTL; a TTL of -1 means the key exists with no expiry.
		RedisUtils.setsNoFresh("ut_e", "5", "ut_f", "6");
		assertEquals(-1L, (long) plain.ttl("ut_f"));

		// A missing key keeps its position in the result as "".
		assertEquals(Arrays.asList("1", "", "5"), RedisUtils.gets("ut_a", "ut_missing", "ut_e"));
		// Reads "ut_c" and "ut_d" back through the "named" cluster, so the prefixed keys are
		// found.
		assertEquals(Arrays.asList("3", "4"), RedisUtils.gets(true, "ut_c", "ut_d", "named"));

		assertEquals("1", RedisUtils.deleteAfterGet("ut_a"));
		assertFalse(plain.exists("ut_a"));
		RedisUtils.delete("ut_e", "ut_f");
		assertFalse(plain.exists("ut_e") || plain.exists("ut_f"));
	}

	@Test
	public void expiry() throws Exception {
		RedisUtils.set("ut_x", "v");
		RedisUtils.expire("ut_x", 100);
		assertTrue(plain.ttl("ut_x") > 90);
		// expireAt takes epoch seconds, so now plus 300 leaves a TTL in (290, 300].
		RedisUtils.expireAt("ut_x", System.currentTimeMillis() / 1000 + 300);
		long ttl = RedisUtils.getTtl("ut_x");
		assertTrue(ttl > 290 && ttl <= 300);
		assertTrue(RedisUtils.getTtl("ut_missing") < 0);
	}

	@Test
	public void counters() throws Exception {
		assertEquals(5L, (long) RedisUtils.incrBy("ut_n", 5));
		// dcer subtracts 1 (5 → 4) and dcerBy subtracts its amount (4 − 3 → 1).
		assertEquals(4L, (long) RedisUtils.dcer("ut_n"));
		assertEquals(1L, (long) RedisUtils.dcerBy("ut_n", 3));

		// Without a TTL argument the counter is created with no expiry.
		assertEquals(1L, (long) RedisUtils.incrNx("ut_p"));
		assertEquals(-1L, (long) plain.ttl("ut_p"));

		assertEquals(1L, (long) RedisUtils.incrNx("ut_q", 100));
		assertTrue(plain.ttl("ut_q") > 90);
		// The TTL is shortened to 50 by hand; the second incrNx returns 2 but leaves it at or
		// below 50, so the TTL is applied only when the key is created.
		plain.expire("ut_q", 50);
		assertEquals(2L, (long) RedisUtils.incrNx("ut_q", 100));
		assertTrue(plain.ttl("ut_q") <= 50);
		assertEquals(1L, (long) RedisUtils.incrNx("ut_w", 100, "default"));
		assertTrue(plain.ttl("ut_w") > 90);
	}

	@Test
	public void dailyCounterAndLockOut() throws Exception {
		// Seconds left until local midnight, the expiry incrPerDay and addErrorTimes are expected
		// to give; a tolerance of 2 s absorbs the time between calls.
		long toMidnight = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).getSeconds();
		assertEquals(1L, (long) RedisUtils.incrPerDay("ut_day"));
		assertEquals(2L, (long) RedisUtils.incrPerDay("ut_day"));
		assertTrue(Math.abs(plain.ttl("ut_day") - toMidnight) <= 2);

		// Calls 1 to 4 return the running count and keep the midnight expiry.
		for (int i = 1; i < 5; i++) {
			assertEquals(i, RedisUtils.addErrorTimes("ut_login"));
		}
		assertTrue(Math.abs(plain.ttl("ut_login") - toMidnight) <= 2);
		// The fifth call returns 5 and resets the expiry to 10800 seconds.
		assertEquals(5L, RedisUtils.addErrorTimes("ut_login"));
		assertTrue(Math.abs(plain.ttl("ut_login") - 10800) <= 1);
	}

	@Test
	public void hashes() throws Exception {
		assertEquals(1L, RedisUtils.hset("ut_h", "a", "1"));
		Map<String, String> more = new HashMap<String, String>();
		more.put("b", "2");
		more.put("c", "3");
		// hmset returns 1 with a TTL of 100 here, but 0 with -1, and then sets no expiry, though
		// the fields are still written.
		assertEquals(1L, RedisUtils.hmset("ut_h", more, 100));
		assertTrue(plain.ttl("ut_h") > 90);
		more.put("a", "1");
		assertEquals(more, RedisUtils.hgetAll("ut_h"));

		assertEquals(1L, RedisUtils.hdel("ut_h", "a"));
		List<String> values = RedisUtils.hvals("ut_h");
		Collections.sort(values);
		assertEquals(Arrays.asList("2", "3"), values);
		// hdels takes the cluster first and returns the number of fields removed.
		assertEquals(2L, RedisUtils.hdels("default", "ut_h", "b", "c"));

		assertEquals(0L, RedisUtils.hmset("ut_h2", more, -1));
		assertEquals(-1L, (long) plain.ttl("ut_h2"));
		assertEquals(more, plain.hgetAll("ut_h2"));
	}

	@Test
	public void sets() throws Exception {
		// sadd and scard take the cluster first, smembers takes it last.
		assertEquals(2L, RedisUtils.sadd("default", "ut_s", "a", "b"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), RedisUtils.smembers("ut_s"));
		assertEquals(2L, RedisUtils.scard("ut_s"));

		assertEquals(1L, RedisUtils.sadd("named", "ut_s", "c"));
		assertEquals(Collections.singleton("c"), RedisUtils.smembers("ut_s", "named"));
		assertEquals(1L, RedisUtils.scard("named", "ut_s"));
		// The "named" set is a separate key, "app_ut_s", untouched by the "default" set.
		assertEquals(Collections.singleton("c"), plain.smembers("app_ut_s"));
	}

	/**
	 * subscribe blocks until unsubscribe() runs, so the timeout stops a lost message from hanging
	 * the build.
	 */
	@Test(timeout = 5000)
	public void publishReachesSubscriberOfPrefixedChannel() {
		final String[] received = new String[2];
		plain.subscribe(new JedisPubSub() {
			public void onSubscribe(String channel, int count) {
				try {
					// Publishing from onSubscribe means the subscription is already in place when
					// the message is sent.
					RedisUtils.publish("ut_chan", "hello", "named");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public void onMessage(String channel, String message) {
				received[0] = channel;
				received[1] = message;
				unsubscribe();
			}

			public void onPMessage(String pattern, String channel, String message) {
			}

			public void onUnsubscribe(String channel, int count) {
			}

			public void onPUnsubscribe(String pattern, int count) {
			}

			public void onPSubscribe(String pattern, int count) {
			}
		}, "app_ut_chan");
		assertEquals(Arrays.asList("app_ut_chan", "hello"), Arrays.asList(received));
	}

	@Test
	public void patternDelete() throws Exception {
		RedisUtils.setsNoFresh("ut_del_1", "1", "ut_del_2", "2", "ut_keep", "3");
		// The pattern is a Redis glob; "ut_keep" does not match it and must survive.
		RedisUtils.delRegKeys("ut_del_*");
		assertEquals(Collections.singleton("ut_keep"), plain.keys("ut_*"));
	}

	@Test
	public void evalPrefixesKeysOnly() throws Exception {
		// The "named" prefix is applied to KEYS but not to ARGV.
		Object result = RedisUtils.eval("return {KEYS[1], ARGV[1]}", Arrays.asList("ut_k"), Arrays.asList("ut_arg"), "named");
		assertEquals(Arrays.asList("app_ut_k", "ut_arg"), result);
	}

	@Test
	public void keyPrefix() throws Exception {
		RedisUtils.set("ut_pre", "1", "named");
		// A key that already starts with "ecs_" is stored as given, without the "app_" prefix.
		RedisUtils.set("ecs_ut_pre", "2", "named");
		assertEquals("1", plain.get("app_ut_pre"));
		assertEquals("2", plain.get("ecs_ut_pre"));
		assertEquals("1", RedisUtils.get("ut_pre", "named"));
		assertFalse(plain.exists("ut_pre"));
	}

	@Test
	public void failedCallIsMadeRetryPlusOneTimes() throws Exception {
		// The script counts each attempt before failing, so the counter shows how many times a
		// failed call was made.
		String script = "redis.call('INCR', KEYS[1]) return redis.error_reply('ut failure')";
		for (String cluster : Arrays.asList("default", "named")) {
			try {
				RedisUtils.eval(script, Arrays.asList("ut_tries"), Collections.<String>emptyList(), cluster);
				fail("the error reply must reach the caller");
			} catch (JedisDataException e) {
				assertTrue(e.getMessage().contains("ut failure"));
			}
		}
		// "default" tries once; "named" tries three times, its one call plus two retries.
		assertEquals("1", plain.get("ut_tries"));
		assertEquals("3", plain.get("app_ut_tries"));
	}
}
