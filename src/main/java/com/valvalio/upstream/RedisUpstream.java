/*
 * Spreads requests over one cluster's Redis servers in round-robin order, using only servers whose
 * up flag is set. The constructor builds a RedisServer per address and sorts the servers into
 * active and inactive lists. A checker thread then runs every 50 ms and moves servers between the
 * lists as their flags change. destroy() stops the checker and every server.
 */
package com.valvalio.upstream;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisUpstream {
	private static final Logger LOGGER = LoggerFactory.getLogger(RedisUpstream.class);

	/**
	 * Round-robin position, advanced only when more than one server is active.
	 */
	private AtomicLong count = new AtomicLong(0L);

	/**
	 * Copy-on-write lists, so redisServer() and destroy() can read them while the checker clears
	 * and refills them. Only the checker, init and destroy touch inactives.
	 */
	private List<RedisServer> actives = new CopyOnWriteArrayList<RedisServer>();

	private List<RedisServer> inactives = new CopyOnWriteArrayList<RedisServer>();

	private List<String> servers;

	private RedisUpstreamCheck check = new RedisUpstreamCheck();

	public RedisUpstream(List<String> servers, Map poolInfo) {
		this.servers = servers;
		init(servers, poolInfo);
		this.check.start();
	}

	private void init(List<String> servers, Map poolInfo) {
		List<RedisServer> _actives = new CopyOnWriteArrayList<RedisServer>();
		List<RedisServer> _inactives = new ArrayList<RedisServer>();

		for (String server : servers) {
			RedisServer redisServer = new RedisServer(server, poolInfo);

			if (redisServer.up()) {
				_actives.add(redisServer);
				LOGGER.info("redis server: " + server + " init success.");
			} else {
				_inactives.add(redisServer);
				LOGGER.error("redis server: " + server + " init error.");
			}

		}

		this.actives.clear();
		this.actives.addAll(_actives);
		this.inactives.clear();
		this.inactives.addAll(_inactives);
	}

	/**
	 * The checker is interrupted first so it stops rewriting the lists while the servers are
	 * destroyed.
	 */
	public void destroy() {
		this.check.interrupt();
		for (RedisServer redisServer : this.actives) {
			if (redisServer != null) {
				redisServer.destroy();
			}
		}
		for (RedisServer redisServer : this.inactives) {
			redisServer.destroy();
		}
		this.actives.clear();
		this.inactives.clear();
	}

	/**
	 * With three actives and count at 7, index 7 % 3 = 1 is returned. If the list shrinks between
	 * reading size and get, or count wraps to a negative value, get throws and the first active is
	 * tried before the final exception.
	 */
	public RedisServer redisServer() {
		int size = this.actives.size();

		if (size == 0) {
			throw new RuntimeException("for servers" + JSON.toJSONString(this.servers) + " are Not Available! ");
		}

		if (size == 1) {
			return this.actives.get(0);
		}

		long current = this.count.getAndIncrement();
		try {
			return this.actives.get((int) (current % size));
		} catch (Exception e) {
			try {
				return this.actives.get(0);
			} catch (Exception e1) {
			}
		}
		throw new RuntimeException("for servers" + JSON.toJSONString(this.servers) + " are Not Available! ");
	}

	/**
	 * Rebuilds both lists from each server's flag and writes them back only when at least one
	 * server changed side, so a steady cluster causes no list writes.
	 */
	class RedisUpstreamCheck extends Thread {
		public void run() {
			while (!isInterrupted()) {
				boolean toInactive = false;
				boolean toActive = false;

				List<RedisServer> _actives = new CopyOnWriteArrayList<RedisServer>();
				List<RedisServer> _inactives = new ArrayList<RedisServer>();

				for (RedisServer redisServer : actives) {
					if (redisServer.up())
						_actives.add(redisServer);
					else {
						_inactives.add(redisServer);
						if (!toInactive) {
							toInactive = true;
						}

					}

				}

				for (RedisServer redisServer : inactives) {
					if (redisServer.up()) {
						_actives.add(redisServer);
						if (!toActive) {
							toActive = true;
						}

					} else {
						_inactives.add(redisServer);
					}

				}

				if ((toInactive) || (toActive)) {
					actives.clear();
					actives.addAll(_actives);
					inactives.clear();
					inactives.addAll(_inactives);
					LOGGER.info("redis upstream status change.");
				}
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
