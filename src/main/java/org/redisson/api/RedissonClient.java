package org.redisson.api;

import org.redisson.config.Config;

public interface RedissonClient {

    Config getConfig();

    void shutdown();

    RTransaction createTransaction(TransactionOptions options);

}
