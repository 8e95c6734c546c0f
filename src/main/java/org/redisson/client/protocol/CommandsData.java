/*
 * Groups commands that CommandEncoder writes into one buffer in list order. Each command keeps its
 * own promise and is queued for its own reply, except the pub/sub ones.
 */
package org.redisson.client.protocol;

import java.util.List;

import org.redisson.misc.RPromise;

/**
 * Commands sent as one pipeline; the promise completes when every reply is in.
 */
public class CommandsData {

    private final RPromise<Void> promise;
    private final List<CommandData<?, ?>> commands;

    public CommandsData(RPromise<Void> promise, List<CommandData<?, ?>> commands, boolean queued) {
        this.promise = promise;
        this.commands = commands;
    }

    public RPromise<Void> getPromise() {
        return promise;
    }

    public List<CommandData<?, ?>> getCommands() {
        return commands;
    }

}
