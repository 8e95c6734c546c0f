/*
 * Declares the shared command constants and the name sets used to classify commands. Several
 * constants send the same command name, such as EVAL or HGETALL, and differ only in how the reply
 * is decoded. RedisStrictCommand constants always read bulk strings as text, while RedisCommand
 * constants use the codec passed with each call.
 */
package org.redisson.client.protocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.redisson.client.protocol.RedisCommand.ValueType;
import org.redisson.client.protocol.convertor.BooleanReplayConvertor;
import org.redisson.client.protocol.convertor.IntegerReplayConvertor;
import org.redisson.client.protocol.convertor.VoidReplayConvertor;
import org.redisson.client.protocol.decoder.ClusterNodesDecoder;
import org.redisson.client.protocol.decoder.ListScanResult;
import org.redisson.client.protocol.decoder.ListScanResultReplayDecoder;
import org.redisson.client.protocol.decoder.MapScanResult;
import org.redisson.client.protocol.decoder.MapScanResultReplayDecoder;
import org.redisson.client.protocol.decoder.ObjectMapEntryReplayDecoder;
import org.redisson.client.protocol.decoder.ObjectMapReplayDecoder;
import org.redisson.client.protocol.decoder.ObjectSetReplayDecoder;
import org.redisson.cluster.ClusterNodeInfo;

public interface RedisCommands {

    /**
     * VoidReplayConvertor turns the status reply of these commands into the command's Void result.
     */
    RedisStrictCommand<Void> AUTH = new RedisStrictCommand<Void>("AUTH", new VoidReplayConvertor());
    RedisStrictCommand<String> PING = new RedisStrictCommand<String>("PING");
    RedisStrictCommand<Void> FLUSHDB = new RedisStrictCommand<Void>("FLUSHDB", new VoidReplayConvertor());
    RedisStrictCommand<Void> FLUSHALL = new RedisStrictCommand<Void>("FLUSHALL", new VoidReplayConvertor());

    /**
     * BooleanReplayConvertor maps integer 1 or the text OK to true, so DEL of one missing key
     * gives false.
     */
    RedisStrictCommand<Boolean> DEL_BOOL = new RedisStrictCommand<Boolean>("DEL", new BooleanReplayConvertor());
    RedisStrictCommand<Boolean> EXISTS = new RedisStrictCommand<Boolean>("EXISTS", new BooleanReplayConvertor());
    RedisStrictCommand<Boolean> PEXPIRE = new RedisStrictCommand<Boolean>("PEXPIRE", new BooleanReplayConvertor());
    RedisStrictCommand<Boolean> PEXPIREAT = new RedisStrictCommand<Boolean>("PEXPIREAT", new BooleanReplayConvertor());
    RedisStrictCommand<Boolean> PERSIST = new RedisStrictCommand<Boolean>("PERSIST", new BooleanReplayConvertor());

    RedisStrictCommand<Boolean> EVAL_BOOLEAN = new RedisStrictCommand<Boolean>("EVAL", new BooleanReplayConvertor());
    /**
     * Without a convertor, the integer reply is completed as the Long parsed by CommandDecoder.
     */
    RedisStrictCommand<Long> EVAL_LONG = new RedisStrictCommand<Long>("EVAL");
    RedisStrictCommand<Void> EVAL_VOID = new RedisStrictCommand<Void>("EVAL", new VoidReplayConvertor());
    /**
     * EVAL_LIST and EVAL_OBJECT decode bulk strings with the caller's value decoder, and
     * EVAL_MAP_VALUE uses the map value decoder.
     */
    RedisCommand<List<Object>> EVAL_LIST = new RedisCommand<List<Object>>("EVAL");
    RedisCommand<Object> EVAL_OBJECT = new RedisCommand<Object>("EVAL");
    RedisCommand<Object> EVAL_MAP_VALUE = new RedisCommand<Object>("EVAL", ValueType.MAP_VALUE);

