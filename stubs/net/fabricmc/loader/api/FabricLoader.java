// Stand-in for Fabric Loader: knows which mods the stand-in game installed.
package net.fabricmc.loader.api;

import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> mods = new HashSet<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Called by the stand-in game for each mod it installs. */
    public void install(String modId) {
        mods.add(modId);
    }

    public boolean isModLoaded(String modId) {
        return mods.contains(modId);
    }
}
