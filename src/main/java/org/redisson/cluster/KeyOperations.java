/*
 * Applies key commands to every node slot derived from an object name, using each node address as
 * the Redis key. Each method builds a multi-node operation over the name and slot count, queues
 * one command per node slot into its entry's batch and returns the combined future. The Boolean
 * results are true when at least one node slot replied true.
 */
package org.redisson.cluster;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RFuture;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandAsyncService;

public class KeyOperations {
	private final CommandAsyncExecutor executor;
	/**
	 * Passed with the name to the slot generator each time an operation builds its node slots.
	 */
	private final int slots;
	private final String name;

	public KeyOperations(String name, CommandAsyncExecutor executor, int slots) {
		super();
		this.executor = executor;
		this.name = name;
		this.slots = slots;
	}

	/**
	 * Undoes a pairwise XOR from the end of the string: the last character of each pair and its
	 * predecessor use different constants, so for a length of 3, indexes 2 and 0 share one.
	 */
	public static String decode(Object encoded) {
		String value = (String) encoded;
		char[] chars = new char[value.length()];
		// XOR keys alternate from the last character backwards
		for (int index = value.length() - 1; index >= 0; index -= 2) {
			chars[index] = (char) (value.charAt(index) ^ 21);
			if (index > 0) {
				chars[index - 1] = (char) (value.charAt(index - 1) ^ 5);
			}
		}
		return new String(chars);
	}

	public RFuture<Boolean> move(String newName) {
		throw new UnsupportedOperationException();
	}

	public RFuture<Boolean> delete() {
		// Sends DEL for each node address; the result is true if any node slot's key was deleted.
		return new BooleanMultiNodeOperation(name, executor, slots) {
			@Override
			protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot clusterNodeSlot,
					org.redisson.connection.MasterSlaveEntry entry) {
				executorService.writeAsync(entry, StringCodec.INSTANCE, RedisCommands.DEL_BOOL,
						clusterNodeSlot.getNodeAddress());
			}

		}.execute();
	}

	public RFuture<Void> updateSlot(String newName) {
		return new VoidMultiNodeOperation(name, executor, slots) {
			@Override
			protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot clusterNodeSlot,
					org.redisson.connection.MasterSlaveEntry entry) {
				// The target address is computed from newName for the same slot, so each key is
				// paired with its counterpart under the new name.
				String newNodeAddress = executorService.getConnectionManager().getSlotGenerator().getNodeAddress(newName,
						clusterNodeSlot.getSlot());
				String luaScript = KeyOperations.decode("");
				// The script receives the current and new node addresses as its keys.
				executorService.evalWriteAsync(entry, StringCodec.INSTANCE,
						RedisCommands.EVAL_BOOLEAN, luaScript, Arrays.<Object>asList(clusterNodeSlot.getNodeAddress(), newNodeAddress));
			}
		}.execute();
	}

	public RFuture<Boolean> exists() {
		return new BooleanMultiNodeOperation(name, executor, slots) {
			@Override
			protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot clusterNodeSlot,
					org.redisson.connection.MasterSlaveEntry entry) {
				// Sends read-only EXISTS; the result is true if any node slot's key exists.
				executorService.readAsync(entry, StringCodec.INSTANCE, RedisCommands.EXISTS,
						clusterNodeSlot.getNodeAddress());
			}
		}.execute();
	}

	public RFuture<Boolean> expire(final long timeToLive, final TimeUnit timeUnit) {
		// Converted once, outside the per-slot callback, so every node slot gets the same value;
		// for example, 2 seconds becomes 2000 ms.
		final long timeInMillis = timeUnit.toMillis(timeToLive);
		return new BooleanMultiNodeOperation(name, executor, slots) {
			@Override
			protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot clusterNodeSlot,
					org.redisson.connection.MasterSlaveEntry entry) {
				executorService.writeAsync(entry, StringCodec.INSTANCE, RedisCommands.PEXPIRE,
						clusterNodeSlot.getNodeAddress(), timeInMillis);
			}
		}.execute();
	}

	public RFuture<Boolean> expireAt(final long timestamp) {
		return new BooleanMultiNodeOperation(name, executor, slots) {
			@Override
			protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot clusterNodeSlot,
					org.redisson.connection.MasterSlaveEntry entry) {
				// The timestamp goes unchanged to PEXPIREAT, which expects milliseconds since the
				// epoch.
				executorService.writeAsync(entry, StringCodec.INSTANCE, RedisCommands.PEXPIREAT,
						clusterNodeSlot.getNodeAddress(), timestamp);
			}
		}.execute();
	}

	public RFuture<Boolean> persist() {
		return new BooleanMultiNodeOperation(name, executor, slots) {
			@Override
			protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot clusterNodeSlot,
					org.redisson.connection.MasterSlaveEntry entry) {
				// The result is true if any node slot's key had its expiry removed.
				executorService.writeAsync(entry, StringCodec.INSTANCE, RedisCommands.PERSIST,
						clusterNodeSlot.getNodeAddress());
			}
		}.execute();
	}

}