    RedisStrictCommand<Long> HDEL = new RedisStrictCommand<Long>("HDEL");
    /**
     * IntegerReplayConvertor narrows the Long reply to Integer.
     */
    RedisStrictCommand<Integer> HLEN = new RedisStrictCommand<Integer>("HLEN", new IntegerReplayConvertor());
    RedisStrictCommand<Void> HMSET = new RedisStrictCommand<Void>("HMSET", new VoidReplayConvertor());
    /**
     * MAP makes the flat reply alternate between key and value decoders before
     * ObjectMapReplayDecoder builds the result.
     */
    RedisCommand<Map<Object, Object>> HGETALL = new RedisCommand<Map<Object, Object>>("HGETALL", new ObjectMapReplayDecoder(), ValueType.MAP);
    RedisCommand<Set<Map.Entry<Object, Object>>> HGETALL_ENTRY = new RedisCommand<Set<Map.Entry<Object, Object>>>("HGETALL", new ObjectMapEntryReplayDecoder(), ValueType.MAP);
    /**
     * HKEYS reads every element with the map key decoder, and HVALS reads every element with the
     * map value decoder but returns the plain List.
     */
    RedisCommand<Set<Object>> HKEYS = new RedisCommand<Set<Object>>("HKEYS", new ObjectSetReplayDecoder<Object>(), ValueType.MAP_KEY);
    RedisCommand<List<Object>> HVALS = new RedisCommand<List<Object>>("HVALS", ValueType.MAP_VALUE);
    /**
     * HSCAN reads its bulk strings with the MAP setting, so even element indexes use the key
     * decoder and odd ones the value decoder, before MapScanResultReplayDecoder builds the result.
     */
    RedisCommand<MapScanResult<Object, Object>> HSCAN = new RedisCommand<MapScanResult<Object, Object>>("HSCAN", new MapScanResultReplayDecoder(), ValueType.MAP);

    RedisStrictCommand<Boolean> SADD_BOOL = new RedisStrictCommand<Boolean>("SADD", new BooleanReplayConvertor());
    RedisStrictCommand<Boolean> SREM_SINGLE = new RedisStrictCommand<Boolean>("SREM", new BooleanReplayConvertor());
    RedisStrictCommand<Boolean> SMOVE = new RedisStrictCommand<Boolean>("SMOVE", new BooleanReplayConvertor());
    RedisStrictCommand<Integer> SCARD_INT = new RedisStrictCommand<Integer>("SCARD", new IntegerReplayConvertor());
    RedisStrictCommand<Integer> SUNIONSTORE_INT = new RedisStrictCommand<Integer>("SUNIONSTORE", new IntegerReplayConvertor());
    /**
     * Has no convertor or MultiDecoder, so a single bulk string reply is decoded with the caller's
     * value decoder.
     */
    RedisCommand<Object> SPOP_SINGLE = new RedisCommand<Object>("SPOP");
    RedisCommand<Set<Object>> SUNION = new RedisCommand<Set<Object>>("SUNION", new ObjectSetReplayDecoder<Object>());
    RedisCommand<Set<Object>> SMEMBERS = new RedisCommand<Set<Object>>("SMEMBERS", new ObjectSetReplayDecoder<Object>());
    RedisCommand<ListScanResult<Object>> SSCAN = new RedisCommand<ListScanResult<Object>>("SSCAN", new ListScanResultReplayDecoder());

    RedisStrictCommand<Boolean> ZADD_BOOL_RAW = new RedisStrictCommand<Boolean>("ZADD", new BooleanReplayConvertor());
    RedisStrictCommand<Boolean> ZREM = new RedisStrictCommand<Boolean>("ZREM", new BooleanReplayConvertor());
    RedisStrictCommand<Integer> ZCARD_INT = new RedisStrictCommand<Integer>("ZCARD", new IntegerReplayConvertor());
    RedisCommand<Set<Object>> ZRANGEBYSCORE = new RedisCommand<Set<Object>>("ZRANGEBYSCORE", new ObjectSetReplayDecoder<Object>());

    /**
     * Sent as the two words CLUSTER NODES. Being strict, its text is read through StringCodec
     * before ClusterNodesDecoder sees it.
     */
    RedisStrictCommand<List<ClusterNodeInfo>> CLUSTER_NODES = new RedisStrictCommand<List<ClusterNodeInfo>>("CLUSTER", "NODES", new ClusterNodesDecoder(false));

    Set<String> BLOCKING_COMMAND_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "BLPOP", "BRPOP", "BRPOPLPUSH", "BLMOVE", "BZPOPMIN", "BZPOPMAX", "BLMPOP", "BZMPOP")));
    Set<RedisCommand<?>> BLOCKING_COMMANDS = Collections.emptySet();
    /**
     * CommandEncoder leaves commands with these names out of the reply queue.
     */
    Set<String> PUBSUB_COMMANDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "SUBSCRIBE", "PSUBSCRIBE", "UNSUBSCRIBE", "PUNSUBSCRIBE")));
    Set<String> SCAN_COMMANDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "SCAN", "SSCAN", "HSCAN", "ZSCAN")));

}
