/*
 * Plain holder of six boolean flags with no behaviour; all start false.
 */
package app.morse;

public final class FlagSet {
  public boolean chainCompleted;
  public boolean unbrokenStreak;
  public boolean recovery;
  public boolean comeback;
  public boolean levelUp;
  public boolean mastered;
}
