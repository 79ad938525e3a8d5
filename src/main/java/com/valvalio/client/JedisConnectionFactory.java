/*
 * Keeps one Redis upstream per configured cluster name and gives callers a server from the
 * upstream for a key, falling back to the "default" cluster. Building the single instance does
 * four things: it loads the cluster map, stops with only an error log when the map is empty or
 * lacks "default", checks every cluster's server list and then builds the upstreams. refresh()
 * rebuilds chosen clusters from a JSON string, and destory() tears all upstreams down. Both maps
 * are static and shared by every call.
 */
package com.valvalio.client;

import com.valvalio.upstream.RedisServer;
import com.valvalio.upstream.RedisUpstream;
import com.valvalio.util.CommonUtils;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JedisConnectionFactory {

	private static final Logger logger = LoggerFactory.getLogger(JedisConnectionFactory.class);

	/**
	 * Runs during class initialization through the static instance field, so the logger, the
	 * pattern and both maps must be declared above that field or initialize() would find them
	 * still null.
	 */
	private JedisConnectionFactory() {
		initialize();
	}

	private static final Pattern ipPortPattern = Pattern.compile(
			"(2[5][0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2}):\\d{0,5}");

	/** 存放redis配置信息 **/
	private static final Map redisConf = new ConcurrentHashMap();

	/** 存放RedisUpstream **/
	private static final Map<String, RedisUpstream> redisPool = new ConcurrentHashMap<String, RedisUpstream>();

	private static final String DEFAULT_REDIS = "default";

	/** 单例 **/
	private static final JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory();

	public static JedisConnectionFactory getInstance() {
		return jedisConnectionFactory;
	}

	public RedisServer fetchRedisServer(String key) {
		return getRedisPoolByKey(key).redisServer();
	}

	/**
	 * If neither the key nor "default" is in the map, as after an aborted initialize or after
	 * destory, the result is null.
	 */
	private RedisUpstream getRedisPoolByKey(String key) {
		RedisUpstream upstream = null;
		if (redisPool.containsKey(key)) {
			upstream = redisPool.get(key);
		}
		else {
			upstream = redisPool.get(DEFAULT_REDIS);
		}
		return upstream;
	}

	public void initialize() {
		/** 获取redis配置信息 **/
		initRedisConfInfo();

		/** 验证配置中是否有default或配置为空 **/
		if (redisConf.isEmpty() || redisConf.size() == 0 || !redisConf.containsKey(DEFAULT_REDIS)) {
			logger.error("redis conf error.");
			return;
		}

		/** 校验参数 **/
		checkRedisConfInfo(redisConf);

		/** 初始化redis连接池 **/
		initRedisPool();
	}

	/** 以配置项生成对应RedisUpstream **/
	private void initRedisPool() {
		/** 获取各cluster配置信息 **/
		Set<Entry> entrySet = redisConf.entrySet();

		/** 将cluster的配置项对应一个RedisUpstream **/
		for (Entry entry : entrySet) {
			// put returns the upstream that held this key before, which is destroyed only after
			// the new one is stored; on first load it is null and destoryPool ignores it.
			destoryPool(redisPool.put((String) entry.getKey(), initRedis(entry)));
		}
	}

	/** 以一组cluster为参数生成对应的RedisUpstream **/
	private RedisUpstream initRedis(Entry entry) {
		// Each cluster value is a map whose "servers" list holds "ip:port" strings and whose
		// optional "pool" map sets the limits RedisServer reads.
		Map serverInfo = (Map) entry.getValue();
		List<String> servers = (List<String>) serverInfo.get("servers");
		return new RedisUpstream(servers, (Map) serverInfo.get("pool"));
	}

	/**
	 * Throws on the first cluster with a bad list; since initialize calls this before
	 * initRedisPool, a failure leaves the existing upstreams untouched.
	 */
	private void checkRedisConfInfo(Map redisConf) {
		/** 获取各cluster配置信息 **/
		Set<Entry> entrySet = redisConf.entrySet();

		for (Entry entry : entrySet) {
			/** 获取指定cluster下的配置信息 **/
			Map value = (Map) entry.getValue();

			/** 获取servers配置项的内容 **/
			List servers = (List) value.get("servers");

			/** 校验servers内容 **/
			checkRedisServers(servers);
		}
	}

	private void checkRedisServers(List servers) {
		/** 验证配置是否为空 **/
		if (servers == null || servers.isEmpty() || servers.size() == 0) {
			throw new RuntimeException("redis servers ip configure error: ips is empty.");
		}

		/** 分别对每条ip  检查其是否符合ip:port的标准格式 **/
		for (Object server : servers) {
			checkServer((String) server);
		}
	}

	private void checkServer(String server) {
		if (StringUtils.isEmpty(server)) {
			throw new RuntimeException("redis servers ip configure error: ips is null.");
		}
		if (!ipPortPattern.matcher(server).matches()) {
			throw new RuntimeException("redis servers ip configure error: ip " + server + " is error.");
		}
	}

	@PreDestroy
	public void destory() {
		logger.info("destory redis client connects start...");
		destoryPoolAll();
		logger.info("destory redis client connects end...");
	}

	private void destoryPoolAll() {
		Set<Entry<String, RedisUpstream>> entrySet = redisPool.entrySet();
		for (Entry<String, RedisUpstream> entry : entrySet) {
			destoryPool(entry.getValue());
		}
		redisPool.clear();
	}

	private void destoryPool(RedisUpstream pool) {
		if (pool != null) {
			pool.destroy();
		}
	}

	/**
	 * Any failure, including a null result that putAll rejects, becomes a RuntimeException
	 * carrying only the message.
	 */
	private void initRedisConfInfo() {
		try {
			Map load = CommonUtils.getConfInfo();
			redisConf.clear();
			redisConf.putAll(load);
			logger.info(redisConf.toString());
		} catch (Exception e) {
			throw new RuntimeException("Redis configure info error: " + e.getMessage());
		}
	}

	public Map getRedisConf() {
		return redisConf;
	}

	/**
	 * Takes a JSON object of cluster name to cluster map, in the loaded configuration's shape.
	 * Unknown names and clusters whose server list fails the checks go into fail, and the call
	 * throws fail as JSON only when no cluster is left at a stage; with {"default": valid, "x":
	 * ...} and x unknown, default is rebuilt, x is only logged and nothing is thrown.
	 */
	public void refresh(String conf) {
		Map map = JSON.parseObject(conf, Map.class);
		Set<Entry> entrySet = map.entrySet();

		Map fail = new HashMap();
		Map aviableRefresh = new HashMap();
		for (Entry entry : entrySet) {
			if (redisConf.containsKey(entry.getKey())) {
				aviableRefresh.put(entry.getKey(), entry.getValue());
			}
			else {
				String errorMsg = "redis cluster[" + entry.getKey() + "] wasn't be configured ahead of schedule.";
				fail.put(entry.getKey(), errorMsg);
				logger.warn(errorMsg);
			}
		}
		if (aviableRefresh.isEmpty()) {
			throw new RuntimeException(JSON.toJSONString(fail));
		}

		entrySet = aviableRefresh.entrySet();
		Map refresh = new HashMap();
		for (Entry entry : entrySet) {
			Map value = (Map) entry.getValue();
			List servers = (List) value.get("servers");
			try {
				checkRedisServers(servers);
			} catch (Exception e) {
				fail.put(entry.getKey(), e.getMessage());
				continue;
			}
			refresh.put(entry.getKey(), entry.getValue());
		}
		if (refresh.isEmpty()) {
			throw new RuntimeException(JSON.toJSONString(fail));
		}

		entrySet = refresh.entrySet();
		for (Entry entry : entrySet) {
			String key = (String) entry.getKey();
			// The new upstream goes into redisPool before redisConf is updated, so lookups switch
			// to it at once. The upstream it replaces is destroyed.
			destoryPool(redisPool.put(key, initRedis(entry)));
			redisConf.put(key, entry.getValue());
		}
		logger.info(JSON.toJSONString(redisConf));
	}
}
