// Stand-in for Fulton's accessor, which Fulton's mixin puts on every mob.
package dev.fulton.motherbase.extract;

public interface AsleepAccess {
    boolean fulton$isLifted();

    boolean fulton$isTranqAsleep();
}
