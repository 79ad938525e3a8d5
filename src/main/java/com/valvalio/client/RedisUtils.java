/*
 * Static helpers that run Redis commands against named servers drawn from a shared connection
 * factory, each with the same retry loop. Every operation comes as a chain of overloads. The
 * shortest uses the server named "default", the middle one reads that server's retry budget from
 * configuration, and the longest borrows a Jedis connection, rewrites keys with the server's
 * configured prefix, runs the command and hands the connection back. On any exception the
 * connection is returned as broken and the longest overload calls itself with one fewer retry;
 * once the budget reaches zero the exception is rethrown. Some counters expire at the next local
 * midnight, and one keeps a key for three hours after repeated failures.
 */
package com.valvalio.client;

import com.valvalio.upstream.RedisServer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class RedisUtils {
	/**
	 * One factory instance shared by every method; it supplies both the server objects and the raw
	 * configuration map that handleKey and retryCount read.
	 */
	private static JedisConnectionFactory jedisConnectionFactory = JedisConnectionFactory.getInstance();
    /**
     * Server name used by the overloads that take none. Like any name passed in, it must be a key
     * of the configuration map, or the map lookups in retryCount and handleKey throw a
     * NullPointerException.
     */
    private static final String DEFAULT_REDIS = "default";
    /**
     * 缺省编码
     */
    private static final String DEFAULT_CODE = "UTF-8";
    /**
     * Failure count at which addErrorTimes switches a key from the daily expiry to the lock
     * period.
     */
    private static final int MAX_ERROR_TIMES = 5;
    /**
     * Lock period in seconds: 60 * 60 * 3 = 10800, that is three hours.
     */
    private static final int ACCOUNT_LOCKED_PREIOD = 60 * 60 * 3;
    /**
     * One day in milliseconds, 86,400,000, which getValidTime adds to today's midnight to reach
     * tomorrow's.
     */
    private static final long PER_DAY_MILLISENDS = 86400L * 1000L;

    private static RedisServer fetchRedisServer(String redisName) {
        // Every operation resolves its server here before entering its try block, so a failure in
        // this lookup, or in retryCount, is thrown at once and never retried.
        return jedisConnectionFactory.fetchRedisServer(redisName);
    }

    public static void refresh(String conf) {
        // Hands the configuration to the shared factory; server lookups and the conf map read by
        // handleKey and retryCount all go through that same instance.
        jedisConnectionFactory.refresh(conf);
    }

    /**
     * 处理key：以ecs_开头的key保持不变，否则加上配置的系统前缀
     * @return
     */
    private static String handleKey(String key, String redisName) {
        // Example: with identify "shop", key "cart" becomes "shop_cart", while "ecs_cart" comes
        // back unchanged; with no systemPrefix map or an empty identify the key is also unchanged.
        // Keys, channel names and EVAL key lists all pass through here, but the KEYS pattern in
        // delRegKeys does not.
        String identify = "";
        Map serverInfo = (Map) jedisConnectionFactory.getRedisConf().get(redisName);
        Map systemPreFixMap = (Map) serverInfo.get("systemPrefix");
        if(systemPreFixMap != null)
        	identify = (String) systemPreFixMap.get("identify");
        // This check runs after the configuration lookup, so the server's entry must exist even
        // for keys that start with "ecs_".
        if(key.startsWith("ecs_"))
        	return key;
        if(identify != null && !"".equals(identify)) {
        	return identify + "_" + key;
        } else {
			return key;
		}
    }

    private static int retryCount(String redisName) {
        // The value can be any object whose string form is an integer, such as 3 or "3". A missing
        // or unparsable value gives 0, which means a single attempt. Example: a retry of 2 allows
        // three attempts before the last exception is rethrown.
        Map redisInfo = (Map) jedisConnectionFactory.getRedisConf().get(redisName);
        int count = 0;
        Object retry = redisInfo.get("retry");
        if (retry != null) {
            try {
                count = Integer.parseInt(String.valueOf(retry));
            } catch (Exception exception) {
                count = 0;
            }
        }
        return count;
    }

    public static void publish(String channel, String message) throws Exception {
        publish(channel, message, DEFAULT_REDIS);
    }

    public static void publish(String channel, String message, String redisKey) throws Exception {
        publish(channel, message, retryCount(redisKey), redisKey);
    }

    public static void publish(String channel, String message, int retry, String redisKey) throws Exception {
        Jedis fetchResource = null;
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            // The channel name is prefixed like a key, so subscribers must listen on the prefixed
            // name, such as "shop_news" for channel "news".
            fetchResource.publish(handleKey(channel, redisKey), message);
            // returnResource sits inside the try block, so an exception from it also takes the
            // broken path and causes a retry of the whole call.
            redisServer.returnResource(fetchResource);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            // When the budget is spent the latest exception propagates; otherwise the call is
            // repeated on a newly borrowed connection with the original arguments.
            if (retry == 0) throw e;
            publish(channel, message, retry - 1, redisKey);
        }
    }

    public static void set(String key, long seconds, String value) throws Exception {
        set(key, seconds, value, DEFAULT_REDIS);
    }

    public static void set(String key, long seconds, String value, String redisKey) throws Exception {
        set(key, seconds, value, retryCount(redisKey), redisKey);
    }

    public static void set(String key, long seconds, String value, int retry, String redisKey) throws Exception {
        Jedis fetchResource = null;
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            // The long seconds is cast to int, so a value above Integer.MAX_VALUE wraps around
            // before it reaches SETEX.
            fetchResource.setex(handleKey(key, redisKey).getBytes(), (int) seconds, value.getBytes(DEFAULT_CODE));
            redisServer.returnResource(fetchResource);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            set(key, seconds, value, retry - 1, redisKey);
        }
    }

    /**
     * 批量操作 开销较小
     *
     * @param keySecondsValues key、秒数、value依次排列，多出的末尾元素为redis名称
     * @throws Exception
     */
    public static void sets(String... keySecondsValues) throws Exception {
        // Example: ("a","60","x","b","30","y","cache") has length 7, so index (7/3)*3 = 6 names
        // the server; with length 6 the default server is used. With length 8, index 6 still names
        // the server and index 7 is never read.
        String redisKey = (keySecondsValues.length % 3) == 0 ? DEFAULT_REDIS : keySecondsValues[(keySecondsValues.length / 3) * 3];
        sets(retryCount(redisKey), keySecondsValues);
    }

    /**
     * 批量操作 开销较小
     *
     * @param keySecondsValues key、秒数、value依次排列，多出的末尾元素为redis名称
     * @throws Exception
     */
    public static void sets(int retry, String... keySecondsValues) throws Exception {
        // Recomputed here because this overload can be called directly and also recurses with
        // keySecondsValues unchanged, so every attempt finds the same server.
        String redisKey = (keySecondsValues.length % 3) == 0 ? DEFAULT_REDIS : keySecondsValues[(keySecondsValues.length / 3) * 3];
        Jedis fetchResource = null;
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            // The bound (length/3)*3 stops the loop before the trailing server name, so only
            // complete triples are written.
            for (int i = 0; i < (keySecondsValues.length / 3) * 3; i += 3) {
                // Seconds are parsed with Integer.parseInt. A non-numeric entry throws on every
                // attempt, so the triples before it are written again on each retry and the
                // exception surfaces once the retries run out.
                fetchResource.setex(handleKey(keySecondsValues[i], redisKey).getBytes(), Integer.parseInt(keySecondsValues[i + 1]), keySecondsValues[i + 2].getBytes(DEFAULT_CODE));
            }
            redisServer.returnResource(fetchResource);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            // The retry replays the triples from the first one, rewriting any that already
            // succeeded.
            sets(retry - 1, keySecondsValues);
        }
    }

    public static void set(String key, String value) throws Exception {
        set(key, value, DEFAULT_REDIS);
    }

    public static void set(String key, String value, String redisKey) throws Exception {
        set(key, value, retryCount(redisKey), redisKey);
    }

    public static void set(String key, String value, int retry, String redisKey) throws Exception {
        Jedis fetchResource = null;
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            fetchResource.set(handleKey(key, redisKey).getBytes(), value.getBytes(DEFAULT_CODE));
            redisServer.returnResource(fetchResource);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            set(key, value, retry - 1, redisKey);
        }
    }

    /**
     * @param keysValues key、value依次排列，多出的末尾元素为redis名称
     * @throws Exception
     */
    public static void setsNoFresh(String... keysValues) throws Exception {
        // Example: ("k1","v1","k2","v2","cache") has length 5, so index (5/2)*2 = 4 names the
        // server and two pairs are written; with an even length the default server is used.
        String redisKey = (keysValues.length % 2) == 0 ? DEFAULT_REDIS : keysValues[(keysValues.length / 2) * 2];
        setsNoFresh(retryCount(redisKey), keysValues);
    }

    /**
     * @param keysValues key、value依次排列，多出的末尾元素为redis名称
     * @throws Exception
     */
    public static void setsNoFresh(int retry, String... keysValues) throws Exception {
        Jedis fetchResource = null;
        String redisKey = (keysValues.length % 2) == 0 ? DEFAULT_REDIS : keysValues[(keysValues.length / 2) * 2];
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            for (int i = 0; i < (keysValues.length / 2) * 2; i += 2) {
                // Plain SET gives the keys no expiry, and Redis SET also clears any expiry a key
                // already had.
                fetchResource.set(handleKey(keysValues[i], redisKey).getBytes(), keysValues[i + 1].getBytes(DEFAULT_CODE));
            }
            redisServer.returnResource(fetchResource);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            setsNoFresh(retry - 1, keysValues);
        }
    }

    public static String get(String key) throws Exception {
        return get(key, DEFAULT_REDIS);
    }

    public static String get(String key, String redisKey) throws Exception {
        return get(key, retryCount(redisKey), redisKey);
    }

    public static String get(String key, int retry, String redisKey) throws Exception {
        Jedis fetchResource = null;
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            byte[] bytes = fetchResource.get(handleKey(key, redisKey).getBytes());
            redisServer.returnResource(fetchResource);

            // A missing key yields "" rather than null, so callers cannot tell an absent key from
            // a stored empty string.
            return bytes == null ? "" : new String(bytes, DEFAULT_CODE);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            return get(key, retry - 1, redisKey);
        }
    }

    /**
     * @param keys
     * @return
     * @throws Exception
     */
    public static List<String> gets(String... keys) throws Exception {
        // With specifyRedis false every element is treated as a key, and the default server is
        // used.
        return gets(false, keys);
    }

    /**
     * @param specifyRedis 为true时keys的最后一个元素为redis名称
     * @param keys
     * @return
     * @throws Exception
     */
    public static List<String> gets(boolean specifyRedis, String... keys) throws Exception {
        // The last element is taken as the server name only when specifyRedis is true, and it is
        // then not read as a key.
        String redisKey = specifyRedis ? (keys[keys.length - 1]) : DEFAULT_REDIS;
        return gets(specifyRedis, retryCount(redisKey), keys);
    }

    /**
     * @param specifyRedis
     * @param retry
     * @param keys
     * @return
     * @throws Exception
     */
    public static List<String> gets(boolean specifyRedis, int retry, String... keys) throws Exception {
        Jedis fetchResource = null;
        String redisKey = DEFAULT_REDIS;
        int valuelen = keys.length;
        if (specifyRedis) {
            // Example: gets(true, "a", "b", "cache") sets valuelen to 2 and reads "a" and "b" from
            // server "cache".
            valuelen--;
            redisKey = keys[valuelen];
        }

        List<String> values = new ArrayList<String>(valuelen);
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();

            // Sends one GET per key on the same connection. The list keeps the order of keys and
            // holds "" for each missing key.
            for (int i = 0; i < valuelen; i++) {
                byte[] bytes = fetchResource.get(handleKey(keys[i], redisKey).getBytes());
                values.add(bytes == null ? "" : new String(bytes, DEFAULT_CODE));
            }
            redisServer.returnResource(fetchResource);
            return values;
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            // Each attempt builds a new list, so a retry never returns partial results left over
            // from a failed attempt.
            return gets(specifyRedis, retry - 1, keys);
        }
    }

    public static String deleteAfterGet(String key) throws Exception {
        return deleteAfterGet(key, DEFAULT_REDIS);
    }

    public static String deleteAfterGet(String key, String redisKey) throws Exception {
        return deleteAfterGet(key, retryCount(redisKey), redisKey);
    }

    public static String deleteAfterGet(String key, int retry, String redisKey) throws Exception {
        Jedis fetchResource = null;
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            // The prefixed key is computed once and shared by the GET and the DEL.
            String _key = handleKey(key, redisKey);
            byte[] bytes = fetchResource.get(_key.getBytes());
            // GET and DEL are separate commands, so a value written by another client between them
            // is deleted without being returned. A missing key issues no DEL and returns "".
            if (bytes != null) {
                fetchResource.del(_key.getBytes());
            }
            redisServer.returnResource(fetchResource);
            return bytes == null ? "" : new String(bytes, DEFAULT_CODE);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            return deleteAfterGet(key, retry - 1, redisKey);
        }
    }

    /**
     * @param keys
     * @throws Exception
     */
    public static void delete(String... keys) throws Exception {
        delete(false, keys);
    }

    /**
     * @param keys
     * @throws Exception
     */
    public static void delete(boolean specifyRedis, String... keys) throws Exception {
        String redisKey = specifyRedis ? (keys[keys.length - 1]) : DEFAULT_REDIS;
        delete(specifyRedis, retryCount(redisKey), keys);
    }

    /**
     * @param keys
     * @throws Exception
     */
    public static void delete(boolean specifyRedis, int retry, String... keys) throws Exception {
        Jedis fetchResource = null;
        String redisKey = DEFAULT_REDIS;
        int valuelen = keys.length;
        if (specifyRedis) {
            valuelen--;
            redisKey = keys[valuelen];
        }
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            // Every prefixed key goes into one DEL command; on retry the whole set is sent again,
            // and keys already gone simply do not count toward the reply.
            String[] _keys = new String[valuelen];
            for (int i = 0; i < valuelen; i++) {
                _keys[i] = handleKey(keys[i], redisKey);
            }
            fetchResource.del(_keys);
            redisServer.returnResource(fetchResource);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            delete(specifyRedis, retry - 1, keys);
        }
    }

    public static void expire(String key, long seconds) throws Exception {
        expire(key, seconds, DEFAULT_REDIS);
    }
    public static void expire(String key, long seconds, String redisKey) throws Exception {
        expire(key, seconds, retryCount(redisKey), redisKey);
    }
    public static void expire(String key, long seconds,int retry, String redisKey) throws Exception {
        Jedis fetchResource = null;
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            // As in set, the long seconds is cast to int before EXPIRE.
            fetchResource.expire(handleKey(key, redisKey).getBytes(), (int)seconds);
            redisServer.returnResource(fetchResource);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            expire(key, seconds, retry - 1, redisKey);
        }
    }
    public static void expireAt(String key, long unixTime) throws Exception {
    	expireAt(key, unixTime, DEFAULT_REDIS);
    }
    public static void expireAt(String key, long unixTime, String redisKey) throws Exception {
        expireAt(key, unixTime, retryCount(redisKey), redisKey);
    }
    public static void expireAt(String key, long unixTime,int retry, String redisKey) throws Exception {
        Jedis fetchResource = null;
        RedisServer redisServer = fetchRedisServer(redisKey);
        try {
            fetchResource = redisServer.jedisPool().getResource();
            // unixTime is an absolute Unix time in seconds, as Redis EXPIREAT expects, and is
            // passed through without a cast.
            fetchResource.expireAt(handleKey(key, redisKey).getBytes(), unixTime);
            redisServer.returnResource(fetchResource);
        } catch (Exception e) {
            redisServer.returnBrokenResource(fetchResource);
            if (retry == 0) throw e;
            expireAt(key, unixTime, retry - 1, redisKey);
        }
    }
    public static Long incrPerDay(String key) throws Exception {
    	return incrPerDay(key, DEFAULT_REDIS);
    }
    public static Long incrPerDay(String key, String redisName) throws Exception {
    	return incrPerDay(key, retryCount(redisName), redisName);
    }
    public static Long incrPerDay(String key, int retry, String redisName) throws Exception {
    	Jedis fetchResource = null;
    	RedisServer redisServer = fetchRedisServer(redisName);
    	try {
    		fetchResource = redisServer.jedisPool().getResource();
    		String _key = handleKey(key, redisName);
    		Long res = fetchResource.incr(_key.getBytes());
    		// Only the increment that creates the key, with result 1, sets the expiry, so later
    		// increments keep the first deadline and the counter covers one calendar day. Example:
    		// a first call at 23:00:00 returns 1 and the key expires 3600 seconds later, at
    		// midnight.
    		if(res.longValue() == 1) {
    			fetchResource.expire(_key.getBytes(), (int)getValidTime());
    		}
    		redisServer.returnResource(fetchResource);
    		return res;
    	} catch(Exception e) {
    		redisServer.returnBrokenResource(fetchResource);
    		if(0 == retry) {
    			throw e;
    		} else {
    			return incrPerDay(key, retry -1, redisName);
    		}
    	}
    }
    public static Long incrNx(String key) throws Exception {
    	return incrNx(key, DEFAULT_REDIS);
    }
    public static Long incrNx(String key, String redisName) throws Exception {
    	return incrNx(key, retryCount(redisName), redisName);
    }
    // Private, so that a call such as incrNx(key, 60, redisName) reaches the overload with seconds.
    private static Long incrNx(String key, int retry, String redisName) throws Exception {
    	Jedis fetchResource = null;
    	RedisServer redisServer = fetchRedisServer(redisName);
    	try {
    		fetchResource = redisServer.jedisPool().getResource();
    		// Plain INCR with no expiry; a missing key counts from 0, so the first call returns 1.
    		long res = fetchResource.incr(handleKey(key, redisName).getBytes());
    		redisServer.returnResource(fetchResource);
    		return res;
    	} catch(Exception e) {
    		redisServer.returnBrokenResource(fetchResource);
    		if(0 == retry)
    			throw e;
    		else
    			return incrNx(key, retry - 1, redisName);
    	}
    }
    public static Long incrNx(String key, long seconds) throws Exception {
    	return incrNx(key, seconds, DEFAULT_REDIS);
    }
    public static Long incrNx(String key, long seconds, String redisName) throws Exception {
    	return incrNx(key, seconds, retryCount(redisName), redisName);
    }
    public static Long incrNx(String key, long seconds, int retry, String redisName) throws Exception {
    	Jedis fetchResource = null;
    	RedisServer redisServer = fetchRedisServer(redisName);
    	try {
    		fetchResource = redisServer.jedisPool().getResource();
    		String _key = handleKey(key, redisName);
    		long res = fetchResource.incr(_key.getBytes());
    		// Example: incrNx("code", 60) returns 1 and sets a 60-second expiry. Calls within that
    		// minute return 2, 3 and so on without extending it, and after expiry the count starts
    		// again at 1, giving a fixed window from the first increment.
    		if(res == 1)
    			fetchResource.expire(_key.getBytes(), (int)seconds);
    		redisServer.returnResource(fetchResource);
    		return res;
    	} catch(Exception e) {
    		redisServer.returnBrokenResource(fetchResource);
    		if(0 == retry)
    			throw e;
    		else 
    			return incrNx(key, seconds, retry - 1, redisName);
    	}
    }
    /**
     * 账号登陆失败次数计数
     * 基于RedisUtils
     * @param key
     * @return long 错误次数
     * @throws Exception
     */
	public static long addErrorTimes(String key) throws Exception {
		return addErrorTimes(key, DEFAULT_REDIS);
	}
	public static long addErrorTimes(String key, String redisName) throws Exception {
		return addErrorTimes(key, retryCount(redisName), redisName);
	}
	/**
	 * 错误次数达到上限后锁定账号
	 * @param key
	 * @param retry
	 * @param redisName
	 * @return long 错误次数
	 * @throws Exception
	 */
	public static long addErrorTimes(String key, int retry, String redisName) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisName);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			String _key = handleKey(key, redisName);
			long errorTimes = fetchResource.incr(_key.getBytes());
			// On the first failure the key is set to expire at the next local midnight, so counts
			// below the limit reset each day.
			if(errorTimes == 1) {
				fetchResource.expire(_key.getBytes(), (int)getValidTime());
			}
			// From the fifth failure on, every call resets the expiry to 10800 seconds, so the
			// count lasts three hours past the latest failure, even across midnight. Example: a
			// fifth failure at 23:00 returns 5 and keeps the key until 02:00.
			if(errorTimes >= MAX_ERROR_TIMES) {
				fetchResource.expire(_key.getBytes(), ACCOUNT_LOCKED_PREIOD);
			}
			redisServer.returnResource(fetchResource);
			return errorTimes;
		} catch(Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if(0 == retry)
				throw e;
			else
				return addErrorTimes(key, retry - 1, redisName);
		}
	}
	public static long hset(String key, String field, String value) throws Exception {
		return hset(key, field, value, DEFAULT_REDIS);
	}
	public static long hset(String key, String field, String value, String redisKey) throws Exception {
		return hset(key, field, value, retryCount(redisKey), redisKey);
	}
	public static long hset(String key, String field, String value, int retry, String redisKey) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			// Redis HSET returns 1 when the field is new and 0 when an existing field was
			// overwritten.
			long result = fetchResource.hset(handleKey(key, redisKey), field, value);
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return hset(key, field, value, retry - 1, redisKey);
		}
	}
	public static long hdel(String key, String... fields) throws Exception {
		// Uses the default server; note that hdels takes the server name first, before the key.
		return hdels(DEFAULT_REDIS, key, fields);
	}
	public static long hdels(String redisKey, String key, String... fields) throws Exception {
		return hdels(redisKey, key, retryCount(redisKey), fields);
	}
	public static long hdels(String redisKey, String key, int retry, String... fields) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			// The result counts only fields that were actually removed, so fields absent from the
			// hash add nothing.
			long rst = fetchResource.hdel(handleKey(key, redisKey), fields);
			redisServer.returnResource(fetchResource);
			return rst;
		} catch(Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if(0 == retry)
				throw e;
			else 
				return hdels(redisKey, key, retry - 1, fields);
		}
	}
	/**
	 * 获取从当前时刻到次日0点的剩余秒数
	 * @return long
	 */
    protected static long getValidTime() {
    	long validTime = PER_DAY_MILLISENDS;
    	// The "00:00:00" part contains no pattern letters, so formatting copies it literally, and
    	// parsing the formatted string back yields today's local midnight in the default time
    	// zone. A new formatter is made on each call because SimpleDateFormat instances are not
    	// thread-safe and these static methods can run concurrently.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd 00:00:00");
    	try {
    		// Example: at 18:00:00 this gives (midnight + 86,400,000 - now) / 1000 = 21600.
    		// The division rounds up, so in the last second before midnight the result is 1.
    		validTime = (sdf.parse(sdf.format(new Date())).getTime() + PER_DAY_MILLISENDS - System.currentTimeMillis() + 999) / 1000;
    	} catch (ParseException e) {
    	}
    	return validTime;
    }
    public static Long getTtl(String key) throws Exception {
    	return getTtl(key, DEFAULT_REDIS);
    }
    public static Long getTtl(String key, String redisName) throws Exception {
    	return getTtl(key, retryCount(redisName), redisName);
    }
    public static Long getTtl(String key, int retry, String redisName) throws Exception {
    	Jedis fetchResource = null;
    	RedisServer redisServer = fetchRedisServer(redisName);
    	try {
    		fetchResource = redisServer.jedisPool().getResource();
    		// TTL is in seconds; Redis reports a negative value when the key is missing or has no
    		// expiry.
    		Long ttl = fetchResource.ttl(handleKey(key, redisName));
    		redisServer.returnResource(fetchResource);
    		return ttl;
    	} catch(Exception e) {
    		redisServer.returnBrokenResource(fetchResource);
    		if(0 == retry)
    			throw e;
    		else {
    			return getTtl(key, retry - 1, redisName);
    		}
    	}
    }
	public static long hmset(String key, Map hash, int seconds) throws Exception {
		return hmset(key, hash, seconds, DEFAULT_REDIS);
	}
	public static long hmset(String key, Map hash, int seconds, String redisKey)  throws Exception {
		return hmset(key, hash, seconds, retryCount(redisKey), redisKey);
	}

	public static long hmset(String key, Map hash, int seconds, int retry, String redisKey) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			String _key = handleKey(key, redisKey);
			// HMSET runs before the seconds check, so the hash is always written. A negative
			// seconds skips EXPIRE, leaves any existing expiry untouched and returns 0.
			fetchResource.hmset(_key, hash);
			if(seconds < 0) {
				redisServer.returnResource(fetchResource);
				return 0;
			}
			// EXPIRE returns 1 when the timeout was set. A seconds value of 0 makes Redis delete
			// the key at once, so the hash that was just written disappears.
			long result = fetchResource.expire(_key.getBytes(), seconds);
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return hmset(key, hash, seconds, retry - 1, redisKey);
		}
	}
	public static Map<String, String> hgetAll(String key) throws Exception {
		return hgetAll(key, DEFAULT_REDIS);
	}
	public static Map<String, String> hgetAll(String key, String redisKey)  throws Exception {
		return hgetAll(key, retryCount(redisKey), redisKey);
	}

	public static Map<String, String> hgetAll(String key, int retry, String redisKey) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			// A missing key yields an empty map rather than null.
			Map<String, String> result = fetchResource.hgetAll(handleKey(key, redisKey));
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return hgetAll(key, retry - 1, redisKey);
		}
	}
	public static List<String> hvals(String key) throws Exception {
		return hvals(key, DEFAULT_REDIS);
	}
	public static List<String> hvals(String key, String redisKey)  throws Exception {
		return hvals(key, retryCount(redisKey), redisKey);
	}

	public static List<String> hvals(String key, int retry, String redisKey) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			// Values come back in the hash's internal order, with no promise that it matches
			// insertion order.
			List<String> result = fetchResource.hvals(handleKey(key, redisKey));
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return hvals(key, retry - 1, redisKey);
		}
	}
	/**
	 * The server name comes first here, before the key. The result counts only the members newly
	 * added, not those already in the set.
	 */
	public static long sadd(String redisKey, String key, String... members) throws Exception {
		return sadd(redisKey, key, retryCount(redisKey), members);
	}
	public static long sadd(String redisKey, String key, int retry, String... members) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			long result = fetchResource.sadd(handleKey(key, redisKey), members);
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return sadd(redisKey, key, retry - 1, members);
		}
	}
	public static Set<String> smembers(String key) throws Exception {
		return smembers(key, DEFAULT_REDIS);
	}
	public static Set<String> smembers(String key, String redisKey) throws Exception {
		// In this chain the retry count is the last argument, after the server name.
		return smembers(key, redisKey, retryCount(redisKey));
	}

	public static Set<String> smembers(String key, String redisKey, int retry) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			Set<String> result = fetchResource.smembers(handleKey(key, redisKey));
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return smembers(key, redisKey, retry - 1);
		}
	}
	public static Long incrBy(String key, long value) throws Exception {
		return incrBy(key, value, DEFAULT_REDIS);
	}
	public static Long incrBy(String key, long value, String redisKey) throws Exception {
		return incrBy(key, value, retryCount(redisKey), redisKey);
	}

	public static Long incrBy(String key, long value, int retry, String redisKey) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			// INCRBY on a missing key counts from 0. A stored value that is not an integer makes
			// Redis reply with an error, so every attempt fails and the exception is rethrown.
			long result = fetchResource.incrBy(handleKey(key, redisKey).getBytes(), value);
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return incrBy(key, value, retry - 1, redisKey);
		}
	}
	public static Long dcer(String key) throws Exception {
		return dcer(key, DEFAULT_REDIS);
	}
	public static Long dcer(String key, String redisKey) throws Exception {
		return dcer(key, retryCount(redisKey), redisKey);
	}

	public static Long dcer(String key, int retry, String redisKey) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			// DECR on a missing key counts from 0, so the first call returns -1.
			long result = fetchResource.decr(handleKey(key, redisKey).getBytes());
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return dcer(key, retry - 1, redisKey);
		}
	}
	public static Long dcerBy(String key, long value) throws Exception {
		return dcerBy(key, value, DEFAULT_REDIS);
	}
	public static Long dcerBy(String key, long value, String redisKey) throws Exception {
		return dcerBy(key, value, retryCount(redisKey), redisKey);
	}

	public static Long dcerBy(String key, long value, int retry, String redisKey) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			// DECRBY subtracts value, so a negative value increases the counter; for example,
			// dcerBy(key, -5) on a missing key returns 5.
			long result = fetchResource.decrBy(handleKey(key, redisKey).getBytes(), value);
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return dcerBy(key, value, retry - 1, redisKey);
		}
	}
	public static void delRegKeys(String regKey) throws Exception {
		delRegKeys(regKey,DEFAULT_REDIS);
	}
	public static void delRegKeys(String regKey, String redisName) throws Exception {
		delRegKeys(regKey,retryCount(redisName),redisName);
	}
	public static void delRegKeys(String regKey, int retry, String redisName) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisName);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			// The pattern is a Redis glob, not a regular expression, and is not passed through
			// handleKey, so it must include any prefix itself, for example "shop_cart*". KEYS
			// scans the whole keyspace in a single command.
			Set<String> keySet = fetchResource.keys(regKey);
			Iterator<String> it = keySet.iterator();
			while(it.hasNext()) {
				String keyStr = it.next();
				// Keys are deleted one at a time; after a failure the retry lists the keys again,
				// and those already removed no longer match, so only the remainder is deleted.
				fetchResource.del(keyStr);
			}
			redisServer.returnResource(fetchResource);
		} catch(Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if(0 == retry)
				throw e;
			else 
				delRegKeys(regKey, retry - 1, redisName);
		}
	}
	public static Object eval(String script, List<String> keys, List<String> args) throws Exception {
		return eval(script, keys, args, DEFAULT_REDIS);
	}
	public static Object eval(String script, List<String> keys, List<String> args, String redisKey) throws Exception {
		return eval(script, keys, args, redisKey, retryCount(redisKey));
	}

	public static Object eval(String script, List<String> keys, List<String> args, String redisKey, int retry) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			List<String> handleKeys = new ArrayList<String>();
			// Only the entries of keys are prefixed; args reach the script unchanged, so any key
			// names the script builds from args get no prefix.
			for(String key : keys){
				handleKeys.add(handleKey(key, redisKey));
			}
			Object result = fetchResource.eval(script, handleKeys, args);
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			// A retry runs the whole script again with the original keys, which are prefixed anew
			// in that attempt.
			return eval(script, keys, args, redisKey, retry - 1);
		}
	}
	public static long scard(String key) throws Exception {
		// The default overload takes only the key; the longer ones take the server name first.
		return scard(DEFAULT_REDIS, key);
	}

	public static long scard(String redisKey, String key) throws Exception {
		return scard(redisKey, key, retryCount(redisKey));
	}

	public static long scard(String redisKey, String key, int retry) throws Exception {
		Jedis fetchResource = null;
		RedisServer redisServer = fetchRedisServer(redisKey);
		try {
			fetchResource = redisServer.jedisPool().getResource();
			// SCARD returns 0 for a missing key.
			long result = fetchResource.scard(handleKey(key, redisKey).getBytes());
			redisServer.returnResource(fetchResource);
			return result;
		} catch (Exception e) {
			redisServer.returnBrokenResource(fetchResource);
			if (retry == 0) throw e;
			return scard(redisKey, key, retry - 1);
		}
	}
}
