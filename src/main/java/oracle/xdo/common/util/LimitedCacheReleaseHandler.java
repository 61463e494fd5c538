package oracle.xdo.common.util;

/**
 * Called for each value that leaves the cache through eviction or clear, not for values returned
 * by get.
 */
public interface LimitedCacheReleaseHandler
{
  /**
   * implement method will handle release action from LimitedCache.
   * For example, count reference and release for pooling action.
   * */
  void releaseCacheItem(Object item);
}
