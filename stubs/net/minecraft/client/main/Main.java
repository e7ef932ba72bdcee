// The stand-in game: loads the mod as Fabric Loader would, sets up a client level with a player
// and its server-side twin, and plays the commands it reads from standard input (see README).
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fulton.motherbase.net.Packets;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class Main {
    /** Libbulletjme logs each body it builds; the game shows only its warnings. */
    private static final java.util.logging.Logger BULLET_LOG = java.util.logging.Logger.getLogger("com.jme3");
    private static final Pattern CLIENT_ENTRY = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"");

    public final Minecraft mc;
    private final PrintStream out;
    private ServerPlayer serverPlayer;
    private boolean attackPress;
    private boolean usePress;

    private Main(PrintStream out) {
        this.out = out;
        this.mc = new Minecraft(new File("run"));
        Mobs.register(mc.getEntityRenderDispatcher());
    }

    /**
     * Unlike Minecraft's real entry point, which parses launch options and starts the client, this
     * one plays text commands from standard input until `quit` or the end of input.
     */
    public static void main(String[] args) throws Exception {
        // The mod's log lines go in order with what the game prints.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Main game = start(args, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Maven's exec plugin never passes on the end of its input, so `quit` ends the game.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            game.run(line);
        }
    }

    /** Installs the mods named in {@code args}, loads this mod from its fabric.mod.json and joins a level. */
    public static Main start(String[] args, PrintStream out) throws Exception {
        BULLET_LOG.setLevel(java.util.logging.Level.WARNING);
        Main game = new Main(out);
        if (List.of(args).contains("fulton")) {
            FabricLoader.getInstance().install("fulton");
            Packets.register();
            out.println("[game] Fulton installed");
        }
        String entry;
        try (InputStream in = Main.class.getResourceAsStream("/fabric.mod.json")) {
            // Only the first string in the `client` array is taken, by a pattern match on the raw
            // text; Fabric Loader parses the JSON and runs every client entrypoint the mod lists.
            Matcher m = CLIENT_ENTRY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) {
                throw new IllegalStateException("fabric.mod.json names no client entrypoint");
            }
            entry = m.group(1);
        }
        FabricLoader.getInstance().install("floppy_mobs");
        out.println("[game] loading " + entry);
        ((ClientModInitializer) Class.forName(entry).getDeclaredConstructor().newInstance()).onInitializeClient();
        game.join();
        return game;
    }

    /** A fresh level: solid at y <= 63, the player at (0, 64, -6) looking toward +z. */
    public void join() {
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level);
        serverPlayer = new ServerPlayer(mc.level);
        teleport(0, 64, -6);
        out.println("[game] joined a level");
    }

    /** Plays one command line; what happened is printed. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) {
            return;
        }
        try {
            if (!a[0].equals("tick") && !a[0].equals("frame") && mc.level == null) {
                out.println("no level");
                return;
            }
            switch (a[0]) {
                case "spawn" -> spawn(a);
                case "kill" -> {
                    mob(a[1]).setHealth(0);
                    out.println("killed " + a[1]);
                }
                case "hurt" -> hurt(mob(a[1]), Float.parseFloat(a[2]), a.length > 3 && a[3].equals("nobody"));
                case "revive" -> {
                    mob(a[1]).revive();
                    out.println("revived " + a[1]);
                }
                case "remove" -> {
                    mc.level.removeEntity(mob(a[1]).getId());
                    out.println("removed " + a[1]);
                }
                case "tag" -> mob(a[1]).entityTags().add(a[2]);
                case "untag" -> mob(a[1]).entityTags().remove(a[2]);
                case "fulton" -> {
                    Mobs.GameMob mob = (Mobs.GameMob) mob(a[1]);
                    mob.lifted = a[2].equals("lifted");
                    mob.asleep = mob.lifted || a[2].equals("asleep");
                    out.println("fulton " + a[1] + " " + a[2]);
                }
                case "tp" -> teleport(num(a[1]), num(a[2]), num(a[3]));
                case "look" -> {
                    Vec3 dir = new Vec3(num(a[1]), num(a[2]), num(a[3])).subtract(mc.player.getEyePosition(1f));
                    mc.player.lookAlong(dir);
                    serverPlayer.lookAlong(dir);
                    out.println("looking along " + mc.player.getLookAngle());
                }
                case "hold" -> mc.player.setMainHandItem(new ItemStack(new Item(Identifier.parse(a[1]))));
                case "sneak" -> mc.player.setShiftKeyDown(a[1].equals("on"));
                case "screen" -> mc.gui.setScreen(a[1].equals("open") ? "menu" : null);
                case "block" -> mc.level.setBlock(new BlockPos((int) num(a[1]), (int) num(a[2]), (int) num(a[3])),
                        a[4].equals("solid") ? ClientLevel.STONE : ClientLevel.AIR);
                case "attack" -> attackPress = true;
                case "use" -> usePress = true;
                case "tick" -> {
                    int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                    for (int i = 0; i < n; i++) {
                        tick();
                    }
                    out.println("ticked " + n);
                }
                case "frame" -> frame(a.length > 1 ? Float.parseFloat(a[1]) : 0f);
                case "entities" -> entities();
                case "leave" -> {
                    mc.level = null;
                    mc.player = null;
                    out.println("left the level");
                }
                default -> out.println("unknown command " + a[0]);
            }
        } catch (RuntimeException e) {
            out.println("bad command: " + line + " (" + e + ")");
        }
    }

    private void spawn(String[] a) {
        EntityType<?> type = Mobs.TYPES.get(a[1]);
        if (type == null) {
            out.println("no such mob " + a[1] + "; one of " + Mobs.TYPES.keySet());
            return;
        }
        Entity mob = type.create(mc.level, EntitySpawnReason.COMMAND);
        for (int i = 5; i < a.length; i++) {
            if (a[i].equals("baby") && mob instanceof AgeableMob ageable
                    && (a[1].equals("sheep") || a[1].equals("mooshroom"))) {
                ageable.setBaby(true);
            } else if (mob instanceof Mobs.Mooshroom cow && a[i].matches("\\d+")) {
                cow.mushrooms = Integer.parseInt(a[i]);
            }
        }
        mob.setPos(num(a[2]), num(a[3]), num(a[4]));
        out.println("spawned " + type + " " + mc.level.addEntity(mob));
    }

    /** Server-side damage from the player, or from no entity: the mob is hurt, then the event fires. */
    private void hurt(LivingEntity mob, float amount, boolean nobody) {
        DamageSource source = nobody ? new DamageSource(null, null) : new DamageSource(serverPlayer, serverPlayer);
        mob.hurtTime = 10;
        mob.setHealth(mob.getHealth() - amount);
        out.println("hurt " + mob.getId() + ", health " + mob.getHealth());
        // The base damage and the damage taken both get the same amount here, and blocked is
        // always false; in the game the damage taken can fall below the base after armor and other
        // reductions.
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(mob, source, amount, amount, false);
    }

    /** One client tick: the entities, then the client tick event, with the keys pressed for it. */
    public void tick() {
        mc.options.keyAttack.setDown(attackPress || mc.options.keyAttack.isDown());
        mc.options.keyUse.setDown(usePress || mc.options.keyUse.isDown());
        if (mc.level != null) {
            for (Entity e : mc.level.entities()) {
                e.tick();
                if (e.isRemoved()) {
                    mc.level.removeEntity(e.getId());
                }
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        if (attackPress) {
            mc.options.keyAttack.setDown(false);
        }
        if (usePress) {
            mc.options.keyUse.setDown(false);
        }
        attackPress = false;
        usePress = false;
    }

    /** Fires the render event from the player's eyes and prints what was submitted. */
    public SubmitNodeCollector frame(float partialTick) {
        mc.getDeltaTracker().setPartialTick(partialTick);
        Vec3 cam = mc.player != null ? mc.player.getEyePosition(partialTick) : Vec3.ZERO;
        SubmitNodeCollector collector = new SubmitNodeCollector();
        PoseStack poseStack = new PoseStack();
        LevelRenderEvents.COLLECT_SUBMITS.invoker()
                .collectSubmits(new LevelRenderContext(new GameRenderer(new Camera(cam)), collector, poseStack));
        for (SubmitNodeCollector.PartSubmit p : collector.parts) {
            out.printf("part %s %s at %s tint %08X cubes %d%n", p.type().texture(), p.type().name(),
                    at(p.pose().getTranslation(new Vector3f()), cam), p.tint(),
                    p.part().getAllParts().mapToInt(ModelPart::cubeCount).sum());
        }
        for (SubmitNodeCollector.BlockSubmit b : collector.blocks) {
            out.printf("block %s at %s%n", b.state(), at(b.pose().getTranslation(new Vector3f()), cam));
        }
        out.printf("frame: %d parts, %d blocks%n", collector.parts.size(), collector.blocks.size());
        return collector;
    }

    private void entities() {
        for (Entity e : mc.level.entities()) {
            String state = e instanceof LivingEntity l && !l.isAlive() ? "dying" : "alive";
            out.printf("%d %s at %s %s%s%n", e.getId(), e.getType(), e.position(), state,
                    e.isInvisible() ? " invisible" : "");
        }
    }

    private void teleport(double x, double y, double z) {
        mc.player.setPos(x, y, z);
        serverPlayer.setPos(x, y, z);
    }

    private LivingEntity mob(String id) {
        if (mc.level.getEntity(Integer.parseInt(id)) instanceof LivingEntity living) {
            return living;
        }
        throw new IllegalArgumentException("no mob " + id);
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static String at(Vector3f relative, Vec3 cam) {
        return new Vec3(relative.x + cam.x, relative.y + cam.y, relative.z + cam.z).toString();
    }
}
