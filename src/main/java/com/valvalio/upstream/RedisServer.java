/*
 * Wraps one JedisPool for a single "host:port" server and keeps an up flag that RedisUpstream
 * reads to decide whether the server may be handed out. The constructor probes once, then a status
 * thread probes every 100 ms and flips the flag by counters. Callers return each Jedis through
 * returnResource or returnBrokenResource, which add to the same counters. destroy() stops the
 * thread and the pool.
 */
package com.valvalio.upstream;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisServer {
	private static final Logger LOGGER = LoggerFactory.getLogger(RedisServer.class);

	private String server;

	private JedisPool pool;

	private AtomicLong upCount = new AtomicLong(0);

	private AtomicLong downCount = new AtomicLong(0);

	private AtomicBoolean up = new AtomicBoolean(true);

	private RedisServerStatus status = new RedisServerStatus();

	/**
	 * split[1] is parsed as the port, so the string needs digits after the colon; 2000 is the
	 * timeout in milliseconds passed to JedisPool.
	 */
	public RedisServer(String server, Map poolInfo) {
		this.server = server;
		String[] split = server.split(":");
		this.pool = new JedisPool(getPoolConfigure(poolInfo), split[0], Integer.parseInt(split[1]), 2000);
		this.up.set(checkUp());
		this.status.start();
	}

	public JedisPool jedisPool() {
		return this.pool;
	}

	/**
	 * Borrows and returns one connection; the error is logged only while the flag is still up, so
	 * a server already down does not log on every probe.
	 */
	private boolean checkUp() {
		try {
			Jedis jedis = this.pool.getResource();

			this.pool.returnResource(jedis);

			return true;
		} catch (Exception e) {
			if (this.up.get()) {
				LOGGER.error("connect to redis server: " + this.server + " error: ", e);
			}
			return false;
		}
	}

	public boolean up() {
		return this.up.get();
	}

	/**
	 * Unset keys fall back to 100, 20 and 1000; values go through String.valueOf, so numbers and
	 * numeric strings both parse.
	 */
	private GenericObjectPool.Config getPoolConfigure(Map poolInfo) {
		JedisPoolConfig config = new JedisPoolConfig();
		config.maxActive = getIntFromMap(poolInfo, "maxActive", 100);
		config.maxIdle = getIntFromMap(poolInfo, "maxIdle", 20);
		config.maxWait = getIntFromMap(poolInfo, "maxWait", 1000);

		return config;
	}

	private int getIntFromMap(Map map, String key, int defaultVal) {
		if ((map == null) || (map.isEmpty()) || (!map.containsKey(key))) {
			return defaultVal;
		}
		return Integer.parseInt(String.valueOf(map.get(key)));
	}

	/**
	 * The thread is interrupted before the pool is destroyed; an interrupt during its sleep ends
	 * run() at once.
	 */
	public void destroy() {
		if (this.pool != null) {
			this.status.interrupt();
			this.pool.destroy();

			this.upCount = new AtomicLong(0L);
			this.downCount = new AtomicLong(0L);
		}
	}

	public void returnResource(Jedis fetchResource) {
		if (fetchResource != null) {
			this.pool.returnResource(fetchResource);
			this.upCount.incrementAndGet();
		}
	}

	public void returnBrokenResource(Jedis fetchResource) {
		if (fetchResource != null) {
			this.pool.returnBrokenResource(fetchResource);
			this.downCount.incrementAndGet();
		}
	}

	class RedisServerStatus extends Thread {
		public void run() {
			while (!isInterrupted()) {
				// Probes run every 100 ms. The flag turns up once upCount passes 2 and down once
				// downCount passes 5, and each change resets the opposite counter. Returned and
				// broken resources also add to these counts, and a successful probe resets
				// downCount. The loop ends when destroy() interrupts the thread.
				if (checkUp()) {
					long _upCount = upCount.incrementAndGet();
					downCount.set(0L);

					// upCount is reset only when the server goes down, so a down server comes back
					// after its third successful probe since then, about 300 ms if no resources
					// are returned.
					if ((_upCount > 2) && (!up.get())) {
						up.set(true);
						LOGGER.info("server: " + server + " became active.");
					}
				} else {
					long _downCount = downCount.incrementAndGet();

					if ((_downCount > 5) && (up.get())) {
						up.set(false);
						upCount.set(0L);
						LOGGER.error("server: " + server + " became inactive.");
					}
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
