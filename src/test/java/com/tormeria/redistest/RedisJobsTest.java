package com.tormeria.redistest;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.tormeria.redis.config.RedisConfig;
import org.junit.jupiter.api.Test;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 对127.0.0.1:7000上的Redis集群测试三个bean，配置类只经由META-INF/spring.factories加载
 */
@SpringBootTest(properties = {"spring.application.name=redis-test",
      "spring.redis.cluster.nodes=127.0.0.1:7000", "spring.redis.timout=2"})
class RedisJobsTest {

   // SpringBootTest finds this nested boot class, and declaring Books as a bean lets the caching
   // proxy wrap find.
   @SpringBootApplication
   static class Host {
      @Bean
      Books books() {
         return new Books();
      }
   }

   static class Books {
      /**
       * Counts real executions of find; a cache hit leaves it unchanged.
       */
      static int calls;

      /**
       * The unless clause keeps null results out of the cache, so a lookup of "none" runs the
       * method every time.
       */
      @Cacheable(value = "books", unless = "#result == null")
      public String find(String key) {
         calls++;
         return "none".equals(key) ? null : "book-" + key;
      }
   }

   @Autowired
   private Books books;
   @Autowired
   private RedisTemplate<String, Object> redisTemplate;
   @Autowired
   private StringRedisTemplate raw;
   @Autowired
   private RedissonClient redissonClient;

   // The runner does not use the test's properties, so each run supplies its own.
   private final ApplicationContextRunner runner = new ApplicationContextRunner()
         .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class, RedisConfig.class));

   @Test
   void cacheStoresJsonUnderApplicationPrefixWithTtlAndSkipsNull() {
      // Clears an entry left by an earlier run; otherwise the first call would hit the cache and
      // calls would stay at 0.
      raw.delete("redis-test:books:1");
      assertThat(books.find("1")).isEqualTo("book-1");
      assertThat(books.find("1")).isEqualTo("book-1");
      assertThat(Books.calls).isEqualTo(1);
      assertThat(raw.opsForValue().get("redis-test:books:1")).isEqualTo("\"book-1\"");
      // Expects the expiry to fall between 6600 and 7200 seconds, which is two hours with ten
      // minutes of slack.
      assertThat(raw.getExpire("redis-test:books:1", TimeUnit.SECONDS)).isBetween(2 * 3600 - 600L, 2 * 3600L);

      assertThat(books.find("none")).isNull();
      assertThat(books.find("none")).isNull();
      // The count goes from 1 to 3 because both null lookups reach find.
      assertThat(Books.calls).isEqualTo(3);
      assertThat(raw.hasKey("redis-test:books:none")).isFalse();
   }

   @Test
   void redisTemplateWritesJsonValuesAndHashes() {
      Map<String, Object> book = new HashMap<>();
      book.put("name", "tormeria");
      redisTemplate.opsForValue().set("redis-test:template", book);
      assertThat(redisTemplate.opsForValue().get("redis-test:template")).isEqualTo(book);
      // The serializer adds @class type information, which lets the value read back as a HashMap.
      assertThat(raw.opsForValue().get("redis-test:template"))
            .isEqualTo("{\"@class\":\"java.util.HashMap\",\"name\":\"tormeria\"}");

      redisTemplate.opsForHash().put("redis-test:hash", "field", "value");
      assertThat(redisTemplate.opsForHash().get("redis-test:hash", "field")).isEqualTo("value");
      // Hash values are also stored as JSON, so a plain string is read back wrapped in quotes.
      assertThat(raw.opsForHash().get("redis-test:hash", "field")).isEqualTo("\"value\"");
   }

   @Test
   void redissonClientLocksOnTheCluster() {
      RLock lock = redissonClient.getLock("redis-test:lock");
      // tryLock without a wait time returns at once instead of blocking.
      assertThat(lock.tryLock()).isTrue();
      assertThat(lock.isLocked()).isTrue();
      lock.unlock();
      assertThat(lock.isLocked()).isFalse();
   }

   @Test
   void cacheTtlDefaultsTo24HoursAndApplicationNameIsRequired() {
      // With the name set, cache "c" has no specific settings and gets the 24-hour default.
      runner.withPropertyValues("spring.application.name=rules").run(context -> {
         RedisCache cache = (RedisCache) context.getBean(RedisCacheManager.class).getCache("c");
         assertThat(cache.getCacheConfiguration().getTtl()).isEqualTo(Duration.ofHours(24));
      });
      // Without the name, startup fails, and the root cause carries the configuration's message.
      runner.run(context -> assertThat(context.getStartupFailure()).getRootCause()
            .hasMessage("未读取到spring.application.name配置的值"));
   }
}
