/*
 * Serializes XA transaction state through a Redisson codec: either a transaction identifier (Xid)
 * or a transaction log holding pending operations and a set of local cache names. The encoder
 * writes a leading tag byte (1 for an Xid, 2 for a log), then for each operation an operation code
 * followed by that operation's fields in a fixed order. The decoder reads the same tag and codes
 * and rebuilds matching operation objects. Both directions use the same framing: strings carry a
 * 16-bit length, payloads carry a 32-bit length with zero meaning null, and keys and values go
 * through the operation's own codec or the client's configured codec. Decoding map operations also
 * needs the client so it can reopen the maps by name.
 */
package org.redisson.transaction.xa;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.Xid;

import org.redisson.api.RMap;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.BaseCodec;
import org.redisson.client.codec.Codec;
import org.redisson.client.handler.State;
import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;
import org.redisson.transaction.operation.DeleteOperation;
import org.redisson.transaction.operation.TouchOperation;
import org.redisson.transaction.operation.TransactionalOperation;
import org.redisson.transaction.operation.UnlinkOperation;
import org.redisson.transaction.operation.bucket.BucketCompareAndSetOperation;
import org.redisson.transaction.operation.bucket.BucketGetAndDeleteOperation;
import org.redisson.transaction.operation.bucket.BucketGetAndSetOperation;
import org.redisson.transaction.operation.bucket.BucketSetOperation;
import org.redisson.transaction.operation.bucket.BucketTrySetOperation;
import org.redisson.transaction.operation.map.MapAddAndGetOperation;
import org.redisson.transaction.operation.map.MapCacheFastPutIfAbsentOperation;
import org.redisson.transaction.operation.map.MapCacheFastPutOperation;
import org.redisson.transaction.operation.map.MapCachePutIfAbsentOperation;
import org.redisson.transaction.operation.map.MapCachePutOperation;
import org.redisson.transaction.operation.map.MapFastPutIfAbsentOperation;
import org.redisson.transaction.operation.map.MapFastPutOperation;
import org.redisson.transaction.operation.map.MapFastRemoveOperation;
import org.redisson.transaction.operation.map.MapOperation;
import org.redisson.transaction.operation.map.MapPutIfAbsentOperation;
import org.redisson.transaction.operation.map.MapPutOperation;
import org.redisson.transaction.operation.map.MapRemoveOperation;
import org.redisson.transaction.operation.map.MapReplaceOperation;
import org.redisson.transaction.operation.set.AddCacheOperation;
import org.redisson.transaction.operation.set.AddOperation;
import org.redisson.transaction.operation.set.MoveOperation;
import org.redisson.transaction.operation.set.RemoveCacheOperation;
import org.redisson.transaction.operation.set.RemoveOperation;

/**
 * Codec that overrides only the value encoder and decoder, and those handle just Xid and
 * XATransactionLog instances; any other object passed to the encoder is rejected.
 */
public class XATransactionLogCodec extends BaseCodec {

    /**
     * Built in the constructor as an anonymous Encoder that calls this class's write helpers; each
     * result starts with tag byte 1 or 2, which the decoder below dispatches on.
     */
    private final Encoder valueEncoder;
    
    /**
     * The client's configured codec. getCodec falls back to it when an operation has no codec of
     * its own, and readCodec returns it when the stored codec name is empty.
     */
    private Codec defaultCodec;
    /**
     * Used only while decoding, so getMap can obtain map objects for map operations; encoding
     * never touches it.
     */
    private RedissonClient redissonClient;

