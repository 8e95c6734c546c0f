/*
 * Turns text in JSON or YAML into a map of cache name to LocalCachedCacheConfig, and back again,
 * using Jackson. One ObjectMapper handles JSON and a second, built on a YAMLFactory, handles YAML.
 * Each reader overload passes the same generic type to its mapper and differs only in the input
 * source.
 */
package org.redisson.spring.cache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

/**
 * Spring Cache configuration support object
 *
 */
public class LocalCachedCacheConfigSupport {
    
    /**
     * Plain Jackson mapper for the JSON reads and writes.
     */
    ObjectMapper jsonMapper = new ObjectMapper();
    
    /**
     * Same mapper API, but the YAMLFactory makes it parse and emit YAML text.
     */
    ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    /**
     * The anonymous TypeReference subclass keeps the full generic type at runtime. Without it, the
     * map values would come back as generic Jackson maps rather than LocalCachedCacheConfig.
     */
    public Map<String, LocalCachedCacheConfig> fromJSON(String content) throws IOException {
        return jsonMapper.readValue(content, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }

    public Map<String, LocalCachedCacheConfig> fromJSON(File file) throws IOException {
        return jsonMapper.readValue(file, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }

    public Map<String, LocalCachedCacheConfig> fromJSON(URL url) throws IOException {
        return jsonMapper.readValue(url, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }
    
    public Map<String, LocalCachedCacheConfig> fromJSON(Reader reader) throws IOException {
        return jsonMapper.readValue(reader, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }
    
    public Map<String, LocalCachedCacheConfig> fromJSON(InputStream inputStream) throws IOException {
        return jsonMapper.readValue(inputStream, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }

    /**
     * Writes each value by its runtime type, as Jackson does for erased generic maps.
     */
    public String toJSON(Map<String, LocalCachedCacheConfig> configs) throws IOException {
        return jsonMapper.writeValueAsString(configs);
    }
    
    /**
     * YAML keys become cache names here, just as JSON object keys do.
     */
    public Map<String, LocalCachedCacheConfig> fromYAML(String content) throws IOException {
        return yamlMapper.readValue(content, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }

    public Map<String, LocalCachedCacheConfig> fromYAML(File file) throws IOException {
        return yamlMapper.readValue(file, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }

    public Map<String, LocalCachedCacheConfig> fromYAML(URL url) throws IOException {
        return yamlMapper.readValue(url, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }

    public Map<String, LocalCachedCacheConfig> fromYAML(Reader reader) throws IOException {
        return yamlMapper.readValue(reader, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }
    
    public Map<String, LocalCachedCacheConfig> fromYAML(InputStream inputStream) throws IOException {
        return yamlMapper.readValue(inputStream, new TypeReference<Map<String, LocalCachedCacheConfig>>(){});
    }

    /**
     * Produces YAML text in the same shape that fromYAML reads.
     */
    public String toYAML(Map<String, LocalCachedCacheConfig> configs) throws IOException {
        return yamlMapper.writeValueAsString(configs);
    }

}
