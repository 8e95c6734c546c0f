package org.redisson.client.protocol;

import java.util.List;

import org.redisson.misc.RPromise;

/**
 * Commands sent as one pipeline; the promise completes when every reply is in.
 */
public class CommandsData {

    private final RPromise<Void> promise;
    private final List<CommandData<?, ?>> commands;
    private final boolean queued;

    public CommandsData(RPromise<Void> promise, List<CommandData<?, ?>> commands, boolean queued) {
        this.promise = promise;
        this.commands = commands;
        this.queued = queued;
    }

    public RPromise<Void> getPromise() {
        return promise;
    }

    public List<CommandData<?, ?>> getCommands() {
        return commands;
    }

    public boolean isQueued() {
        return queued;
    }

}