    /**
     * Mirror of the encoder. The format has no field names or separators, so every branch must
     * read fields in exactly the order the matching encoder block writes them; one misplaced read
     * shifts every later field and usually ends in a decode failure or a wrong object.
     */
    private final Decoder<Object> valueDecoder = new Decoder<Object>() {
        @Override
        public Object decode(ByteBuf buf, State state) throws IOException {
            // Tag byte written first by the encoder: 1 selects an Xid, 2 a transaction log; any
            // other value reaches the exception at the end.
            byte opcode = buf.readByte();
            if (opcode == 1) {
                // Xid layout is int format id, one length byte plus branch qualifier bytes, then
                // one length byte plus global transaction id bytes; for a 3-byte qualifier and a
                // 5-byte global id the record spans 1 + 4 + 1 + 3 + 1 + 5 = 15 bytes including the
                // tag.
                int formatId = buf.readInt();
                int size = buf.readByte();
                byte[] branchQualifier = new byte[size];
                buf.readBytes(branchQualifier);
                // The branch qualifier comes before the global transaction id here and in the
                // encoder, even though the RedissonXid constructor takes the qualifier second.
                size = buf.readByte();
                byte[] globalTransactionId = new byte[size];
                buf.readBytes(globalTransactionId);
                return new RedissonXid(formatId, branchQualifier, globalTransactionId);
            }
            
            if (opcode == 2) {
                // Operation count written by the encoder from getOperations().size(); the list is
                // presized to it and the loop reads exactly that many records.
                int transactionSize = buf.readInt();
                List<TransactionalOperation> operations = new ArrayList<>(transactionSize);
                for (int i = 0; i < transactionSize; i++) {
                    // Codes used are 1 to 9, 16 to 25 and 32 to 37; the encoder never writes 10 to
                    // 15 or 26 to 31. Each branch is a separate if, and since a record has one
                    // code at most one branch runs per record.
                    byte operationCode = buf.readByte();
                    if (operationCode == 1) {
                        // The first string of this record is written from getTransactionId by the
                        // encoder and is read back here as the lock prefix.
                        String lockPrefix = readString(buf);
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        Object value = readObject(buf, codec);
                        // A ttl is stored as a raw long followed by its TimeUnit as a name string,
                        // so 30 seconds becomes 30 and "SECONDS".
                        long ttl = buf.readLong();
                        TimeUnit timeUnit = readTimeUnit(buf);
                        operations.add(new AddCacheOperation(name, codec, value, ttl, timeUnit, lockPrefix));
                    }
                    
                    // Same layout as code 1 without the ttl pair: prefix, name, codec, value.
                    if (operationCode == 2) {
                        String lockPrefix = readString(buf);
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        Object value = readObject(buf, codec);
                        operations.add(new AddOperation(name, codec, value, lockPrefix));
                    }
                    
                    // Compare-and-set stores both the expected and the update value with the same
                    // codec; the map name and lock prefix trail the values, unlike the set records
                    // where the prefix leads.
                    if (operationCode == 3) {
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        Object expectedBytes = readObject(buf, codec);
                        Object updateBytes = readObject(buf, codec);
                        String mapName = readString(buf);
                        String lockPrefix = readString(buf);
                        operations.add(new BucketCompareAndSetOperation(name, mapName, codec, expectedBytes, updateBytes, lockPrefix));
                    }

                    // No value is stored; the string the encoder takes from getDestName is read
                    // back as the lock name.
                    if (operationCode == 4) {
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        String lockName = readString(buf);
                        String lockPrefix = readString(buf);
                        operations.add(new BucketGetAndDeleteOperation(name, lockName, codec, lockPrefix));
                    }

                    // Layout name, codec, value, lock name, lock prefix; the value read here is
                    // handed over as the new value.
                    if (operationCode == 5) {
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        Object valueBytes = readObject(buf, codec);
                        String lockName = readString(buf);
                        String lockPrefix = readString(buf);
                        operations.add(new BucketGetAndSetOperation(name, lockName, codec, valueBytes, lockPrefix));
                    }

                    // Unlike code 1, the ttl pair comes after the lock name and before the lock
                    // prefix.
                    if (operationCode == 6) {
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        Object valueBytes = readObject(buf, codec);
                        String lockName = readString(buf);
                        long ttl = buf.readLong();
                        TimeUnit timeUnit = readTimeUnit(buf);
                        String lockPrefix = readString(buf);
                        operations.add(new BucketSetOperation(name, lockName, codec, valueBytes, ttl, timeUnit, lockPrefix));
                    }

                    // Same layout as code 6; only the constructed operation class differs.
                    if (operationCode == 7) {
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        Object valueBytes = readObject(buf, codec);
                        String lockName = readString(buf);
                        long ttl = buf.readLong();
                        TimeUnit timeUnit = readTimeUnit(buf);
                        String lockPrefix = readString(buf);
                        operations.add(new BucketTrySetOperation(name, lockName, codec, valueBytes, ttl, timeUnit, lockPrefix));
                    }

                    // Delete carries only strings: name, lock name and lock prefix, with no codec
                    // or value.
                    if (operationCode == 8) {
                        String name = readString(buf);
                        String lockName = readString(buf);
                        String lockPrefix = readString(buf);
                        operations.add(new DeleteOperation(name, lockName, lockPrefix));
                    }

                    // Every map record starts the same way: map name, map-kind byte, object name,
                    // codec. getMap must follow readCodec because it opens the map with that
                    // codec, and key and value go through the codec's map key and map value
                    // decoders rather than its value decoder.
                    if (operationCode == 9) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        operations.add(new MapAddAndGetOperation(map, mapKeyBytes, mapValueBytes, mapName));
                    }

                    // Map-cache records extend the common map layout with a ttl long and unit
                    // name, then a max-idle long and unit name, in that order.
                    if (operationCode == 16) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        long ttl = buf.readLong();
                        TimeUnit ttlTimeUnit = readTimeUnit(buf);
                        long maxIdleTime = buf.readLong();
                        TimeUnit maxIdleTimeUnit = readTimeUnit(buf);
                        operations.add(new MapCacheFastPutIfAbsentOperation(map, mapKeyBytes, mapValueBytes, 
                                ttl, ttlTimeUnit, maxIdleTime, maxIdleTimeUnit, mapName));
                    }

                    // Same layout as code 16; only the constructed operation class differs.
                    if (operationCode == 17) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        long ttl = buf.readLong();
                        TimeUnit ttlTimeUnit = readTimeUnit(buf);
                        long maxIdleTime = buf.readLong();
                        TimeUnit maxIdleTimeUnit = readTimeUnit(buf);
                        operations.add(new MapCacheFastPutOperation(map, mapKeyBytes, mapValueBytes, 
                                ttl, ttlTimeUnit, maxIdleTime, maxIdleTimeUnit, mapName));
                    }

                    // Same layout as code 16; only the constructed operation class differs.
                    if (operationCode == 18) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        long ttl = buf.readLong();
                        TimeUnit ttlTimeUnit = readTimeUnit(buf);
                        long maxIdleTime = buf.readLong();
                        TimeUnit maxIdleTimeUnit = readTimeUnit(buf);
                        operations.add(new MapCachePutIfAbsentOperation(map, mapKeyBytes, mapValueBytes, 
                                ttl, ttlTimeUnit, maxIdleTime, maxIdleTimeUnit, mapName));
                    }

