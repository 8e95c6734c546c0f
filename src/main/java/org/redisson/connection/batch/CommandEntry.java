/*
 * Pairs a queued command with the promise that its pipelined write completes; BatchConnection
 * makes a failed write fail the command.
 */
package org.redisson.connection.batch;

import io.netty.channel.ChannelPromise;

import org.redisson.client.protocol.CommandData;

public class CommandEntry {

    private final CommandData<?, ?> command;
    private final ChannelPromise writePromise;

    public CommandEntry(CommandData<?, ?> command, ChannelPromise writePromise) {
        this.command = command;
        this.writePromise = writePromise;
    }

    public CommandData<?, ?> getCommand() {
        return command;
    }

    public ChannelPromise getWritePromise() {
        return writePromise;
    }

}
