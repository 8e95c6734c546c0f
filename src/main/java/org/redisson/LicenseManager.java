/*
 * Loads a license by decrypting a registration key with a bundled private key, or by posting a
 * random challenge to a license server, and keeps the parsed LicenseInfo in a static field.
 * register checks the expiry window at startup and must run first, since startMonitoring,
 * scheduleLicenseCheck and scheduleUsageReport all read that field. startMonitoring subscribes to
 * a topic and, once the subscription settles, starts a repeating script call. The script's reply
 * either sets the next check delay or carries a node count, and the process exits when that count
 * exceeds the licensed number. With a MeterRegistry, the expiry date and the receiver count of
 * periodic topic publishes are exposed as gauges.
 */
package org.redisson;

import io.micrometer.core.instrument.MeterRegistry;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.base64.Base64;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.ThreadLocalRandom;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.redisson.api.RFuture;
import org.redisson.api.RTopic;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.cluster.NodeKeyMapping;
import org.redisson.command.CommandAsyncService;
import org.redisson.config.Config;
import org.redisson.misc.Hash;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
    
    private static final Logger log = LoggerFactory.getLogger(NodeKeyMapping.decode(LicenseManager.emptyString));
    
    /**
     * Digest that the private key bytes must match in verifyChecksum; any difference ends the
     * process.
     */
    private static final byte[] expectedDigest;
    
    private static final String emptyString = "";;
    public static final String emptyValue = "";;
    /**
     * Base64 hash of a registration key; in register it makes an out-of-window key throw instead
     * of going straight to the exit.
     */
    private static String expectedKeyHash;
    
    private static final Integer one = 1;
    
    private static LicenseInfo license;
    
    /**
     * Seconds between license checks, 3600 by default; a script reply can shorten or lengthen a
     * single interval.
     */
    private static long renewSeconds;
    
    /**
     * Receiver count from the last successful usage publish, read by the gauge that
     * startMonitoring registers.
     */
    private static final AtomicLong publishedCount;
    
    static {
        expectedKeyHash = "";
        renewSeconds = TimeUnit.MINUTES.toSeconds(60L);
        expectedDigest = new byte[]{};
        publishedCount = new AtomicLong();
    }
    
    /**
     * Copies the ASCII characters into a Netty buffer, decodes it as Base64 and returns a heap
     * copy; the finally block releases both reference-counted buffers even when getBytes throws.
     */
    private static byte[] decodeBase64(String s) {
        ByteBuf str = Unpooled.copiedBuffer(s, CharsetUtil.US_ASCII);
        ByteBuf decoded = Base64.decode(str);
        try {
            return ByteBufUtil.getBytes(decoded);
        } finally {
            decoded.release();
            str.release();
        }
    }
    
    /**
     * Runs a script with two keys and the arguments renewSeconds and 1, then splits the reply into
     * two parts. One marker in the first part makes the second part the next delay; any other
     * first part makes the second part a node count, checked against the license. The method
     * reschedules itself on the event loop group, so it repeats until the process exits.
     */
    public static void scheduleLicenseCheck(CommandAsyncService connectionManager) {
        RFuture<String> future = connectionManager.evalWriteAsync((String) null, StringCodec.INSTANCE, 
                RedisCommands.EVAL_OBJECT, NodeKeyMapping.decode(LicenseManager.emptyString),
                Arrays.<Object>asList(emptyValue, emptyValue), renewSeconds, one);
        future.onComplete((res, e) -> {
            long sched = renewSeconds;
            if (e == null) {
                String[] parts = res.split(WriteBehindBatch.xorDecode(LicenseManager.emptyString));
                if (NodeKeyMapping.decode(LicenseManager.emptyString).equals(parts[0])) {
                    // A delay of at least 5 seconds is kept, so a reply of "2" gives 5 and a reply
                    // of "120" gives 120.
                    sched = Math.max(5, Long.valueOf(parts[1]));
                } else {
                    long nodes = Long.valueOf(parts[1]);
                    // Exceeding the node count logs both numbers and exits before the reschedule
                    // below, which ends the loop.
                    if (nodes > license.getNodes()) {
                        log.error(WriteBehindBatch.xorDecode(LicenseManager.emptyString), nodes, license.getNodes());
                        System.exit(-1);
                        return;
                    }
                }
            } else {
                // A failed call is only logged, and the next try still comes after the default
                // interval.
                log.error(NodeKeyMapping.decode(LicenseManager.emptyString), future.cause());
            }

            connectionManager.getConnectionManager().getGroup().schedule(new Runnable() {
                @Override
                public void run() {
                    scheduleLicenseCheck(connectionManager);
                }
            }, sched, TimeUnit.SECONDS);
        });
    }

    /**
     * After delay seconds, publishes 1 on the topic and stores the returned receiver count. The
     * first call uses 0, and every later round waits 60 seconds.
     */
    private static void scheduleUsageReport(CommandAsyncService connectionManager, MeterRegistry meterRegistry, int delay) {
        connectionManager.getConnectionManager().getGroup().schedule(() -> {
            RTopic topic = new RedissonTopic(connectionManager, LicenseManager.emptyValue);

            topic.publishAsync(one).onComplete((value, e) -> {
                // The next round is scheduled before the error check, so a failed publish does not
                // stop the reporting loop.
                scheduleUsageReport(connectionManager, meterRegistry, 60);
                if (e != null) {
                    return;
                }

                publishedCount.set(value);
            });
        }, delay, TimeUnit.SECONDS);
    }
    
    /**
     * The key comes from the config and otherwise from a system property, and the server is found
     * the same way. When both are present, the fetched license replaces the one built from the
     * key. With neither, and on any exception, the method logs the problem and exits.
     */
    public static void register(Config config, MeterRegistry meterRegistry) {
        try {
            String key = config.getRegistrationKey();
            if (key == null) {
                key = System.getProperty(WriteBehindBatch.xorDecode(LicenseManager.emptyString));
            }
            String server = config.getLicenseServerAddress();
            if (server == null) {
                server = System.getProperty(NodeKeyMapping.decode(LicenseManager.emptyString));
            }

            if (key != null || server != null) {
                if (key != null) {
                    applyRegistrationKey(key);
                }
                if (server != null) {
                    fetchLicense(server);
                }
                // An expiry of -1 skips the date window and only logs the node limit below.
                if (license.getExpiry() != -1) {
                    // accepted only from (grace days + 2) before the expiry time up to the expiry time
                    if (System.currentTimeMillis() > license.getExpiry() 
                            || System.currentTimeMillis() < license.getExpiry() - (license.getGraceDays() + 2) * 24L * 60 * 60 * 1000) {
                        if (Hash.hash128toBase64(Unpooled.copiedBuffer(key, CharsetUtil.US_ASCII)).equals(LicenseManager.expectedKeyHash)) {
                            // The catch below turns this exception into a logged error and an exit
                            // as well.
                            throw new IllegalStateException(NodeKeyMapping.decode(LicenseManager.emptyString));
                        }
                        
                        log.error(WriteBehindBatch.xorDecode(LicenseManager.emptyString));
                        System.exit(-1);
                        return;
                    }
                    SimpleDateFormat dformat 
                    = new SimpleDateFormat(NodeKeyMapping.decode(LicenseManager.emptyString));
                    String date = dformat.format(new Date(license.getExpiry()));
                    
                    if (license.isOffline()) {
                        // An offline license is accepted only with type 1; any other type throws
                        // and ends in the catch's exit.
                        if (license.getType() == 1) {
                            log.info(WriteBehindBatch.xorDecode(LicenseManager.emptyString), date);
                        } else {
                            throw new IllegalArgumentException();
                        }
                    } else {
                        if (license.getNodes() == 0) {
                            log.info(NodeKeyMapping.decode(LicenseManager.emptyString), license.getHash(), date);
                        } else {
                            log.info(WriteBehindBatch.xorDecode(LicenseManager.emptyString), license.getNodes(), license.getHash(), date);
                        }
                    }
                    if (meterRegistry != null) {
                        SimpleDateFormat formatter 
                        = new SimpleDateFormat(NodeKeyMapping.decode(LicenseManager.emptyString));
                        // The formatted expiry date is carried in the gauge name, and the gauge
                        // value is 0.
                        meterRegistry.gauge(WriteBehindBatch.xorDecode(LicenseManager.emptyString) + formatter.format(new Date(license.getExpiry())), 0);
                    }
                    return;
                }
                
                if (license.getNodes() == 0) {
                    log.info(NodeKeyMapping.decode(LicenseManager.emptyString));
                    return;
                }
                log.info(WriteBehindBatch.xorDecode(LicenseManager.emptyString), license.getNodes());
                return;
            }

            log.error(WriteBehindBatch.xorDecode(LicenseManager.emptyString));
            System.exit(-1);
        } catch (Exception e) {
            log.error(NodeKeyMapping.decode(LicenseManager.emptyString), e);
            System.exit(-1);
        }
    }

    /**
     * Decodes the Base64 key and decrypts it with the bundled private key, loaded with the
     * checksum check on, then parses the result into the shared license.
     */
    protected static void applyRegistrationKey(String key) throws Exception {
        Cipher cipher = Cipher.getInstance(WriteBehindBatch.xorDecode(LicenseManager.emptyString));
        cipher.init(Cipher.DECRYPT_MODE, loadPrivateKey(NodeKeyMapping.decode(LicenseManager.emptyString), true));
        byte[] regInfo = cipher.doFinal(decodeBase64(key));
        license = parseLicense(regInfo);
    }

    /**
     * Despite its name, this decrypts with the private key from loadPrivateKey, loaded with check
     * set to false, so no digest is compared.
     */
    protected static byte[] decryptWithPublicKey(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(WriteBehindBatch.xorDecode(LicenseManager.emptyString));
        cipher.init(Cipher.DECRYPT_MODE, loadPrivateKey(NodeKeyMapping.decode(LicenseManager.emptyString), false));
        return cipher.doFinal(data);
    }
    
    /**
     * Reads big-endian fields: an 8-byte type, 4-byte nodes, 8-byte expiry and 4-byte grace days.
     * A signed length byte and that many hash bytes follow, so the fixed part is 25 bytes, and
     * shorter data throws BufferUnderflowException.
     */
    private static LicenseInfo parseLicense(byte[] data) {
        LicenseInfo l = new LicenseInfo();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        l.setType(buffer.getLong());
        l.setNodes(buffer.getInt());
        l.setExpiry(buffer.getLong());
        l.setGraceDays(buffer.getInt());
        // A length byte above 127 reads as negative and throws NegativeArraySizeException.
        byte[] hex = new byte[buffer.get()];
        buffer.get(hex);
        l.setHash(new String(hex));
        return l;
    }
    
    /**
     * Encrypts 16 random bytes with the bundled public key, posts them to a URL built around
     * address, then decrypts and parses the reply. The reply's hash field must hex-decode to those
     * same 16 bytes, or the process exits.
     */
    private static void fetchLicense(String address) throws Exception {
        String url = NodeKeyMapping.decode(LicenseManager.emptyString) + address + WriteBehindBatch.xorDecode(LicenseManager.emptyString);
        byte[] hash = new byte[16];
        ThreadLocalRandom.current().nextBytes(hash);
        Cipher cipher = Cipher.getInstance(NodeKeyMapping.decode(LicenseManager.emptyString));
        cipher.init(Cipher.ENCRYPT_MODE, loadPublicKey(WriteBehindBatch.xorDecode(LicenseManager.emptyString)));
        byte[] encoded = cipher.doFinal(hash);
        
        byte[] data = Executor.newInstance().execute(Request.Post(url).bodyByteArray(encoded)).returnContent().asBytes();
        // Closes the idle pooled connections that the fluent Executor keeps after this single
        // request.
        Executor.closeIdleConnections();
        byte[] decoded = decryptWithPublicKey(data);
        license = parseLicense(decoded);
        // the server must echo the random challenge back as hex
        if (!Arrays.equals(ByteBufUtil.decodeHexDump(license.getHash()), hash)) {
            log.error(NodeKeyMapping.decode(LicenseManager.emptyString));
            System.exit(-1);
        }
    }
    
    /**
     * Reads the entire classpath resource, sized by available(), as an X.509 public key.
     */
    private static PublicKey loadPublicKey(String resource) throws Exception {
        InputStream is = LicenseManager.class.getResourceAsStream(resource);
        DataInputStream dis = new DataInputStream(is);
        byte[] keyBytes = new byte[dis.available()];
        dis.readFully(keyBytes);
        dis.close();

        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        return KeyFactory.getInstance(WriteBehindBatch.xorDecode(LicenseManager.emptyString)).generatePublic(spec);
    }

    /**
     * Reads the resource the same way as a PKCS#8 private key, and checks its digest first when
     * check is true.
     */
    private static PrivateKey loadPrivateKey(String resource, boolean check) throws Exception {
        InputStream is = LicenseManager.class.getResourceAsStream(resource);
        DataInputStream dis = new DataInputStream(is);
        byte[] keyBytes = new byte[dis.available()];
        dis.readFully(keyBytes);
        dis.close();

        if (check) {
            verifyChecksum(keyBytes);
        }
        
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        return KeyFactory.getInstance(WriteBehindBatch.xorDecode(LicenseManager.emptyString)).generatePrivate(spec);
    }

    private static void verifyChecksum(byte[] data) throws Exception {
        MessageDigest instance = MessageDigest.getInstance(NodeKeyMapping.decode(LicenseManager.emptyString));
        instance.update(data);
        byte[] digest = instance.digest();
        if (!Arrays.equals(digest, expectedDigest)) {
            System.exit(-1);
        }
    }
    
    /**
     * Does nothing for offline licenses or a node count of 0. Otherwise, after renewSeconds, it
     * starts the check loop if the subscription succeeded, or else reruns this method, which
     * subscribes again.
     */
    public static void startMonitoring(CommandAsyncService commandExecutor, MeterRegistry meterRegistry) {
        if (license.isOffline() || license.getNodes() == 0) {
            return;
        }
        
        RTopic topic = new RedissonTopic(commandExecutor, LicenseManager.emptyValue);
        // The listener is empty; the subscription on the same topic that scheduleUsageReport
        // publishes to makes this client one of the receivers counted there.
        RFuture<Integer> future = topic.addListenerAsync(Integer.class, (channel, r) -> {
            
        });
        
        commandExecutor.getConnectionManager().getGroup().schedule(new Runnable() {
            @Override
            public void run() {
                future.onComplete((res, e) -> {
                    if (e == null) {
                        scheduleLicenseCheck(commandExecutor);
                    } else {
                        startMonitoring(commandExecutor, meterRegistry);
                    }
                });
            }
        }, renewSeconds, TimeUnit.SECONDS);

        if (meterRegistry != null) {
            meterRegistry.gauge(WriteBehindBatch.xorDecode(LicenseManager.emptyString), publishedCount, r -> r.get());
            // The usage report starts once the subscription settles, whether it succeeded or
            // failed.
            future.onComplete((res, e) -> {
                scheduleUsageReport(commandExecutor, meterRegistry, 0);
            });
        }
    }
}
