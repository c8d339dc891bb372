package studio.valdanix.vconnect.routing;

/**
 * How a pool picks among the allowed servers of one priority group.
 */
public enum SelectionMode {
  LIST,
  RANDOM,
  BALANCED;

  /**
   * Matches a mode name ignoring case; any other value gives BALANCED.
   */
  public static SelectionMode from(String value) {
    for (SelectionMode mode : values()) {
      if (mode.name().equalsIgnoreCase(value)) {
        return mode;
      }
    }
    // A null value also lands here, since equalsIgnoreCase(null) is false; the tests rely on
    // from(null) giving BALANCED.
    return BALANCED;
  }
}
