/*
 * Top-level settings that the connection managers read: a server section (single or cluster, each
 * created on its first use* call), the codec, the slot count and two string settings. fromJSON and
 * fromYAML share read, which differs only in the Jackson factory and turns a codec class name into
 * a fresh instance loaded through the given class loader. MasterSlaveConnectionManager's public
 * constructor reads getSingleServerConfig, so useSingleServer, or a file with that section, must
 * come first.
 */
package org.redisson.config;

import java.io.File;
import java.io.IOException;

import org.redisson.client.codec.Codec;
import org.redisson.codec.SerializationCodec;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

public class Config {

    private SingleServerConfig singleServerConfig;
    private ClusterServersConfig clusterServersConfig;
    private Codec codec = new SerializationCodec();
    private int slots = 256;
    private String registrationKey;
    private String licenseServerAddress;

    /**
     * Repeated calls return the same instance, so settings can be chained across calls; the
     * cluster section is kept separately, and both can be set.
     */
    public SingleServerConfig useSingleServer() {
        if (singleServerConfig == null) {
            singleServerConfig = new SingleServerConfig();
        }
        return singleServerConfig;
    }

    public ClusterServersConfig useClusterServers() {
        if (clusterServersConfig == null) {
            clusterServersConfig = new ClusterServersConfig();
        }
        return clusterServersConfig;
    }

    public SingleServerConfig getSingleServerConfig() {
        return singleServerConfig;
    }

    public ClusterServersConfig getClusterServersConfig() {
        return clusterServersConfig;
    }

    public Codec getCodec() {
        return codec;
    }

    public int getSlots() {
        return slots;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public Config setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
        return this;
    }

    public String getLicenseServerAddress() {
        return licenseServerAddress;
    }

    public static Config fromJSON(File file, ClassLoader classLoader) throws IOException {
        return read(new JsonFactory(), file, classLoader);
    }

    public static Config fromYAML(File file, ClassLoader classLoader) throws IOException {
        return read(new YAMLFactory(), file, classLoader);
    }

    // the codec is given by its class name
    private static Config read(JsonFactory factory, File file, ClassLoader classLoader) throws IOException {
        // A new mapper per call, so the deserializer bound to this class loader never outlives
        // this read.
        ObjectMapper mapper = new ObjectMapper(factory);
        mapper.registerModule(new SimpleModule().addDeserializer(Codec.class, new FromStringDeserializer<Codec>(Codec.class) {
            @Override
            protected Codec _deserialize(String value, DeserializationContext ctxt) throws IOException {
                try {
                    // Loads and initializes the named class through the given loader and calls its
                    // declared no-arg constructor; for example
                    // "org.redisson.codec.SerializationCodec" yields a new SerializationCodec. A
                    // class that is not a Codec fails the cast with ClassCastException, which is
                    // not wrapped.
                    return (Codec) Class.forName(value, true, classLoader).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // A missing class, a missing constructor or a throwing constructor all surface
                    // as IOException.
                    throw new IOException(e);
                }
            }
        }));
        return mapper.readValue(file, Config.class);
    }

}
