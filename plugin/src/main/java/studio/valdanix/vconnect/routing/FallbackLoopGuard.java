package studio.valdanix.vconnect.routing;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import studio.valdanix.vconnect.config.AntiLoopSettings;
import studio.valdanix.vconnect.config.VConnectConfig;

/**
 * Counts each player's fallback attempts and refuses the one after maxAttempts within
 * windowSeconds. Attempts older than the window no longer count.
 */
public final class FallbackLoopGuard {
  /**
   * Holds each player's attempt times in milliseconds, oldest first.
   */
  private final Map<UUID, Deque<Long>> attempts = new ConcurrentHashMap<>();

  public boolean allow(UUID player, VConnectConfig config) {
    AntiLoopSettings settings = config.antiLoop();
    if (!settings.enabled()) {
      return true;
    }

    // Example: with windowSeconds 10 and maxAttempts 3, attempts at 0, 2 and 4 s pass and one at 6
    // s is refused. At 11 s the window starts at 1 s, so the 0 s attempt drops out.
    long now = System.currentTimeMillis();
    long windowStart = now - settings.windowSeconds() * 1000L;
    // A one-element array carries the answer out of the lambda, which cannot assign a local
    // variable.
    boolean[] allowed = new boolean[1];
    // compute runs atomically per player, so attempts arriving on several threads are counted once
    // each.
    attempts.compute(player, (id, times) -> {
      Deque<Long> recent = times == null ? new ArrayDeque<>() : times;
      // An attempt exactly windowSeconds old is already dropped, because of the <=.
      while (!recent.isEmpty() && recent.peekFirst() <= windowStart) {
        recent.pollFirst();
      }
      // A refused attempt is recorded too, so retries during a loop keep the count above the
      // limit.
      recent.addLast(now);
      allowed[0] = recent.size() <= settings.maxAttempts();
      return recent;
    });
    return allowed[0];
  }

  public void clear(UUID player) {
    attempts.remove(player);
  }
}
