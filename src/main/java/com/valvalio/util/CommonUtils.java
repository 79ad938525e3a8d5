package com.valvalio.util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class CommonUtils {
	private static String confPath = "/redis.yaml";
	public static Map getConfInfo(){
		// The leading slash resolves from the classpath root; a missing file gives null and
		// fails here. The reader is closed on success and on error.
		try(Reader conf = new InputStreamReader(CommonUtils.class.getResourceAsStream(confPath), "UTF-8")){
			Yaml yaml = new Yaml();
			return yaml.loadAs(conf, HashMap.class);
		}catch(Exception e){
			throw new RuntimeException("Redis configure info error: " + e.getMessage());
		}
	}
}
