package io.github.evmefen.snappyblocks.selftest;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Automated self-test harness: active only when the {@code snappy_blocks.selftest} system
 * property names an output directory. Drives a scripted scenario on client ticks, captures
 * game-frame screenshots while a capture is running, then writes a JSON report and quits.
 *
 * <p>Scenario selection via the {@code snappy_blocks.selftest.mode} property:
 * <ul>
 *   <li>{@code full} (default): boot, then the full scripted scenario.</li>
 *   <li>{@code boot}: just the boot check, clean quit.</li>
 *   <li>{@code mp-...}: the multiplayer scenario, built from the text after the prefix.</li>
 * </ul>
 */
public final class SelfTest {
    /**
     * When this property is unset, OUT stays null and active() reports false, so the harness does
     * nothing.
     */
    private static final String OUT = System.getProperty("snappy_blocks.selftest");
    /** full | boot | mp-... - see the class doc. */
    private static final String MODE = System.getProperty("snappy_blocks.selftest.mode", "full");
    private static final List<String> RESULTS = new ArrayList<>();
    /**
     * The frame writer pool uses half the processors but never fewer than 2 threads, so PNG
     * encoding stays off the render thread.
     */
    private static final ExecutorService WRITER = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2));

    private SelfTest() {}

    public static boolean active() {
        return OUT != null;
    }

    // ---------- script runner (driven on client ticks) ----------
    private static int ticks;
    private static List<Script.Step> steps;
    private static int index;
    private static int titleTicks;
    private static boolean finished;

    public static void onClientTick(Minecraft mc) {
        if (finished) return;
        // Logs a progress line every 400 ticks, so a stuck step shows which index and screen it is
        // waiting on.
        if (++ticks % 400 == 0) {
            SnappyBlocks.LOG.info("[selftest] step {}/{} screen={}", index,
                    steps == null ? 0 : steps.size(),
                    mc.gui.screen() == null ? null : mc.gui.screen().getClass().getSimpleName());
        }
        // The multiplayer modes skip the title-screen boot check. Their steps are built once, on
        // the first tick after loading finishes.
        if (steps == null && MODE.startsWith("mp-")) {
            // Multiplayer scene: build the steps as soon as the game has finished loading.
            if (!mc.isGameLoadFinished()) {
                return;
            }
            ModTestHook.audit();
            steps = Scenarios.multiplayer(MODE.substring("mp-".length())).steps;
        }
        if (steps == null) {
            // boot check: wait 20 ticks on the title screen before the build arms.
            if (!mc.isGameLoadFinished() || !(mc.gui.screen() instanceof TitleScreen) || ++titleTicks < 20) {
                return;
            }
            ModTestHook.audit();
            record("boot", true, "title screen reached");
            if (MODE.equals("boot")) {
                finish(mc);
                return;
            }
            steps = Scenarios.build().steps;
        }
        try {
            // A step returns true when it is done. Several steps can finish in one tick, and a
            // step that returns false is polled again next tick.
            while (index < steps.size() && steps.get(index).tick(mc)) {
                index++;
            }
        } catch (Throwable t) {
            SnappyBlocks.LOG.error("[selftest] step {} failed", index, t);
            record("step " + index, false, t.toString());
            // After any throwable the remaining steps are skipped, and finish runs on this same
            // tick.
            index = steps.size();
        }
        if (index >= steps.size()) {
            finish(mc);
        }
    }

    // ---------- per-frame recording ----------
    // Every frame feeds the cost profile; while a capture runs, each frame is also read
    // back from the main render target and written as a numbered PNG on the writer pool.
    static int frames;
    private static String captureName;
    private static int captureLeft;
    private static int captureFrame;
    private static int chipsSeen;
    private static final StringBuilder CHIP_FRAMES = new StringBuilder();
    private static int handoffsSeen;
    private static final StringBuilder HANDOFFS = new StringBuilder();
    static boolean attack;

    /**
     * These arrays use the same six-slot order as parts() and the labels in cost().
     */
    private static final long[] PART_LAST = new long[6];
    private static final double[] PART_WORST = new double[6];

    /** The per-system spent-time vector, in a fixed order for the attribution below. */
    private static long[] parts() {
        return new long[] {
            Pops.spentNanos, Bursts.spentNanos, Bursts.chipNanos, Pulses.spentNanos, Ghosts.spentNanos,
            ItemFx.spentNanos
        };
    }

    /**
     * The total leaves out Bursts.chipNanos because the report counts chips inside bursts. Adding
     * it here would count that time twice.
     */
    static long spentNanos() {
        return Pops.spentNanos + Bursts.spentNanos + Pulses.spentNanos + Ghosts.spentNanos
                + ItemFx.spentNanos;
    }

    // ---------- CPU-cost profile ----------
    // Sums the rendering systems' own spent time per frame.
    private static long costLast;
    static double costMax;
    static double costSum;
    static int costFrames;

    /** Reset the profiler. */
    static void costReset() {
        // Takes the current totals as the baseline, so the next frame measures only time spent
        // after the reset.
        costLast = spentNanos();
        costSum = 0;
        costMax = 0;
        costFrames = 0;
        System.arraycopy(parts(), 0, PART_LAST, 0, 6);
        Arrays.fill(PART_WORST, 0);
    }

    /** One-line cost summary: mean/worst ms per frame, plus the per-system breakdown at the
     *  worst frame. */
    static String cost() {
        // The divisor is at least 1, so the mean is 0 with no frames instead of NaN.
        return String.format("%.4f ms/frame mean, %.3f ms worst over %d frames "
                + "(worst frame: pops %.3f, bursts %.3f incl. chips %.3f, pulses %.3f, "
                + "ghosts %.3f, items %.3f)",
                costSum / Math.max(1, costFrames), costMax, costFrames,
                PART_WORST[0], PART_WORST[1], PART_WORST[2], PART_WORST[3], PART_WORST[4],
                PART_WORST[5]);
    }

    public static void onFrame(Minecraft mc) {
        frames++;
        long spent = spentNanos();
        // Frame cost is the change since the previous frame. For example, a total of 12,500,000 ns
        // after 10,000,000 ns gives 2.5 ms.
        double ms = (spent - costLast) / 1e6;
        costLast = spent;
        costSum += ms;
        long[] now = parts();
        // This check must run before costMax is raised and before PART_LAST is overwritten. The
        // split needs the previous frame's totals.
        if (ms > costMax) {
            // Record the per-system split at each new worst frame.
            for (int i = 0; i < 6; i++) {
                PART_WORST[i] = (now[i] - PART_LAST[i]) / 1e6;
            }
        }
        System.arraycopy(now, 0, PART_LAST, 0, 6);
        costMax = Math.max(costMax, ms);
        costFrames++;
        // The seen counters update even when nothing is being captured. Changes made outside a
        // capture are never logged on its first frame.
        int handoffs = Pops.handedOff;
        if (handoffs != handoffsSeen && captureLeft > 0) {
            // The frame number is logged before the increment below, so each line matches the PNG
            // written for this same frame.
            HANDOFFS.append(captureFrame).append('\n');
        }
        handoffsSeen = handoffs;
        int chips = Bursts.chipsMade;
        if (chips != chipsSeen && captureLeft > 0) {
            CHIP_FRAMES.append(captureFrame).append('\n');
        }
        chipsSeen = chips;
        if (captureLeft <= 0) {
            return;
        }
        // Names run f0000.png, f0001.png and so on for each capture.
        Path out = Path.of(OUT, "frames", captureName, String.format("f%04d.png", captureFrame++));
        captureLeft--;
        // The screenshot callback hands the image to the pool. Try-with-resources closes it
        // whether the write succeeds or fails.
        TestCompat.screenshot(mc.gameRenderer.mainRenderTarget(), img -> WRITER.execute(() -> {
            try (NativeImage image = img) {
                Files.createDirectories(out.getParent());
                image.writeToFile(out);
            } catch (IOException e) {
                SnappyBlocks.LOG.warn("[selftest] frame write failed: {}", e.toString());
            }
        }));
    }

    static void startCapture(String name, int n) {
        CHIP_FRAMES.setLength(0);
        captureName = name;
        captureLeft = n;
        captureFrame = 0;
    }

    static boolean capturing() {
        return captureLeft > 0;
    }

    static void stopCapture() {
        captureLeft = 0;
        // A sidecar file is only written when at least one frame was logged during the capture.
        if (!CHIP_FRAMES.isEmpty()) {
            try {
                Files.createDirectories(Path.of(OUT, "frames", captureName));
                Files.writeString(Path.of(OUT, "frames", captureName + ".chips.txt"), CHIP_FRAMES.toString());
            } catch (IOException e) {
                SnappyBlocks.LOG.warn("[selftest] chip list write failed: {}", e.toString());
            }
            CHIP_FRAMES.setLength(0);
        }
        if (HANDOFFS.isEmpty()) {
            return;
        }
        try {
            Files.createDirectories(Path.of(OUT, "frames", captureName));
            Files.writeString(Path.of(OUT, "frames", captureName + ".handoffs.txt"), HANDOFFS.toString());
        } catch (IOException e) {
            SnappyBlocks.LOG.warn("[selftest] handoff list write failed: {}", e.toString());
        }
        HANDOFFS.setLength(0);
    }

    public static boolean attackHeld() {
        // Once finished, the attack input always reads as released.
        return attack && !finished;
    }

    // ---------- result capture ----------
    public static void record(String name, boolean pass, String detail) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. Newlines become spaces so each result stays on one line.
        RESULTS.add(String.format("{\"name\":\"%s\",\"pass\":%s,\"detail\":\"%s\"}",
                name, pass, detail.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")));
        SnappyBlocks.LOG.info("[selftest] {} {} {}", pass ? "PASS" : "FAIL", name, detail);
    }

    /** Waits for the in-flight frame writers, writes the JSON report and stops the game. */
    private static void finish(Minecraft mc) {
        // Setting finished first stops onClientTick and releases attackHeld before the slow
        // shutdown below.
        finished = true;
        // A capture a failed step left running stops too, so no later frame hands the closed
        // pool a write.
        captureLeft = 0;
        // Shutdown refuses new writes but lets queued ones run. The wait is capped at 60 seconds.
        WRITER.shutdown();
        try {
            WRITER.awaitTermination(60L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // write the report with whatever frames made it
        }
        String json = String.format("{\"loader\":\"%s\",\"mc\":\"%s\",\"results\":[%s]}%n", "fabric",
                TestCompat.versionName(), String.join(",", RESULTS));
        try {
            Files.createDirectories(Path.of(OUT));
            Files.writeString(Path.of(OUT, "results.json"), json);
        } catch (IOException e) {
            SnappyBlocks.LOG.error("[selftest] could not write results", e);
        }
        // Stops the game only after the report has been written, or its failure logged.
        mc.stop();
    }
}
