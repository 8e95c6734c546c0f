/*
 * JNDI object factory that reads a config file path from the Reference and builds a RedissonClient
 * from it. It tries JSON first and falls back to YAML, and it wraps failures in NamingException
 * with the cause attached.
 */
package org.redisson;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

public class RedissonObjectFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws Exception {
        Reference ref = (Reference)obj;

        RefAddr addr = ref.get(WriteBehindBatch.xorDecode(""));
        // The address content is turned into a String and used as the file path.
        return createClient(addr.getContent().toString());
    }

    protected RedissonClient createClient(String path) throws NamingException {
        Config config = null;
        try {
            File file = new File(path);
            config = Config.fromJSON(file, getClass().getClassLoader());
        } catch (IOException e) {
            try {
                config = Config.fromYAML(new File(path), getClass().getClassLoader());
            } catch (IOException e1) {
                NamingException ex = new NamingException(WriteBehindBatch.xorDecode("") + path);
                ex.initCause(e1);
                throw ex;
            }
        }
        try {
            return Redisson.create(config); 
        } catch (Exception e) {
            NamingException ex = new NamingException();
            ex.initCause(e);
            throw ex;
        }
    }

}
