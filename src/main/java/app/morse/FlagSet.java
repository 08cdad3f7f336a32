package app.morse;

/**
 * Plain mutable fields with no synchronization; all start false.
 */
public final class FlagSet {
  public boolean active;
  public boolean enabled;
  public boolean finished;
  public boolean ready;
  public boolean visible;
  public boolean locked;
}