                    // Same layout as code 16; only the constructed operation class differs.
                    if (operationCode == 19) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        long ttl = buf.readLong();
                        TimeUnit ttlTimeUnit = readTimeUnit(buf);
                        long maxIdleTime = buf.readLong();
                        TimeUnit maxIdleTimeUnit = readTimeUnit(buf);
                        operations.add(new MapCachePutOperation(map, mapKeyBytes, mapValueBytes, 
                                ttl, ttlTimeUnit, maxIdleTime, maxIdleTimeUnit, mapName));
                    }

                    // Plain map layout with no ttl fields: common prefix, key, value.
                    if (operationCode == 20) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        operations.add(new MapFastPutIfAbsentOperation(map, mapKeyBytes, mapValueBytes, mapName));
                    }

                    // Same layout as code 20; only the constructed operation class differs.
                    if (operationCode == 21) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        operations.add(new MapFastPutOperation(map, mapKeyBytes, mapValueBytes, mapName));
                    }

                    // Fast remove stores a key only; no value length follows it, matching the
                    // encoder block for code 22.
                    if (operationCode == 22) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        operations.add(new MapFastRemoveOperation(map, mapKeyBytes, mapName));
                    }

                    // Same layout as code 20; only the constructed operation class differs.
                    if (operationCode == 23) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        operations.add(new MapPutIfAbsentOperation(map, mapKeyBytes, mapValueBytes, mapName));
                    }

                    // Same layout as code 20; only the constructed operation class differs.
                    if (operationCode == 24) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        operations.add(new MapPutOperation(map, mapKeyBytes, mapValueBytes, mapName));
                    }

                    // Same layout as code 20; the value read here is passed as the value to
                    // remove.
                    if (operationCode == 25) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        operations.add(new MapRemoveOperation(map, mapKeyBytes, mapValueBytes, mapName));
                    }

                    // Replace carries two values after the key: the current value first, then the
                    // new one, both through the map value decoder.
                    if (operationCode == 32) {
                        String mapName = readString(buf);
                        byte mapCode = buf.readByte();
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        RMap<?, ?> map = getMap(mapCode, name, codec);
                        Object mapKeyBytes = readMapKey(buf, codec);
                        Object mapValueBytes = readMapValue(buf, codec);
                        Object mapNewValueBytes = readMapValue(buf, codec);
                        operations.add(new MapReplaceOperation(map, mapKeyBytes, mapValueBytes, mapNewValueBytes, mapName));
                    }

                    // Move stores the destination set name and a timeout as a bare long; no
                    // TimeUnit follows it.
                    if (operationCode == 33) {
                        String lockPrefix = readString(buf);
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        Object valueBytes = readObject(buf, codec);
                        String destName = readString(buf);
                        long timeout = buf.readLong();
                        operations.add(new MoveOperation(name, codec, destName, timeout, valueBytes, lockPrefix));
                    }

                    if (operationCode == 34) {
                        String lockPrefix = readString(buf);
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        Object valueBytes = readObject(buf, codec);
                        // Same layout as code 35; only the constructed operation class differs.
                        operations.add(new RemoveCacheOperation(name, codec, valueBytes, lockPrefix));
                    }

                    if (operationCode == 35) {
                        String lockPrefix = readString(buf);
                        String name = readString(buf);
                        Codec codec = readCodec(buf);
                        Object valueBytes = readObject(buf, codec);
                        operations.add(new RemoveOperation(name, codec, valueBytes, lockPrefix));
                    }

                    // Touch and unlink, codes 36 and 37, store only the object name and lock
                    // prefix.
                    if (operationCode == 36) {
                        String name = readString(buf);
                        String lockPrefix = readString(buf);
                        operations.add(new TouchOperation(name, lockPrefix));
                    }

                    if (operationCode == 37) {
                        String name = readString(buf);
                        String lockPrefix = readString(buf);
                        operations.add(new UnlinkOperation(name, lockPrefix));
                    }
                }
                
                // After all operations comes an int count of local cache names, each a
                // length-prefixed string. The HashSet drops duplicate names, and a name stored as
                // empty is added as null because readString maps empty to null.
                int localCachesSize = buf.readInt();
                Set<String> localCaches = new HashSet<>();
                for (int i = 0; i < localCachesSize; i++) {
                    localCaches.add(readString(buf));
                }
                
                return new XATransactionLog(operations, localCaches);
            }
            
            // Reached for any tag other than 1 or 2, such as bytes produced by a different codec.
            throw new IllegalArgumentException(XATransactionLog.xorDecode(""));
        }

        // type 1 marks an RMapCache, anything else a plain RMap
        protected RMap<?, ?> getMap(byte type, String name, Codec codec) {
            RMap<?, ?> map = null;
            if (type == 1) {
                // Relies on redissonClient, which the constructor sets, so decoding a map record
                // before construction completes is not possible.
                map = redissonClient.getMapCache(name, codec);
            } else {
                map = redissonClient.getMap(name, codec);
            }
            return map;
        }

        // Reads an int length: zero yields null; otherwise exactly that many bytes are sliced off
        // and given to the map key decoder with a null state. readSlice advances the reader index
        // by the full length, so the next field starts right after the key even if the decoder
        // leaves bytes in the slice unread.
        protected Object readMapKey(ByteBuf buf, Codec codec) throws IOException {
            int keyLength = buf.readInt();
            if (keyLength == 0) {
                return null;
            }
            ByteBuf slice = buf.readSlice(keyLength);
            return codec.getMapKeyDecoder().decode(slice, null);
        }

        // Same framing as readMapKey but through the map value decoder; pairs with writeMapValue,
        // which writes a zero length for a null value.
        protected Object readMapValue(ByteBuf buf, Codec codec) throws IOException {
            int valueLength = buf.readInt();
            if (valueLength == 0) {
                return null;
            }
            ByteBuf slice = buf.readSlice(valueLength);
            return codec.getMapValueDecoder().decode(slice, null);
        }

        // Used for set and bucket values, so it goes through the plain value decoder instead of
        // the map decoders. A value that encoded to zero bytes cannot be told apart from null and
        // reads back as null.
        protected Object readObject(ByteBuf buf, Codec codec) throws IOException {
            int keyLength = buf.readInt();
            if (keyLength == 0) {
                return null;
            }
            ByteBuf slice = buf.readSlice(keyLength);
            return codec.getValueDecoder().decode(slice, null);
        }

        // The 16-bit length counts UTF-8 bytes, matching writeString; "abc" is stored as length 3
        // followed by three bytes. An empty string comes back as null, so null and "" written by
        // the encoder both decode to null.
        protected String readString(ByteBuf buf) {
            int size = buf.readShort();
            String str = (String) buf.readCharSequence(size, CharsetUtil.UTF_8);
            if (str.isEmpty()) {
                return null;
            }
            return str;
        }

        // The stored codec is a class name. Empty means the operation had no codec and the default
        // is used; otherwise the class is loaded through this class's loader without being
        // initialized, checked to be a Codec, and created through its no-argument constructor. Any
        // failure, such as an unknown class, a class that is not a Codec, or one without an
        // accessible no-argument constructor, is wrapped in an IOException.
        protected Codec readCodec(ByteBuf buf) throws IOException {
            String codecName = readString(buf);
            if (codecName == null) {
                return defaultCodec;
            }
            try {
                Class<? extends Codec> codecClass = Class.forName(codecName, false, XATransactionLogCodec.class.getClassLoader())
                                                        .asSubclass(Codec.class);
                return codecClass.newInstance();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        
        // Empty yields null, the encoder's form for a null unit; any other text must be an exact
        // TimeUnit constant name or valueOf throws IllegalArgumentException.
        protected TimeUnit readTimeUnit(ByteBuf buf) {
            String str = readString(buf);
            if (str == null) {
                return null;
            }
            return TimeUnit.valueOf(str);
        }

    };
    
    /**
     * Picks the codec the write helpers encode keys and values with. When an operation has no
     * codec, writeCodec stores an empty name and readCodec then selects defaultCodec, so both
     * sides use the client's configured codec for those bytes.
     */
    protected Codec getCodec(TransactionalOperation operation) {
        Codec codec = defaultCodec;
        if (operation.getCodec() != null) {
            codec = operation.getCodec();
        }
        return codec;
    }


    /**
     * Builds the encoder first and then captures the client's configured codec and the client
     * itself; the encoder runs only after construction, so both fields are set by the time it
     * reads them.
     */
    public XATransactionLogCodec(RedissonClient redissonClient) {
        super();
        this.valueEncoder = new Encoder() {
            
            @Override
            public ByteBuf encode(Object in) throws IOException {
                // Xid branch: tag 1, then the layout the decoder's opcode-1 branch reads. Buffers
                // come from the default Netty allocator and are returned to the caller, which
                // takes ownership of them.
                if (in instanceof Xid) {
                    Xid xid = (Xid) in;
                    ByteBuf out = ByteBufAllocator.DEFAULT.buffer();
                    out.writeByte(1);
                    out.writeInt(xid.getFormatId());
                    // The length of each byte array is written in a single byte immediately before
                    // the array's contents.
                    out.writeByte(xid.getBranchQualifier().length);
                    out.writeBytes(xid.getBranchQualifier());
                    out.writeByte(xid.getGlobalTransactionId().length);
                    out.writeBytes(xid.getGlobalTransactionId());
                    return out;
                }
                
                // Log branch: tag 2, the operation count, one record per operation, then the local
                // cache names.
                if (in instanceof XATransactionLog) {
                    XATransactionLog txLog = (XATransactionLog) in;
                    ByteBuf out = ByteBufAllocator.DEFAULT.buffer();
                    out.writeByte(2);
                    out.writeInt(txLog.getOperations().size());
                    for (TransactionalOperation operation : txLog.getOperations()) {
                        // Each block writes its code byte and then fields in the exact order the
                        // decoder branch for that code reads them; adding or moving a field means
                        // changing both places together.
                        if (operation instanceof AddCacheOperation) {
                            out.writeByte(1);
                            // The transaction id goes into the slot the decoder reads back as the
                            // lock prefix.
                            writeString(out, ((AddCacheOperation) operation).getTransactionId());
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeObject(out, operation, ((AddCacheOperation) operation).getValue());
                            out.writeLong(((AddCacheOperation) operation).getTtl());
                            // writeString takes an Object, so the TimeUnit is written through
                            // toString as its constant name; a null unit writes a zero length and
                            // decodes to null.
                            writeString(out, ((AddCacheOperation) operation).getTimeUnit());
                        }
                        
                        if (operation instanceof AddOperation) {
                            out.writeByte(2);
                            writeString(out, ((AddOperation) operation).getTransactionId());
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeObject(out, operation, ((AddOperation) operation).getValue());
                        }
                        
                        if (operation instanceof BucketCompareAndSetOperation) {
                            out.writeByte(3);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            // Both values use the operation's value codec; the decoder reads them
                            // back in the same order, expected first.
                            writeObject(out, operation, ((BucketCompareAndSetOperation) operation).getExpected());
                            writeObject(out, operation, ((BucketCompareAndSetOperation) operation).getUpdate());
                            writeString(out, ((BucketCompareAndSetOperation) operation).getMapName());
                            writeString(out, ((BucketCompareAndSetOperation) operation).getLockPrefix());
                        }
                        
                        if (operation instanceof BucketGetAndDeleteOperation) {
                            out.writeByte(4);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            // The destination name fills the slot the decoder reads as the lock
                            // name.
                            writeString(out, ((BucketGetAndDeleteOperation) operation).getDestName());
                            writeString(out, ((BucketGetAndDeleteOperation) operation).getLockPrefix());
                        }
                        
                        if (operation instanceof BucketGetAndSetOperation) {
                            out.writeByte(5);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeObject(out, operation, ((BucketGetAndSetOperation) operation).getValue());
                            writeString(out, ((BucketGetAndSetOperation) operation).getDestName());
                            writeString(out, ((BucketGetAndSetOperation) operation).getLockPrefix());
                        }

                        if (operation instanceof BucketSetOperation) {
                            out.writeByte(6);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeObject(out, operation, ((BucketSetOperation) operation).getValue());
                            writeString(out, ((BucketSetOperation) operation).getDestName());
                            // The ttl sits between the destination name and the lock prefix, the
                            // same position the opcode-6 decoder reads it from.
                            out.writeLong(((BucketSetOperation) operation).getTtl());
                            writeString(out, ((BucketSetOperation) operation).getTimeUnit());
                            writeString(out, ((BucketSetOperation) operation).getLockPrefix());
                        }

                        if (operation instanceof BucketTrySetOperation) {
                            out.writeByte(7);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeObject(out, operation, ((BucketTrySetOperation) operation).getValue());
                            writeString(out, ((BucketTrySetOperation) operation).getDestName());
                            out.writeLong(((BucketTrySetOperation) operation).getTtl());
                            writeString(out, ((BucketTrySetOperation) operation).getTimeUnit());
                            writeString(out, ((BucketTrySetOperation) operation).getLockPrefix());
                        }

                        // No codec is written for deletes, which matches the decoder branch for
                        // code 8 not calling readCodec.
                        if (operation instanceof DeleteOperation) {
                            out.writeByte(8);
                            writeString(out, operation.getName());
                            writeString(out, ((DeleteOperation) operation).getDestName());
                            writeString(out, ((DeleteOperation) operation).getLockPrefix());
                        }
                        
                        if (operation instanceof MapAddAndGetOperation) {
                            out.writeByte(9);
                            // Common map prefix: map name, then the kind byte from writeMap, then
                            // object name and codec, ahead of key and value.
                            writeString(out, ((MapAddAndGetOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                        }
                        
                        if (operation instanceof MapCacheFastPutIfAbsentOperation) {
                            out.writeByte(16);
                            writeString(out, ((MapCacheFastPutIfAbsentOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                            out.writeLong(((MapCacheFastPutIfAbsentOperation) operation).getTtl());
                            // Units are written as their constant names so readTimeUnit can turn
                            // them back with TimeUnit.valueOf.
                            writeString(out, ((MapCacheFastPutIfAbsentOperation) operation).getTimeUnit().toString());
                            out.writeLong(((MapCacheFastPutIfAbsentOperation) operation).getMaxIdleTime());
                            writeString(out, ((MapCacheFastPutIfAbsentOperation) operation).getMaxIdleUnit().toString());
                        }
                        
                        if (operation instanceof MapCacheFastPutOperation) {
                            out.writeByte(17);
                            writeString(out, ((MapCacheFastPutOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                            out.writeLong(((MapCacheFastPutOperation) operation).getTtl());
                            writeString(out, ((MapCacheFastPutOperation) operation).getTimeUnit().toString());
                            out.writeLong(((MapCacheFastPutOperation) operation).getMaxIdleTime());
                            writeString(out, ((MapCacheFastPutOperation) operation).getMaxIdleUnit().toString());
                        }
                        
                        if (operation instanceof MapCachePutIfAbsentOperation) {
                            out.writeByte(18);
                            writeString(out, ((MapCachePutIfAbsentOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                            out.writeLong(((MapCachePutIfAbsentOperation) operation).getTtl());
                            writeString(out, ((MapCachePutIfAbsentOperation) operation).getTimeUnit().toString());
                            out.writeLong(((MapCachePutIfAbsentOperation) operation).getMaxIdleTime());
                            writeString(out, ((MapCachePutIfAbsentOperation) operation).getMaxIdleUnit().toString());
                        }
                        
                        if (operation instanceof MapCachePutOperation) {
                            out.writeByte(19);
                            writeString(out, ((MapCachePutOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                            out.writeLong(((MapCachePutOperation) operation).getTtl());
                            writeString(out, ((MapCachePutOperation) operation).getTimeUnit().toString());
                            out.writeLong(((MapCachePutOperation) operation).getMaxIdleTime());
                            writeString(out, ((MapCachePutOperation) operation).getMaxIdleUnit().toString());
                        }
                        
                        if (operation instanceof MapFastPutIfAbsentOperation) {
                            out.writeByte(20);
                            writeString(out, ((MapFastPutIfAbsentOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                        }
                        
                        if (operation instanceof MapFastPutOperation) {
                            out.writeByte(21);
                            writeString(out, ((MapFastPutOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                        }
                        
                        if (operation instanceof MapFastRemoveOperation) {
                            out.writeByte(22);
                            // Only the key is written for a fast remove; the decoder for code 22
                            // likewise reads no value.
                            writeString(out, ((MapOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                        }
                        
                        if (operation instanceof MapPutIfAbsentOperation) {
                            out.writeByte(23);
                            writeString(out, ((MapPutIfAbsentOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                        }
                        
                        if (operation instanceof MapPutOperation) {
                            out.writeByte(24);
                            writeString(out, ((MapPutOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                        }
                        
                        if (operation instanceof MapRemoveOperation) {
                            out.writeByte(25);
                            writeString(out, ((MapRemoveOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                        }
                        
                        if (operation instanceof MapReplaceOperation) {
                            out.writeByte(32);
                            writeString(out, ((MapReplaceOperation) operation).getMapName());
                            writeMap(out, operation);
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeMapKey(out, operation, ((MapOperation) operation).getKey());
                            writeMapValue(out, operation, ((MapOperation) operation).getValue());
                            // The current value is written before the new value, the order the
                            // decoder for code 32 reads them in.
                            writeMapValue(out, operation, ((MapOperation) operation).getNewValue());
                        }
                        
                        if (operation instanceof MoveOperation) {
                            out.writeByte(33);
                            writeString(out, ((MoveOperation) operation).getTransactionId());
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeObject(out, operation, ((MoveOperation) operation).getValue());
                            // The destination set name comes before a timeout written as a bare
                            // long.
                            writeString(out, ((MoveOperation) operation).getDestinationSetName());
                            out.writeLong(((MoveOperation) operation).getTimeout());
                        }
                        
                        if (operation instanceof RemoveCacheOperation) {
                            out.writeByte(34);
                            writeString(out, ((RemoveCacheOperation) operation).getTransactionId());
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeObject(out, operation, ((RemoveCacheOperation) operation).getValue());
                        }
                        
                        if (operation instanceof RemoveOperation) {
                            out.writeByte(35);
                            writeString(out, ((RemoveOperation) operation).getTransactionId());
                            writeString(out, operation.getName());
                            writeCodec(out, operation.getCodec());
                            writeObject(out, operation, ((RemoveOperation) operation).getValue());
                        }
                        
                        if (operation instanceof TouchOperation) {
                            out.writeByte(36);
                            writeString(out, operation.getName());
                            writeString(out, ((TouchOperation) operation).getLockPrefix());
                        }
                        
                        if (operation instanceof UnlinkOperation) {
                            out.writeByte(37);
                            writeString(out, operation.getName());
                            writeString(out, ((UnlinkOperation) operation).getLockPrefix());
                        }
                    }
                    
                    // Local cache names follow the operations as an int count plus one string per
                    // name, in the set's iteration order.
                    out.writeInt(txLog.getLocalCaches().size());
                    for (String name : txLog.getLocalCaches()) {
                        writeString(out, name);
                    }
                    
                    return out;
                }
                
                // Any object other than an Xid or a transaction log is rejected, with its string
                // form appended to the message.
                throw new IllegalArgumentException(XATransactionLog.xorDecode("") + in);
            }

        };
        
        // Taken from the client's configuration at construction time; later changes to that
        // configuration are not picked up here.
        this.defaultCodec = redissonClient.getConfig().getCodec();
        this.redissonClient = redissonClient;
    }

    /**
     * Encodes the key with the chosen codec's map key encoder, writes its readable byte count as
     * an int, then copies the bytes. The temporary buffer is released once its bytes have been
     * copied into out, since nothing else holds it.
     */
    protected void writeMapKey(ByteBuf out, TransactionalOperation operation, Object key)
            throws IOException {
        ByteBuf keyBuf = getCodec(operation).getMapKeyEncoder().encode(key);
        out.writeInt(keyBuf.readableBytes());
        out.writeBytes(keyBuf);
        keyBuf.release();
    }
    
    /**
     * Stores the codec's class name so readCodec can recreate it by reflection; a null codec is
     * written as length zero, which the decoder turns into the default codec.
     */
    protected void writeCodec(ByteBuf out, Codec codec) throws IOException {
        if (codec == null) {
            out.writeShort(0);
            return;
        }
        
        String codecName = codec.getClass().getName();
        out.writeShort(codecName.length());
        out.writeCharSequence(codecName, CharsetUtil.UTF_8);
    }
    
    /**
     * Accepts any object and writes its toString form; null becomes a zero length, the same form
     * an empty string takes.
     */
    protected void writeString(ByteBuf out, Object str) throws IOException {
        if (str == null) {
            out.writeShort(0);
            return;
        }
        
        String v = str.toString();
        // the length prefix counts encoded bytes, as the reader expects
        out.writeShort(v.getBytes(CharsetUtil.UTF_8).length);
        out.writeCharSequence(v, CharsetUtil.UTF_8);
    }
    
    /**
     * Kind byte 1 marks an RMapCache and 2 any other map; getMap opens a map cache only for 1.
     */
    protected void writeMap(ByteBuf out, TransactionalOperation operation) {
        if (((MapOperation) operation).getMap() instanceof RMapCache) {
            out.writeByte(1);
        } else {
            out.writeByte(2);
        }
    }

    /**
     * A null value is written as length zero with no bytes; otherwise it is encoded with the map
     * value encoder, length-prefixed, copied, and the temporary buffer released.
     */
    protected void writeMapValue(ByteBuf out, TransactionalOperation operation, Object value)
            throws IOException {
        if (value == null) {
            out.writeInt(0);
            return;
        }

        ByteBuf valueBuf = getCodec(operation).getMapValueEncoder().encode(value);
        out.writeInt(valueBuf.readableBytes());
        out.writeBytes(valueBuf);
        valueBuf.release();
    }

    @Override
    public Decoder<Object> getValueDecoder() {
        return valueDecoder;
    }
    
    @Override
    public Encoder getValueEncoder() {
        // Returns the encoder built in the constructor.
        return valueEncoder;
    }
    
    /**
     * Value framing for set and bucket operations: zero length for null, else the value encoder's
     * bytes behind an int length. readObject is its reading counterpart.
     */
    protected void writeObject(ByteBuf out, TransactionalOperation operation, Object value)
            throws IOException {
        if (value == null) {
            out.writeInt(0);
            return;
        }

        ByteBuf valueBuf = getCodec(operation).getValueEncoder().encode(value);
        out.writeInt(valueBuf.readableBytes());
        out.writeBytes(valueBuf);
        valueBuf.release();
    }
    
}
