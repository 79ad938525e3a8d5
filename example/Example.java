/*
 * Writes and reads a plain string, a string with a 60-second expiry (printing its remaining TTL),
 * a counter and a hash with a 60-second expiry through RedisUtils, printing each value read back,
 * then calls destory() on the factory singleton.
 */
import com.valvalio.client.JedisConnectionFactory;
import com.valvalio.client.RedisUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Uses RedisUtils through the shipped redis.yaml (the "default" cluster on 127.0.0.1:6379).
 */
public class Example {
	public static void main(String[] args) throws Exception {
		RedisUtils.set("example_greeting", "hello");
		System.out.println("get example_greeting: " + RedisUtils.get("example_greeting"));

		RedisUtils.set("example_session", 60, "token-1");
		System.out.println("get example_session: " + RedisUtils.get("example_session") + " (ttl " + RedisUtils.getTtl("example_session") + "s)");

		// The key is deleted first so the counter starts from nothing: incrBy 1 then incrBy 2
		// prints 3 on every run.
		RedisUtils.delete("example_visits");
		RedisUtils.incrBy("example_visits", 1);
		System.out.println("incrBy example_visits: " + RedisUtils.incrBy("example_visits", 2));

		Map<String, String> user = new HashMap<String, String>();
		user.put("name", "alice");
		user.put("city", "Hangzhou");
		RedisUtils.hmset("example_user", user, 60);
		System.out.println("hgetAll example_user: " + RedisUtils.hgetAll("example_user"));

		// Comes after the last RedisUtils call, since the factory test shows no cluster is served
		// after destory() until initialize() runs.
		JedisConnectionFactory.getInstance().destory();
	}
}
