/*
 * Holds one static SLF4J logger, named "Floppy Mobs", that the other classes log through.
 */
package dev.floppy.mobs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's shared logger. */
public final class FloppyLog {
    public static final Logger LOG = LoggerFactory.getLogger("Floppy Mobs");

    private FloppyLog() {}
}
