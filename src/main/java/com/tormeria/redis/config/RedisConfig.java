/*
 * Sets up Spring caching and a RedisTemplate over the same Redis connection factory, both writing
 * keys as plain strings and values as JSON through Jackson. The cache manager reads the
 * application name and an hour-based expiry from the environment when its bean is created, so
 * those properties must resolve at that point; the template reads no properties.
 */
package com.tormeria.redis.config;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.util.StringUtils;

/**
 *
 * redis配置
 *
 * @className RedisConfig
 */
@Configuration
@EnableCaching
public class RedisConfig  extends CachingConfigurerSupport {
   @Autowired
   private  Environment env ;
   /**
    * Set on each run of cacheManager; being static, it keeps the value from the most recent run.
    */
   private static Duration timeToLive;

   @Bean
   @Primary
   public RedisCacheManager cacheManager(RedisConnectionFactory redisConnectionFactory) {
      // "xxx-application"
      String keyPrefix = env.getProperty("spring.application.name");

      // Without an application name no cache key could get its per-application prefix, so bean
      // creation stops here; isEmpty treats both null and "" as missing.
      if(StringUtils.isEmpty(keyPrefix)){
         throw new RuntimeException("未读取到spring.application.name配置的值");
      }
      // redis有效期时间
      String timeout = env.getProperty("spring.redis.timout");
      // A missing or empty value falls back to 24 hours; a present value is whole hours, e.g. "6"
      // gives a 6-hour TTL, while "1.5" makes parseInt throw NumberFormatException and fails bean
      // creation.
      if(StringUtils.isEmpty(timeout)){
         // 24小时
         timeToLive = Duration.ofHours(24);
      }else {
         timeToLive = Duration.ofHours(Integer.parseInt(timeout));
      }

      // Every cache gets these defaults; the prefix nests keys per application and cache, e.g.
      // application "demo", cache "user" and key "42" give "demo:user:42", and a null result is
      // refused rather than stored.
      RedisCacheManager cacheManager = RedisCacheManager.builder(redisConnectionFactory)
            .cacheDefaults(RedisCacheConfiguration.defaultCacheConfig()
                  .entryTtl(timeToLive)
                  // 设置cacheName前缀： 给每一个key加前缀，我们实际是要对每个应用都要隔离，因此也给cacheName设置一个前缀
                  .computePrefixWith(cacheName -> keyPrefix.concat(":").concat(cacheName).concat(":"))
                  .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(myKeySerializer()))
                  .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(myValueSerializer()))
                  // 禁用缓存空值
                  .disableCachingNullValues()
            )
            .build();
      return cacheManager;
   }
   /**
    * RedisTemplate配置
    */
   @Bean(name = "redisTemplate")
   public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
      RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

      redisTemplate.setConnectionFactory(redisConnectionFactory);
      //采用StringRedisSerializer作为key和hashKey的序列化方案
      redisTemplate.setKeySerializer(myKeySerializer());
      // Hash fields use the same string serializer as keys, so they read back as the strings that
      // were written.
      redisTemplate.setHashKeySerializer(myKeySerializer());
      //采用GenericJackson2JsonRedisSerializer作为Object的value序列化方案
      redisTemplate.setValueSerializer(myValueSerializer());
      redisTemplate.setHashValueSerializer(myValueSerializer());
      return redisTemplate;
   }



   /**
    * key的序列化方式
    *
    */
   private RedisSerializer<String> myKeySerializer(){
      return new StringRedisSerializer();
   }
   /**
    * value的序列化方式
    *
    */
   private RedisSerializer<Object> myValueSerializer(){
      // A new serializer is built on each call; its JSON keeps type information, so values can be
      // read back as their stored types.
      return new GenericJackson2JsonRedisSerializer() ;
   }

}
