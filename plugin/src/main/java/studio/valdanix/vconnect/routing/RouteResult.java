package studio.valdanix.vconnect.routing;

import java.util.List;
import java.util.Optional;

/**
 * The chosen target, if any, the name of the route that chose it, and the reasons collected for
 * every skipped pool, group and server.
 */
public record RouteResult(Optional<RouteTarget> target, String routeName, List<String> details) {
  public static RouteResult found(RouteTarget target, String routeName, List<String> details) {
    return new RouteResult(Optional.of(target), routeName, details);
  }

  public static RouteResult empty(String routeName, List<String> details) {
    return new RouteResult(Optional.empty(), routeName, details);
  }
}
