/*
 * Builds a Redisson client in cluster mode from the comma-separated spring.redis.cluster.nodes
 * property, ordered after Spring Boot's Redis auto-configuration.
 */
package com.tormeria.redis.config;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(RedisAutoConfiguration.class)
public class RedissonAutoConfiguration {
  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * No default is given, so startup fails when the property is absent.
   */
  @Value("${spring.redis.cluster.nodes}")
  private String nodeAddress;

  @Bean
  public RedissonClient redissonClient() {
    Config config = new Config();
    config.useClusterServers()
        .addNodeAddress(("redis://" + nodeAddress.replace(",", ",redis://")).split(","));
    logger.info("Redisson初始化，连接服务器的nodeAddress={}", nodeAddress);
    return Redisson.create(config);
  }
}
