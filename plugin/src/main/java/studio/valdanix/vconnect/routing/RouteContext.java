package studio.valdanix.vconnect.routing;

/**
 * The kind of routing a selection runs for.
 */
public enum RouteContext {
  JOIN,
  FALLBACK,
  PERMISSION_ROUTE,
  SILENT_LOBBY
}
